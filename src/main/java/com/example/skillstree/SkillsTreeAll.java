/*
 * Runs a Bukkit plugin that keeps each player's skill levels, skill points and experience in
 * memory and turns those levels into gameplay effects. loadSkills builds the skill definitions in
 * code into a map keyed by id. getPlayerData creates each player's PlayerData on first use, and
 * the timers, event handlers, commands and the public methods called by the GUI and quest objects
 * all share that one object. Experience from a one-minute timer and from mining is converted into
 * points. Points buy levels through upgradeSkill, which first asks canUpgradeSkill about the level
 * cap, the price and the prerequisites. A one-second timer, together with the combat and
 * block-break handlers, applies the resulting effects; onEnable must run first because it fills
 * the skill map and creates the GUI and quest objects the other code uses.
 */
package com.example.skillstree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Acts as the plugin's main class and also as its own event listener and command executor;
 * onEnable registers it in both roles.
 */
public class SkillsTreeAll extends JavaPlugin implements Listener {

    // Данные игроков
    private final Map<UUID, PlayerData> playerData = new ConcurrentHashMap<>();
    // Данные об умениях
    private final Map<String, SkillInfo> skills = new HashMap<>();
    // NPC локации
    private final List<Location> npcLocations = new ArrayList<>();
    /**
     * Assigned in onEnable; the command, inventory-click and NPC handlers hand menu opening and
     * click handling to it.
     */
    private SkillsTreeGUI guiManager;
    /**
     * Assigned in onEnable and also registered as a listener; several callers check it for null
     * before using it.
     */
    private CompleteQuestSystem questSystem;

    // Категории умений
    public enum SkillCategory {
        /**
         * Each constant carries a display name, a menu icon and a chat colour. sendDetailedStats
         * walks values() in this declaration order when it prints per-category lines.
         */
        COMBAT("Combat", Material.DIAMOND_SWORD, ChatColor.RED),
        HEALTH("Health", Material.GOLDEN_APPLE, ChatColor.GREEN),
        MINING("Mining", Material.DIAMOND_PICKAXE, ChatColor.BLUE),
        DEFENSE("Defense", Material.SHIELD, ChatColor.GRAY),
        MAGIC("Magic", Material.ENCHANTED_BOOK, ChatColor.LIGHT_PURPLE),
        AGILITY("Agility", Material.FEATHER, ChatColor.YELLOW);

        /**
         * Display text such as "Combat", separate from the enum's own name(), which returns the
         * upper-case constant identifier.
         */
        private final String name;
        private final Material icon;
        private final ChatColor color;

        SkillCategory(String name, Material icon, ChatColor color) {
            this.name = name;
            this.icon = icon;
            this.color = color;
        }

        public String getName() { return name; }
        public Material getIcon() { return icon; }
        public ChatColor getColor() { return color; }
    }

    // Информация об умении
    public static class SkillInfo {
        /**
         * Serves as the key in the skills map and in PlayerData's level map, so it must equal the
         * key passed to skills.put.
         */
        private final String id;
        private final String name;
        private final String description;
        private final SkillCategory category;
        /**
         * canUpgradeSkill refuses any further upgrade once the stored level reaches this value.
         */
        private final int maxLevel;
        /**
         * Not a flat price: reaching level n costs n times this value. For critical_hit, with a
         * value of 8, the third level costs 24, and levels one to three cost 8+16+24 = 48 in
         * total.
         */
        private final int costPerLevel;
        private final Material icon;
        /**
         * Each entry has the form "skillId:level" and is split on the colon by canUpgradeSkill;
         * "damage_boost:5" means damage_boost must be at level 5 or higher.
         */
        private final List<String> requirements; // Требуемые умения

        public SkillInfo(String id, String name, String description, SkillCategory category,
                         int maxLevel, int costPerLevel, Material icon, List<String> requirements) {
            this.id = id;
            this.name = name;
            this.description = description;
            this.category = category;
            this.maxLevel = maxLevel;
            this.costPerLevel = costPerLevel;
            this.icon = icon;
            // Substituting an empty list lets canUpgradeSkill loop over requirements without a
            // null check.
            this.requirements = requirements != null ? requirements : new ArrayList<>();
        }

        // Геттеры
        public String getId() { return id; }
        public String getName() { return name; }
        public String getDescription() { return description; }
        public SkillCategory getCategory() { return category; }
        public int getMaxLevel() { return maxLevel; }
        public int getCostPerLevel() { return costPerLevel; }
        public Material getIcon() { return icon; }
        public List<String> getRequirements() { return requirements; }
    }

    // Данные игрока
    public static class PlayerData {
        /**
         * Ten points is enough for the first level of each of the six skills that have no
         * requirements, since their costPerLevel values range from 5 to 10.
         */
        private int skillPoints = 10; // Начальные очки
        /**
         * Holds only the part not yet converted into points, because giveExperienceBonus subtracts
         * each converted batch.
         */
        private int totalExperience = 0; // Общий опыт
        /**
         * Keys are skill ids; a missing key reads as level 0 through getSkillLevel.
         */
        private final Map<String, Integer> skillLevels = new HashMap<>();
        /**
         * Maps a cooldown key to the System.currentTimeMillis value of its last use; the only key
         * this class writes is "immortality_cooldown".
         */
        private final Map<String, Long> cooldowns = new HashMap<>(); // Кулдауны

        /**
         * The UUID parameter gives the constructor the shape computeIfAbsent needs, so
         * PlayerData::new can be passed as the mapping function.
         */
        public PlayerData(UUID playerId) {
            // Идентификатор игрока не сохраняется
        }

        // Геттеры и сеттеры
        public int getSkillPoints() { return skillPoints; }
        public void addSkillPoints(int points) { this.skillPoints += points; }
        public void setSkillPoints(int points) { this.skillPoints = points; }

        /**
         * giveExperienceBonus also calls this with a negative amount to subtract experience it has
         * already converted.
         */
        public void addExperience(int exp) { this.totalExperience += exp; }
        public int getTotalExperience() { return totalExperience; }

        /**
         * Returns the live map, so resetSkills can clear it in place and every caller sees changes
         * at once.
         */
        public Map<String, Integer> getSkillLevels() { return skillLevels; }
        public int getSkillLevel(String skillId) { return skillLevels.getOrDefault(skillId, 0); }
        public void setSkillLevel(String skillId, int level) { skillLevels.put(skillId, level); }

        /**
         * Also the live map; the damage handler reads and writes cooldown timestamps directly
         * through it.
         */
        public Map<String, Long> getCooldowns() { return cooldowns; }
    }

    /**
     * Skills are loaded before the GUI and quest objects are constructed, so the skill map is
     * already filled when they are created. The repeating tasks start last.
     */
    @Override
    public void onEnable() {
        // Регистрация событий
        getServer().getPluginManager().registerEvents(this, this);

        // Регистрация команд
        getCommand("skillstree").setExecutor(this);
        // Both command names share this executor, and onCommand handles them identically.
        getCommand("skills").setExecutor(this);

        // Загрузка конфигурации
        saveDefaultConfig();
        // Skill definitions come from code, not from the config. The config only supplies the
        // experience values that giveExperienceBonus and onBlockBreak read.
        loadSkills();

        // Инициализация систем
        guiManager = new SkillsTreeGUI(this);
        questSystem = new CompleteQuestSystem(this);
        // The quest object receives its events as a separate listener alongside this class.
        getServer().getPluginManager().registerEvents(questSystem, this);

        // Запуск задач
        startAutomaticTasks();

        getLogger().info("§a[Skills Tree] Plugin enabled successfully!");
    }

    @Override
    public void onDisable() {
        // Сохранение данных
        saveAllPlayerData();
        getLogger().info("§c[Skills Tree] Plugin disabled!");
    }

    // Загрузка умений
    private void loadSkills() {
        // Combat Skills
        skills.put("damage_boost", new SkillInfo("damage_boost", "Damage Boost",
                "Increase attack damage by 2% per level", SkillCategory.COMBAT, 15, 5,
                Material.IRON_SWORD, Arrays.asList()));

        // Every category follows the same pattern of three skills: a base skill with no
        // requirements, a second skill that needs the base at some level, and a top skill that
        // needs both; here critical_hit needs damage_boost at level 5.
        skills.put("critical_hit", new SkillInfo("critical_hit", "Critical Hit",
                "10% additional critical hit chance per level", SkillCategory.COMBAT, 10, 8,
                Material.DIAMOND_SWORD, Arrays.asList("damage_boost:5")));

        // Because put replaces an existing key, the second call made by the reload command
        // rewrites the same 18 entries instead of adding copies.
        skills.put("berserker_mode", new SkillInfo("berserker_mode", "Berserker Mode",
                "Activate additional power when health is low", SkillCategory.COMBAT, 5, 15,
                Material.NETHERITE_AXE, Arrays.asList("critical_hit:3", "damage_boost:10")));

        // Health Skills
        skills.put("extra_hearts", new SkillInfo("extra_hearts", "Extra Hearts",
                "Extra heart (2 health) per level", SkillCategory.HEALTH, 20, 10,
                Material.RED_DYE, Arrays.asList()));

        skills.put("health_regen", new SkillInfo("health_regen", "Health Regeneration",
                "Automatic health regeneration every 5 seconds", SkillCategory.HEALTH, 10, 12,
                Material.GOLDEN_APPLE, Arrays.asList("extra_hearts:3")));

        skills.put("immortality", new SkillInfo("immortality", "Temporary Immortality",
                "Death resistance for 10 seconds when in danger", SkillCategory.HEALTH, 3, 25,
                Material.TOTEM_OF_UNDYING, Arrays.asList("health_regen:5", "extra_hearts:10")));

        // Mining Skills
        skills.put("mining_speed", new SkillInfo("mining_speed", "Mining Speed",
                "Increase mining speed by 5% per level", SkillCategory.MINING, 12, 7,
                Material.IRON_PICKAXE, Arrays.asList()));

        skills.put("mining_luck", new SkillInfo("mining_luck", "Mining Luck",
                "Chance to get additional resources", SkillCategory.MINING, 8, 9,
                Material.DIAMOND_PICKAXE, Arrays.asList("mining_speed:5")));

        skills.put("treasure_hunter", new SkillInfo("treasure_hunter", "Treasure Hunter",
                "Automatically discover rare minerals", SkillCategory.MINING, 5, 20,
                Material.NETHERITE_PICKAXE, Arrays.asList("mining_luck:4", "mining_speed:8")));

        // Defense Skills
        skills.put("damage_resistance", new SkillInfo("damage_resistance", "Damage Resistance",
                "Reduce received damage by 3% per level", SkillCategory.DEFENSE, 15, 6,
                Material.IRON_CHESTPLATE, Arrays.asList()));

        skills.put("shield_mastery", new SkillInfo("shield_mastery", "Shield Mastery",
                "Increase shield effectiveness and counter-attack ability", SkillCategory.DEFENSE, 8, 12,
                Material.SHIELD, Arrays.asList("damage_resistance:5")));

        skills.put("fortress", new SkillInfo("fortress", "Impenetrable Fortress",
                "Temporary immunity from all damage", SkillCategory.DEFENSE, 3, 30,
                Material.NETHERITE_CHESTPLATE, Arrays.asList("shield_mastery:4", "damage_resistance:10")));

        // Magic Skills
        skills.put("mana_boost", new SkillInfo("mana_boost", "Magic Power Boost",
                "Increase spell power by 15% per level", SkillCategory.MAGIC, 10, 8,
                Material.ENCHANTED_BOOK, Arrays.asList()));

        skills.put("spell_resistance", new SkillInfo("spell_resistance", "Spell Resistance",
                "Resistance to harmful magical effects", SkillCategory.MAGIC, 7, 14,
                Material.TOTEM_OF_UNDYING, Arrays.asList("mana_boost:3")));

        skills.put("archmage", new SkillInfo("archmage", "Archmage",
                "Cast powerful spells without restrictions", SkillCategory.MAGIC, 5, 25,
                Material.NETHER_STAR, Arrays.asList("spell_resistance:4", "mana_boost:7")));

        // Agility Skills
        skills.put("speed_boost", new SkillInfo("speed_boost", "Speed Boost",
                "Increase movement speed by 10% per level", SkillCategory.AGILITY, 10, 6,
                Material.LEATHER_BOOTS, Arrays.asList()));

        skills.put("jump_boost", new SkillInfo("jump_boost", "Jump Power",
                "Increase jump height and power", SkillCategory.AGILITY, 8, 9,
                Material.FEATHER, Arrays.asList("speed_boost:3")));

        skills.put("flash_step", new SkillInfo("flash_step", "Flash Step",
                "Quick teleportation over short distances", SkillCategory.AGILITY, 5, 18,
                Material.ENDER_PEARL, Arrays.asList("jump_boost:5", "speed_boost:7")));
    }

    // Запуск автоматических задач
    private void startAutomaticTasks() {
        // Применение эффектов умений каждую секунду
        new BukkitRunnable() {
            @Override
            public void run() {
                // Runs on the main server thread every 20 ticks (one second) after a one-second
                // delay. Reapplying each second keeps the 100-tick potion effects from expiring
                // while a level is held.
                for (Player player : getServer().getOnlinePlayers()) {
                    applySkillEffects(player);
                }
            }
        }.runTaskTimer(this, 20L, 20L);

        // Автосохранение каждые 5 минут
        new BukkitRunnable() {
            @Override
            public void run() {
                // The first run comes after 6000 ticks, not at startup.
                saveAllPlayerData();
            }
        }.runTaskTimer(this, 6000L, 6000L);

        // Раздача пассивного опыта
        new BukkitRunnable() {
            @Override
            public void run() {
                // Each online player gets 5 experience per minute, so at the default 100 per point
                // this timer alone yields one point every 20 minutes.
                for (Player player : getServer().getOnlinePlayers()) {
                    giveExperienceBonus(player);
                }
            }
        }.runTaskTimer(this, 1200L, 1200L); // Каждую минуту
    }

    // ===== ПРИМЕНЕНИЕ ЭФФЕКТОВ УМЕНИЙ =====

    private void applySkillEffects(Player player) {
        // getPlayerData creates the entry if it is missing, so a player with no entry starts here
        // with every level at 0.
        PlayerData data = getPlayerData(player.getUniqueId());

        // Extra Hearts
        int heartsLevel = data.getSkillLevel("extra_hearts");
        if (heartsLevel > 0) {
            // Base 20 health plus 2 per level; the maximum level of 20 gives 60. The base value is
            // set again every second while the level is above zero.
            double maxHealth = 20.0 + (heartsLevel * 2.0);
            player.getAttribute(Attribute.GENERIC_MAX_HEALTH).setBaseValue(maxHealth);
        }

        // Health Regeneration
        int regenLevel = data.getSkillLevel("health_regen");
        // Compares against getValue, the effective maximum including modifiers, so regeneration is
        // added only while the player is below it. The amplifier is level minus one, so level 1
        // gives Regeneration I.
        if (regenLevel > 0 && player.getHealth() < player.getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue()) {
            // The two boolean arguments make the effect ambient and hide its particles; the same
            // settings are used for the jump and resistance effects below.
            player.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION,
                    100, regenLevel - 1, true, false));
        }

        // Speed Boost
        int speedLevel = data.getSkillLevel("speed_boost");
        if (speedLevel > 0) {
            // Level 10, the maximum, gives a multiplier of 2.0 and a walk speed of 0.4. The 1.0
            // cap lies above anything these levels can reach.
            float speedMultiplier = 1.0f + (speedLevel * 0.1f);
            player.setWalkSpeed(Math.min(0.2f * speedMultiplier, 1.0f));
        }

        // Jump Boost
        int jumpLevel = data.getSkillLevel("jump_boost");
        // The amplifier is level minus one, so the maximum level of 8 gives Jump Boost VIII.
        if (jumpLevel > 0) {
            player.addPotionEffect(new PotionEffect(PotionEffectType.JUMP,
                    100, jumpLevel - 1, true, false));
        }

        // Damage Resistance
        int resistanceLevel = data.getSkillLevel("damage_resistance");
        if (resistanceLevel > 0) {
            // Integer division gives one effect tier per three levels. Levels 1 and 2 give 0 and
            // no effect, level 3 gives Resistance I, level 12 gives 4, and level 15 would give 5
            // but is capped at 4.
            int effectLevel = Math.min(resistanceLevel / 3, 4);
            if (effectLevel > 0) {
                player.addPotionEffect(new PotionEffect(PotionEffectType.DAMAGE_RESISTANCE,
                        100, effectLevel - 1, true, false));
            }
        }
    }

    private void giveExperienceBonus(Player player) {
        PlayerData data = getPlayerData(player.getUniqueId());
        data.addExperience(5); // Пассивный опыт

        // Конвертация опыта в очки
        int requiredExp = getConfig().getInt("experience.xp_per_point", 100);
        if (data.getTotalExperience() >= requiredExp) {
            // Converts every full batch at once. With 230 experience and 100 per point, 2 points
            // are added and 200 subtracted, leaving 30.
            int pointsToGive = data.getTotalExperience() / requiredExp;
            data.addSkillPoints(pointsToGive);
            data.addExperience(-(pointsToGive * requiredExp));

            player.sendMessage(ChatColor.GREEN + "✨ You gained " + pointsToGive + " new skill points!");
            player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.0f);
        }
    }

    // ===== ОБРАБОТКА КОМАНД =====

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The console and command blocks get a message, and returning true stops Bukkit from
        // printing usage text.
        if (!(sender instanceof Player)) {
            sender.sendMessage(ChatColor.RED + "This command is for players only!");
            return true;
        }

        Player player = (Player) sender;

        if (command.getName().equalsIgnoreCase("skillstree") ||
                command.getName().equalsIgnoreCase("skills")) {

            // With no arguments, either command opens the main menu.
            if (args.length == 0) {
                // Открыть главное меню
                guiManager.openMainMenu(player);
                return true;
            }

            // Subcommands match case-insensitively through toLowerCase. Anything unrecognised
            // falls to default and also opens the main menu.
            switch (args[0].toLowerCase()) {
                case "reload":
                    if (player.hasPermission("skillstree.admin")) {
                        reloadConfig();
                        loadSkills();
                        player.sendMessage(ChatColor.GREEN + "✅ Configuration reloaded successfully!");
                    } else {
                        player.sendMessage(ChatColor.RED + "❌ You don't have permission for this command!");
                    }
                    break;

                case "spawnnpc":
                    if (player.hasPermission("skillstree.admin")) {
                        spawnTrainerNPC(player.getLocation());
                        player.sendMessage(ChatColor.GREEN + "✅ Skill trainer NPC created!");
                    } else {
                        player.sendMessage(ChatColor.RED + "❌ You don't have permission for this command!");
                    }
                    break;

                case "givepoints":
                    // The argument count and the permission are checked together; if either fails,
                    // this case ends without sending any reply.
                    if (args.length >= 3 && player.hasPermission("skillstree.admin")) {
                        // Looks up an online player by name; null means no such player is online.
                        Player target = getServer().getPlayer(args[1]);
                        if (target != null) {
                            try {
                                // A non-numeric value is reported by the catch below; a parsed
                                // value is added as given.
                                int amount = Integer.parseInt(args[2]);
                                PlayerData data = getPlayerData(target.getUniqueId());
                                data.addSkillPoints(amount);
                                player.sendMessage(ChatColor.GREEN + "✅ Gave " + amount + " skill points to player " + target.getName());
                                target.sendMessage(ChatColor.GREEN + "🎁 You received " + amount + " skill points from admin!");
                            } catch (NumberFormatException e) {
                                player.sendMessage(ChatColor.RED + "❌ Invalid number!");
                            }
                        } else {
                            player.sendMessage(ChatColor.RED + "❌ Player not found!");
                        }
                    }
                    break;

                case "quests":
                    // openQuestsGUI repeats this null check itself.
                    if (questSystem != null) {
                        openQuestsGUI(player);
                    } else {
                        player.sendMessage(ChatColor.RED + "❌ Quest system is not available right now!");
                    }
                    break;

                case "addquest":
                    // The quest id is passed through unchanged. The usage message appears both
                    // when the id is missing and when the permission is missing.
                    if (args.length >= 2 && player.hasPermission("skillstree.admin")) {
                        questSystem.addQuestToPlayer(player, args[1]);
                    } else {
                        player.sendMessage(ChatColor.RED + "❌ Usage: /skillstree addquest <quest_id>");
                    }
                    break;

                case "stats":
                    showPlayerStats(player);
                    break;

                default:
                    guiManager.openMainMenu(player);
                    break;
            }
        }

        // Always true, so Bukkit treats every call as handled.
        return true;
    }

    // Открытие меню статистики игрока
    private void showPlayerStats(Player player) {
        // The "stats" subcommand opens this GUI view; sendDetailedStats is the chat-based report.
        guiManager.openPlayerStatsGUI(player);
    }

    // Создание NPC тренера умений
    private void spawnTrainerNPC(Location location) {
        // The cast holds because spawning EntityType.VILLAGER yields a Villager.
        Villager npc = (Villager) location.getWorld().spawnEntity(location, EntityType.VILLAGER);
        // onPlayerInteractEntity recognises the trainer by checking that its custom name contains
        // "Skills Master", so any change to this name must be matched there.
        npc.setCustomName(ChatColor.GOLD + "⚡ Skills Master ⚡");
        npc.setCustomNameVisible(true);
        npc.setProfession(Villager.Profession.CLERIC);
        npc.setVillagerLevel(5);
        // With AI off the villager stays where it was spawned.
        npc.setAI(false);
        npc.setSilent(true);

        npcLocations.add(location);
    }

    // ===== ОБРАБОТЧИКИ СОБЫТИЙ =====

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Only players can use the menus.
        if (!(event.getWhoClicked() instanceof Player)) return;

        Player player = (Player) event.getWhoClicked();
        String title = event.getView().getTitle();

        // Проверяем, что это наше GUI
        if (title.contains("Skills Tree") || title.contains("Skills ") || title.contains("Statistics")) {
            // Cancels any click in a view whose title contains one of these substrings, so items
            // cannot be moved in or out of the menus.
            event.setCancelled(true);

            ItemStack clicked = event.getCurrentItem();
            // Empty slots are ignored only after the cancel, so clicking empty space still moves
            // nothing.
            if (clicked == null || clicked.getType() == Material.AIR) return;

            // getSlot is the index within the clicked inventory. The title is passed with it so
            // the GUI can tell which menu the click came from.
            guiManager.handleClick(player, title, clicked, event.getSlot());
        }
    }

    // Приветственное сообщение
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();

        // Загружаем данные игрока
        getPlayerData(player.getUniqueId());

        // Приветствие через небольшую задержку
        new BukkitRunnable() {
            @Override
            public void run() {
                player.sendMessage("");
                player.sendMessage(ChatColor.GOLD + "════════════════════════════════");
                player.sendMessage(ChatColor.YELLOW + "🌟 Welcome to the Advanced Skills Tree System!");
                player.sendMessage(ChatColor.WHITE + "Use the command " + ChatColor.GREEN + "/skillstree" + ChatColor.WHITE + " to start");
                player.sendMessage(ChatColor.GRAY + "Develop your skills and become the strongest warrior!");
                player.sendMessage(ChatColor.GOLD + "════════════════════════════════");
                player.sendMessage("");
            }
        }.runTaskLater(this, 40L); // 2 секунды задержка
    }

    @EventHandler
    public void onPlayerInteractEntity(PlayerInteractEntityEvent event) {
        if (event.getRightClicked() instanceof Villager) {
            Villager villager = (Villager) event.getRightClicked();

            // Ordinary villagers have no custom name, so getCustomName returns null for them;
            // hence the null check before contains.
            if (villager.getCustomName() != null && villager.getCustomName().contains("Skills Master")) {
                // Cancelling the interaction keeps the normal villager trading screen from opening
                // in place of the skills menu.
                event.setCancelled(true);
                Player player = event.getPlayer();

                guiManager.openMainMenu(player);

                String[] greetings = {
                        "Welcome! Do you want to develop your skills?",
                        "Hello adventurer! Let me help you strengthen your abilities!",
                        "Hello! Are you ready to become stronger?",
                        "Welcome! The skills tree awaits you!"
                };

                // Picks one of the four greetings with equal chance.
                String greeting = greetings[new Random().nextInt(greetings.length)];
                player.sendMessage(ChatColor.YELLOW + "[Skills Master] " + ChatColor.WHITE + greeting);
            }
        }
    }

    @EventHandler
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        // Обработка умений атаки
        if (event.getDamager() instanceof Player) {
            Player attacker = (Player) event.getDamager();
            PlayerData data = getPlayerData(attacker.getUniqueId());

            // Damage Boost
            int damageLevel = data.getSkillLevel("damage_boost");
            if (damageLevel > 0) {
                // Adds 2% per level; the maximum level of 15 gives a multiplier of 1.3.
                double multiplier = 1.0 + (damageLevel * 0.02);
                event.setDamage(event.getDamage() * multiplier);
            }

            // Critical Hit
            int critLevel = data.getSkillLevel("critical_hit");
            if (critLevel > 0) {
                // Level 3 gives a 30% chance. At level 10 the chance is 1.0, and since nextDouble
                // is always below 1, every hit becomes a critical.
                double critChance = critLevel * 0.10; // 10% за уровень
                if (ThreadLocalRandom.current().nextDouble() < critChance) {
                    // The multipliers compound in order. With base damage 10, damage_boost level 5
                    // gives 11, a critical gives 16.5, and berserker level 2 then gives 23.1.
                    event.setDamage(event.getDamage() * 1.5);
                    attacker.sendMessage(ChatColor.RED + "⚡ Critical Hit! ⚡");
                    attacker.playSound(attacker.getLocation(), Sound.ENTITY_PLAYER_ATTACK_CRIT, 1.0f, 1.0f);
                }
            }

            // Berserker Mode
            int berserkerLevel = data.getSkillLevel("berserker_mode");
            // Applies only below 30% of effective max health; with 20 max health, that means below
            // 6.
            if (berserkerLevel > 0 && attacker.getHealth() < (attacker.getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue() * 0.3)) {
                // Adds 20% per level, so the maximum level of 5 doubles the damage.
                double berserkerMultiplier = 1.0 + (berserkerLevel * 0.20);
                event.setDamage(event.getDamage() * berserkerMultiplier);

                // Особые эффекты берсерка
                attacker.addPotionEffect(new PotionEffect(PotionEffectType.INCREASE_DAMAGE, 100, berserkerLevel - 1));
            }
        }

        // Обработка умений защиты
        if (event.getEntity() instanceof Player) {
            Player victim = (Player) event.getEntity();
            PlayerData data = getPlayerData(victim.getUniqueId());

            // Immortality
            int immortalityLevel = data.getSkillLevel("immortality");
            // getFinalDamage includes reductions such as armour, so this fires only when the hit
            // would really bring health to zero or below.
            if (immortalityLevel > 0 && (victim.getHealth() - event.getFinalDamage()) <= 0) {
                String cooldownKey = "immortality_cooldown";
                long currentTime = System.currentTimeMillis();
                // A missing timestamp defaults to 0, so the first lethal hit always passes the
                // cooldown check.
                long lastUsed = data.getCooldowns().getOrDefault(cooldownKey, 0L);
                long cooldown = 300000L; // 5 минут кулдаун

                if (currentTime - lastUsed >= cooldown) {
                    // Cancelling removes the whole hit. Health is then set to 10% of the maximum,
                    // which is 2.0 with 20 max health.
                    event.setCancelled(true);
                    victim.setHealth(victim.getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue() * 0.1); // 10% здоровья
                    victim.addPotionEffect(new PotionEffect(PotionEffectType.DAMAGE_RESISTANCE, 200, 4)); // 10 секунд полной защиты

                    victim.sendMessage(ChatColor.GOLD + "✨ Temporary Immortality activated! ✨");
                    victim.playSound(victim.getLocation(), Sound.ITEM_TOTEM_USE, 1.0f, 1.0f);

                    // The timestamp is stored only on activation, so a lethal hit during the
                    // cooldown proceeds as normal.
                    data.getCooldowns().put(cooldownKey, currentTime);
                }
            }
        }
    }

    @EventHandler
    public void onBlockBreak(BlockBreakEvent event) {
        Player player = event.getPlayer();
        // The entry is fetched or created for every block break, even when the block earns
        // nothing.
        PlayerData data = getPlayerData(player.getUniqueId());

        // Даём опыт за добычу ресурсов
        if (isMiningBlock(event.getBlock().getType())) {
            // Uses 2 experience per block when the config key is absent.
            data.addExperience(getConfig().getInt("experience.sources.mining", 2));

            // Mining Luck - дополнительный дроп
            int luckLevel = data.getSkillLevel("mining_luck");
            if (luckLevel > 0) {
                // Adds 15% per level. Level 4 gives 60%, and from level 7 (1.05) every qualifying
                // block triggers.
                double luckChance = luckLevel * 0.15;
                if (ThreadLocalRandom.current().nextDouble() < luckChance) {
                    // Эффект дополнительного дропа
                    ItemStack drop = new ItemStack(event.getBlock().getType());
                    event.getBlock().getWorld().dropItemNaturally(event.getBlock().getLocation(), drop);
                    player.sendMessage(ChatColor.GREEN + "🍀 Lucky! You got additional resources!");
                }
            }

            // Treasure Hunter
            int treasureLevel = data.getSkillLevel("treasure_hunter");
            if (treasureLevel > 0) {
                // Adds 5% per level; the maximum level of 5 gives 25%.
                double treasureChance = treasureLevel * 0.05;
                if (ThreadLocalRandom.current().nextDouble() < treasureChance) {
                    // Дать редкую руду
                    ItemStack[] treasures = {
                            new ItemStack(Material.DIAMOND),
                            new ItemStack(Material.EMERALD),
                            new ItemStack(Material.GOLD_INGOT),
                            new ItemStack(Material.ANCIENT_DEBRIS)
                    };

                    // Picks one of the four treasures with equal chance.
                    ItemStack treasure = treasures[new Random().nextInt(treasures.length)];
                    event.getBlock().getWorld().dropItemNaturally(event.getBlock().getLocation(), treasure);
                    player.sendMessage(ChatColor.GOLD + "💰 You discovered a precious treasure!");
                    player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1.0f, 1.0f);
                }
            }
        }
    }

    // ===== УТИЛИТЫ =====

    private boolean isMiningBlock(Material material) {
        // The name check covers every Material whose name contains "ORE", such as IRON_ORE and
        // DEEPSLATE_IRON_ORE, in addition to the four listed stone types.
        return material.name().contains("ORE") ||
                material == Material.STONE ||
                material == Material.COBBLESTONE ||
                material == Material.DEEPSLATE ||
                material == Material.NETHERRACK;
    }

    private void saveAllPlayerData() {
        // Данные хранятся только в памяти, здесь лишь выводится их количество
        getLogger().info("Saved data for " + playerData.size() + " players");
    }

    // ===== ПУБЛИЧНЫЕ МЕТОДЫ ДЛЯ GUI =====

    public PlayerData getPlayerData(UUID playerId) {
        // Returns the same shared instance on every later call, so callers change it directly and
        // nothing has to be written back.
        return playerData.computeIfAbsent(playerId, PlayerData::new);
    }

    public int getUnlockedSkillsInCategory(PlayerData data, SkillCategory category) {
        // Counts each skill at level 1 or higher once, however high its level is.
        return skills.values().stream()
                .filter(skill -> skill.getCategory() == category)
                .mapToInt(skill -> data.getSkillLevel(skill.getId()) > 0 ? 1 : 0)
                .sum();
    }

    public int getTotalSkillsInCategory(SkillCategory category) {
        // With the definitions from loadSkills, every category holds three skills.
        return (int) skills.values().stream()
                .filter(skill -> skill.getCategory() == category)
                .count();
    }

    // Методы для статистики
    public int getTotalLevelsInCategory(PlayerData data, SkillCategory category) {
        // sendDetailedStats uses this sum to skip categories where the player has no levels.
        return skills.values().stream()
                .filter(skill -> skill.getCategory() == category)
                .mapToInt(skill -> data.getSkillLevel(skill.getId()))
                .sum();
    }

    public boolean hasAvailableUpgradesInCategory(PlayerData data, SkillCategory category) {
        // True if canUpgradeSkill passes for at least one skill in the category, which covers
        // level cap, price and requirements.
        return skills.values().stream()
                .filter(skill -> skill.getCategory() == category)
                .anyMatch(skill -> canUpgradeSkill(data, skill));
    }

    public List<SkillInfo> getSkillsByCategory(SkillCategory category) {
        // The order follows HashMap iteration, not the order of the put calls in loadSkills.
        return skills.values().stream()
                .filter(skill -> skill.getCategory() == category)
                .collect(ArrayList::new, ArrayList::add, ArrayList::addAll);
    }

    public String getSkillName(String skillId) {
        SkillInfo skill = skills.get(skillId);
        // Unknown ids get a placeholder name instead of null.
        return skill != null ? skill.getName() : "Unknown Skill";
    }

    public SkillInfo getSkillById(String skillId) {
        // Returns null for an unknown id.
        return skills.get(skillId);
    }

    public boolean hasEnoughPoints(PlayerData data, SkillInfo skill, int targetLevel) {
        // Checks the price of the one level targetLevel, using the same formula as upgradeSkill,
        // not the cumulative total up to that level.
        int cost = targetLevel * skill.getCostPerLevel();
        return data.getSkillPoints() >= cost;
    }

    public Collection<SkillInfo> getAllSkills() {
        // HashMap.values is a live view backed by the map, not a copy.
        return skills.values();
    }

    public int getMaxPossibleLevels() {
        // With the loaded definitions this sums to 159.
        return skills.values().stream().mapToInt(SkillInfo::getMaxLevel).sum();
    }

    public boolean upgradeSkill(Player player, String skillId) {
        PlayerData data = getPlayerData(player.getUniqueId());
        SkillInfo skill = skills.get(skillId);

        // Everything is rechecked here even if the GUI already tested canUpgradeSkill, so no
        // upgrade happens without enough points or the required levels.
        if (skill == null || !canUpgradeSkill(data, skill)) {
            player.sendMessage(ChatColor.RED + "❌ Cannot upgrade this skill!");
            return false;
        }

        int currentLevel = data.getSkillLevel(skillId);
        int nextLevel = currentLevel + 1;
        // Charges the next level's price; raising damage_boost from 4 to 5 costs 5 × 5 = 25.
        int cost = nextLevel * skill.getCostPerLevel();

        // Списываем очки и повышаем уровень
        data.setSkillPoints(data.getSkillPoints() - cost);
        data.setSkillLevel(skillId, nextLevel);

        // Эффекты и сообщения
        player.sendMessage(ChatColor.GREEN + "✨ Upgraded " + skill.getName() + " to level " + nextLevel + "!");
        player.sendMessage(ChatColor.YELLOW + "💎 Consumed " + cost + " skill points");
        player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.0f);
        player.spawnParticle(Particle.VILLAGER_HAPPY, player.getLocation().add(0, 1, 0), 10);

        // Применяем новые эффекты умения
        applySkillEffects(player);

        // Уведомляем систему квестов о повышении умения
        if (questSystem != null) {
            // Called only after the new level is stored, so the quest object sees the updated
            // level.
            questSystem.notifySkillUpgrade(player);
        }

        return true;
    }

    public void resetSkills(Player player) {
        PlayerData data = getPlayerData(player.getUniqueId());

        // Возвращаем все очки
        int refundedPoints = 0;
        // Refunds the cumulative price of every level; critical_hit at level 3 returns 8+16+24 =
        // 48. Stored ids that have no definition refund nothing.
        for (Map.Entry<String, Integer> entry : data.getSkillLevels().entrySet()) {
            SkillInfo skill = skills.get(entry.getKey());
            if (skill != null) {
                int level = entry.getValue();
                for (int i = 1; i <= level; i++) {
                    refundedPoints += i * skill.getCostPerLevel();
                }
            }
        }

        // The levels are cleared only after the refund has been summed from them.
        data.getSkillLevels().clear();
        data.addSkillPoints(refundedPoints);

        // Убираем все эффекты умений
        player.getAttribute(Attribute.GENERIC_MAX_HEALTH).setBaseValue(20.0);
        player.setWalkSpeed(0.2f);
        // Removes every effect of these types, whatever its source.
        player.removePotionEffect(PotionEffectType.REGENERATION);
        player.removePotionEffect(PotionEffectType.JUMP);
        player.removePotionEffect(PotionEffectType.DAMAGE_RESISTANCE);

        player.sendMessage(ChatColor.GREEN + "✅ All skills have been reset!");
        player.sendMessage(ChatColor.YELLOW + "💎 Refunded " + refundedPoints + " skill points");
        player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_CHIME, 1.0f, 1.0f);
    }

    public void sendDetailedStats(Player player) {
        PlayerData data = getPlayerData(player.getUniqueId());

        player.sendMessage("");
        player.sendMessage(ChatColor.GOLD + "════════════════════════════════");
        player.sendMessage(ChatColor.YELLOW + "📊 Detailed Skills Tree Report");
        player.sendMessage(ChatColor.GOLD + "════════════════════════════════");

        // Основная информация
        player.sendMessage(ChatColor.WHITE + "👤 Player: " + ChatColor.AQUA + player.getName());
        player.sendMessage(ChatColor.WHITE + "💎 Skill Points: " + ChatColor.GREEN + data.getSkillPoints());
        player.sendMessage(ChatColor.WHITE + "⭐ Total Experience: " + ChatColor.BLUE + data.getTotalExperience());

        // Общий уровень
        int totalLevels = data.getSkillLevels().values().stream().mapToInt(Integer::intValue).sum();
        player.sendMessage(ChatColor.WHITE + "📈 Total Levels: " + ChatColor.AQUA + totalLevels);
        player.sendMessage("");

        // Статистика по категориям
        player.sendMessage(ChatColor.YELLOW + "📋 Category Details:");
        for (SkillCategory category : SkillCategory.values()) {
            int categoryLevels = getTotalLevelsInCategory(data, category);
            int unlockedSkills = getUnlockedSkillsInCategory(data, category);
            int totalSkills = getTotalSkillsInCategory(category);

            // Categories where the player has no levels are left out of the report.
            if (categoryLevels > 0) {
                player.sendMessage(category.getColor() + "▶ " + category.getName() + ": " +
                        ChatColor.WHITE + categoryLevels + " levels (" + unlockedSkills + "/" + totalSkills + " skills)");
            }
        }

        player.sendMessage("");

        // Изученные умения
        player.sendMessage(ChatColor.YELLOW + "🏆 Active Skills:");
        for (Map.Entry<String, Integer> entry : data.getSkillLevels().entrySet()) {
            if (entry.getValue() > 0) {
                SkillInfo skill = skills.get(entry.getKey());
                if (skill != null) {
                    player.sendMessage(ChatColor.GRAY + "• " + ChatColor.WHITE + skill.getName() + " " +
                            ChatColor.GREEN + "Level " + entry.getValue());
                }
            }
        }

        player.sendMessage(ChatColor.GOLD + "════════════════════════════════");
        player.sendMessage("");
    }

    /**
     * The checks run in order: level cap, then the price of the next level, then each requirement.
     */
    public boolean canUpgradeSkill(PlayerData data, SkillInfo skill) {
        // Проверка на максимальный уровень
        if (data.getSkillLevel(skill.getId()) >= skill.getMaxLevel()) return false;

        // Проверка очков
        int nextLevel = data.getSkillLevel(skill.getId()) + 1;
        int cost = nextLevel * skill.getCostPerLevel();
        if (data.getSkillPoints() < cost) return false;

        // Проверка требований
        for (String requirement : skill.getRequirements()) {
            // The part before the colon is the skill id and the part after it is parsed as the
            // minimum level.
            String[] parts = requirement.split(":");
            String reqSkillId = parts[0];
            int reqLevel = Integer.parseInt(parts[1]);

            // A required skill the player has never raised counts as level 0 and so blocks the
            // upgrade.
            if (data.getSkillLevel(reqSkillId) < reqLevel) return false;
        }

        return true;
    }

    /**
     * Открывает GUI квестов для игрока
     */
    public void openQuestsGUI(Player player) {
        // Prints its own message when no quest object has been assigned.
        if (questSystem != null) {
            questSystem.openQuestsGUI(player);
        } else {
            player.sendMessage(ChatColor.RED + "Quest system is not available right now!");
        }
    }

    /**
     * Возвращает экземпляр системы квестов
     */
    public CompleteQuestSystem getQuestSystem() {
        // Returns null until onEnable has assigned the quest object.
        return questSystem;
    }
}
