/*
 * Runs an in-memory quest system for a Bukkit plugin. A fixed catalog of quest definitions is
 * built at construction, each player gets a PlayerQuestData record on first touch, and game events
 * raise the progress of every active quest whose objective matches. When a quest reaches its
 * target, checkQuestCompletion shows a title and claims tutorial and daily quests at once. Other
 * quests wait for a click in the 54-slot quest menu, where claimQuestReward pays rewards, moves
 * the quest to the completed set and sets a cooldown. A repeating task every 1200 ticks clears
 * unfinished daily and weekly quests on each player's own 24-hour and 7-day clocks, hands new ones
 * to online players, and drops unfinished quests older than their type's duration. The menu is
 * recognised by its title text, and each quest item carries an "ID: " lore line that the click
 * handler reads back.
 */
package com.example.skillstree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.scheduler.BukkitRunnable;

public class CompleteQuestSystem implements Listener {
    /**
     * Owning plugin. It is used to schedule tasks and to reach its own per-player data when skill
     * points are paid out.
     */
    private final SkillsTreeAll plugin;
    /**
     * Quest state per player UUID, created lazily by getPlayerData and never removed by this
     * class. Offline players therefore keep their entries and still go through the scheduled
     * resets.
     */
    private final Map<UUID, PlayerQuestData> playerQuests;
    /**
     * Quest catalog, filled once by initializeQuests. Every lookup by id is a linear scan of this
     * list, and its order is the order of the menu's available-quests row.
     */
    private final List<Quest> availableQuests;
    /**
     * Time in ms of the last completion title sent to each player, shared across all of that
     * player's quests. checkQuestCompletion compares it with a quest's end time to avoid repeating
     * the title.
     */
    private final Map<UUID, Long> lastNotificationTime;

    // ==================== ระบบสีและไอคอน ====================
    public static class QuestColors {
        public static final ChatColor TITLE = ChatColor.GOLD;
        public static final ChatColor DESC = ChatColor.YELLOW;
        public static final ChatColor PROGRESS = ChatColor.GREEN;
        public static final ChatColor INCOMPLETE = ChatColor.RED;
        public static final ChatColor REWARD = ChatColor.AQUA;
        public static final ChatColor DAILY = ChatColor.LIGHT_PURPLE;
        public static final ChatColor WEEKLY = ChatColor.DARK_PURPLE;
        public static final ChatColor SPECIAL = ChatColor.DARK_RED;
        public static final ChatColor SUCCESS = ChatColor.DARK_GREEN;
        public static final ChatColor WARNING = ChatColor.GOLD;
        public static final ChatColor INFO = ChatColor.AQUA;
    }

    /**
     * Icons mixed into chat text and lore. PROGRESS_FULL and PROGRESS_EMPTY are the cells drawn by
     * QuestProgress.getProgressBar.
     */
    public static class QuestIcons {
        public static final String DAILY = "🌅";
        public static final String WEEKLY = "📅";
        public static final String SPECIAL = "⭐";
        public static final String TUTORIAL = "📚";
        public static final String ACHIEVEMENT = "🏆";
        public static final String PROGRESS_FULL = "█";
        public static final String PROGRESS_EMPTY = "░";
        public static final String CHECKMARK = "✅";
        public static final String CROSS = "❌";
        public static final String DIAMOND = "💎";
        public static final String STAR = "⭐";
        public static final String GIFT = "🎁";
    }

    // ==================== เควสประเภทต่างๆ ====================
    public enum QuestType {
        /**
         * Duration is in ms and has two roles. DAILY and WEEKLY durations are the reset periods in
         * checkQuestResets and the cooldown lengths in claimQuestReward. Every type's duration is
         * also the age after which cleanupExpiredQuests drops an unfinished quest, so
         * Long.MAX_VALUE means tutorial and achievement quests never age out.
         */
        DAILY("Daily", QuestColors.DAILY, QuestIcons.DAILY, 86400000L), // 24 ชั่วโมง
        WEEKLY("Weekly", QuestColors.WEEKLY, QuestIcons.WEEKLY, 604800000L), // 7 วัน
        SPECIAL("Special", QuestColors.SPECIAL, QuestIcons.SPECIAL, 2592000000L), // 30 วัน
        TUTORIAL("Tutorial", ChatColor.BLUE, QuestIcons.TUTORIAL, Long.MAX_VALUE),
        ACHIEVEMENT("Achievement", QuestColors.SUCCESS, QuestIcons.ACHIEVEMENT, Long.MAX_VALUE);

        private final String name;
        private final ChatColor color;
        private final String icon;
        private final long duration;

        QuestType(String name, ChatColor color, String icon, long duration) {
            this.name = name;
            this.color = color;
            this.icon = icon;
            this.duration = duration;
        }

        public String getName() { return name; }
        public ChatColor getColor() { return color; }
        public String getIcon() { return icon; }
        public long getDuration() { return duration; }
        /**
         * Colour code, icon, a space and the name, for example a light-purple "🌅 Daily". It is
         * used as a lore line of quest items.
         */
        public String getDisplayName() { return color + icon + " " + name; }
    }

    public enum QuestObjective {
        /**
         * Each constant names what a quest counts. The material becomes the quest's item in the
         * menu, and the emoji prefixes the objective line of its lore. Progress is matched by
         * objective only, never by a specific block, mob or item type.
         */
        MINE_BLOCKS("Mine Blocks", Material.DIAMOND_PICKAXE, "⛏️"),
        KILL_MOBS("Kill Mobs", Material.DIAMOND_SWORD, "⚔️"),
        FISH_ITEMS("Fish Items", Material.FISHING_ROD, "🎣"),
        CRAFT_ITEMS("Craft Items", Material.CRAFTING_TABLE, "🔨"),
        GAIN_EXPERIENCE("Gain Experience", Material.EXPERIENCE_BOTTLE, "⭐"),
        USE_SKILLS("Use Skills", Material.ENCHANTED_BOOK, "📚"),
        EXPLORE_DISTANCE("Explore Distance", Material.COMPASS, "🧭"),
        COLLECT_ITEMS("Collect Items", Material.CHEST, "📦");

        private final String displayName;
        private final Material icon;
        private final String emoji;

        QuestObjective(String displayName, Material icon, String emoji) {
            this.displayName = displayName;
            this.icon = icon;
            this.emoji = emoji;
        }

        public String getDisplayName() { return displayName; }
        public Material getIcon() { return icon; }
        public String getEmoji() { return emoji; }
    }

    /**
     * Kind of payout; giveReward decides what the amount means for each kind.
     */
    public enum RewardType {
        SKILL_POINTS("Skill Points", "💎"),
        EXPERIENCE("Experience", "⭐"),
        ITEMS("Items", "🎁"),
        MONEY("Money", "💰");

        private final String name;
        private final String icon;

        RewardType(String name, String icon) {
            this.name = name;
            this.icon = icon;
        }

        public String getName() { return name; }
        public String getIcon() { return icon; }
    }

    public static class QuestReward {
        private final RewardType type;
        private final int amount;
        private final String description;

        public QuestReward(RewardType type, int amount, String description) {
            this.type = type;
            this.amount = amount;
            this.description = description;
        }

        public RewardType getType() { return type; }
        public int getAmount() { return amount; }
        public String getDescription() { return description; }

        /**
         * With SKILL_POINTS, 3 and "Mining bonus" this gives "💎 3 Skill Points (Mining bonus)". A
         * null description drops the bracketed part.
         */
        public String getDisplayName() {
            return type.getIcon() + " " + amount + " " + type.getName() +
                    (description != null ? " (" + description + ")" : "");
        }
    }

    /**
     * Mutable progress of one accepted quest for one player. startTime is set on acceptance and
     * drives expiry. endTime stays 0 until the target is reached, then feeds the notification
     * check.
     */
    public static class QuestProgress {
        private final String questId;
        private int currentProgress;
        private final int requiredProgress;
        private boolean completed;
        private boolean claimed;
        private long startTime;
        private long endTime;

        public QuestProgress(String questId, int requiredProgress) {
            this.questId = questId;
            this.currentProgress = 0;
            this.requiredProgress = requiredProgress;
            this.completed = false;
            this.claimed = false;
            this.startTime = System.currentTimeMillis();
            this.endTime = 0;
        }

        public String getQuestId() { return questId; }
        public int getCurrentProgress() { return currentProgress; }
        public int getRequiredProgress() { return requiredProgress; }
        public boolean isCompleted() { return completed; }
        public boolean isClaimed() { return claimed; }
        public long getStartTime() { return startTime; }
        public long getEndTime() { return endTime; }

        /**
         * Progress is clamped at the target, so any overshoot is lost: 48 of 50 plus 5 gives 50.
         * The completed flag and endTime are set only the first time the target is reached, so
         * later calls leave endTime unchanged.
         */
        public void addProgress(int amount) {
            currentProgress = Math.min(currentProgress + amount, requiredProgress);
            if (currentProgress >= requiredProgress && !completed) {
                completed = true;
                endTime = System.currentTimeMillis();
            }
        }

        public void setClaimed(boolean claimed) { this.claimed = claimed; }

        /**
         * Because addProgress clamps at the target, positive progress keeps this at 100 or below.
         */
        public double getProgressPercentage() {
            return (double) currentProgress / requiredProgress * 100;
        }

        /**
         * Draws 20 cells, filling one per 5% of progress rounded down, then prints the percentage
         * with one decimal. For example, 25 of 50 gives 10 filled cells and "50.0%", and 7 of 50
         * gives 2 cells (2.8 truncated) and "14.0%".
         */
        public String getProgressBar() {
            int totalBars = 20;
            int filledBars = (int) ((double) currentProgress / requiredProgress * totalBars);
            StringBuilder bar = new StringBuilder();

            bar.append(QuestColors.PROGRESS + "[");
            for (int i = 0; i < totalBars; i++) {
                if (i < filledBars) {
                    bar.append(QuestIcons.PROGRESS_FULL);
                } else {
                    // Each empty cell carries its own grey code. The filled cells come first and
                    // keep the green set before the opening bracket.
                    bar.append(ChatColor.GRAY + QuestIcons.PROGRESS_EMPTY);
                }
            }
            bar.append(QuestColors.PROGRESS + "] ");
            bar.append(String.format("%.1f%%", getProgressPercentage()));

            return bar.toString();
        }
    }

    /**
     * Quest definition from the catalog, with every field set once in the constructor. Players
     * hold only a QuestProgress keyed by its id.
     */
    public static class Quest {
        private final String id;
        private final String title;
        private final String description;
        private final QuestType type;
        private final QuestObjective objective;
        private final int requiredAmount;
        private final List<QuestReward> rewards;
        private final int difficulty; // 1-5 stars
        private final String[] requirements; // Previous quests required

        public Quest(String id, String title, String description, QuestType type,
                     QuestObjective objective, int requiredAmount, List<QuestReward> rewards,
                     int difficulty, String... requirements) {
            this.id = id;
            this.title = title;
            this.description = description;
            this.type = type;
            this.objective = objective;
            this.requiredAmount = requiredAmount;
            this.rewards = rewards;
            // Difficulty is clamped to 1..5, so 0 becomes 1 and 7 becomes 5, which keeps
            // getDifficultyStars within five stars.
            this.difficulty = Math.max(1, Math.min(5, difficulty));
            // Varargs give an empty array when no ids are passed, so null arrives only when passed
            // explicitly. Either way the prerequisite loop in canAcceptQuest sees an array.
            this.requirements = requirements != null ? requirements : new String[0];
        }

        public String getId() { return id; }
        public String getTitle() { return title; }
        public String getDescription() { return description; }
        public QuestType getType() { return type; }
        public QuestObjective getObjective() { return objective; }
        public int getRequiredAmount() { return requiredAmount; }
        public List<QuestReward> getRewards() { return rewards; }
        public int getDifficulty() { return difficulty; }
        public String[] getRequirements() { return requirements; }

        /**
         * Five stars, gold for each difficulty point and grey for the rest: difficulty 3 gives
         * ★★★☆☆.
         */
        public String getDifficultyStars() {
            StringBuilder stars = new StringBuilder();
            for (int i = 0; i < 5; i++) {
                if (i < difficulty) {
                    stars.append(ChatColor.GOLD + "★");
                } else {
                    stars.append(ChatColor.GRAY + "☆");
                }
            }
            return stars.toString();
        }

        /**
         * Type colour and icon, then the title in bold. It serves as the item name in the menu and
         * as a line of the claim message.
         */
        public String getFormattedTitle() {
            return type.getColor() + type.getIcon() + " " +
                    ChatColor.BOLD + title;
        }
    }

    /**
     * Per-player quest record. activeQuests maps a quest id to progress for accepted, unclaimed
     * quests. completedQuests holds claimed ids that prerequisites are checked against.
     * questCooldowns maps an id to the ms time before which the quest cannot be accepted again.
     * The concurrent collections can be iterated while entries are removed, as happens when an
     * event loop triggers an auto-claim.
     */
    public static class PlayerQuestData {
        private final UUID playerId;
        private final Map<String, QuestProgress> activeQuests;
        private final Set<String> completedQuests;
        private final Map<String, Long> questCooldowns;
        private int totalQuestsCompleted;
        private long lastDailyReset;
        private long lastWeeklyReset;

        public PlayerQuestData(UUID playerId) {
            this.playerId = playerId;
            this.activeQuests = new ConcurrentHashMap<>();
            this.completedQuests = ConcurrentHashMap.newKeySet();
            this.questCooldowns = new ConcurrentHashMap<>();
            this.totalQuestsCompleted = 0;
            // Both reset clocks start when the record is created. A player's first daily reset
            // therefore comes 24 hours after their first use of getPlayerData, not at a fixed time
            // of day.
            this.lastDailyReset = System.currentTimeMillis();
            this.lastWeeklyReset = System.currentTimeMillis();
        }

        public UUID getPlayerId() { return playerId; }
        public Map<String, QuestProgress> getActiveQuests() { return activeQuests; }
        public Set<String> getCompletedQuests() { return completedQuests; }
        public Map<String, Long> getQuestCooldowns() { return questCooldowns; }
        public int getTotalQuestsCompleted() { return totalQuestsCompleted; }
        public long getLastDailyReset() { return lastDailyReset; }
        public long getLastWeeklyReset() { return lastWeeklyReset; }

        public void setLastDailyReset(long time) { this.lastDailyReset = time; }
        public void setLastWeeklyReset(long time) { this.lastWeeklyReset = time; }
        public void incrementTotalCompleted() { totalQuestsCompleted++; }

        public boolean hasQuest(String questId) {
            return activeQuests.containsKey(questId);
        }

        public boolean canAcceptQuest(Quest quest) {
            // Only an active copy, an unexpired cooldown or a missing prerequisite blocks
            // acceptance. Membership in completedQuests alone does not stop a quest from being
            // accepted again; the cooldown that claimQuestReward sets does.
            if (hasQuest(quest.getId())) return false;

            // Check cooldown
            Long cooldown = questCooldowns.get(quest.getId());
            // A cooldown exactly equal to the current time already counts as expired, and
            // Long.MAX_VALUE never expires.
            if (cooldown != null && System.currentTimeMillis() < cooldown) return false;

            // Check requirements
            for (String requirement : quest.getRequirements()) {
                // Every listed prerequisite id must have been claimed; an empty list passes.
                if (!completedQuests.contains(requirement)) return false;
            }

            return true;
        }

        /**
         * Eligibility is checked again here, so a quest that is already active or on cooldown is
         * silently not added and its existing progress is not reset.
         */
        public void addQuest(Quest quest) {
            if (canAcceptQuest(quest)) {
                activeQuests.put(quest.getId(), new QuestProgress(quest.getId(), quest.getRequiredAmount()));
            }
        }

        /**
         * Only a finished, unclaimed quest is moved; for any other id this does nothing. That
         * keeps totalQuestsCompleted from counting one quest twice.
         */
        public void completeQuest(String questId) {
            QuestProgress progress = activeQuests.get(questId);
            if (progress != null && progress.isCompleted() && !progress.isClaimed()) {
                progress.setClaimed(true);
                completedQuests.add(questId);
                activeQuests.remove(questId);
                incrementTotalCompleted();
            }
        }
    }

    /**
     * The catalog is filled before the repeating task is started, and the task's first run comes
     * 1200 ticks later.
     */
    public CompleteQuestSystem(SkillsTreeAll plugin) {
        this.plugin = plugin;
        this.playerQuests = new ConcurrentHashMap<>();
        this.availableQuests = new ArrayList<>();
        this.lastNotificationTime = new ConcurrentHashMap<>();

        initializeQuests();
        startQuestScheduler();
    }

    /**
     * Builds the eight catalog quests. None passes prerequisite ids, so each starts unlocked. The
     * id "tutorial_first_skill" is also looked up by name in onPlayerJoin and must stay in step
     * with it.
     */
    private void initializeQuests() {
        // Daily Quests
        availableQuests.add(new Quest(
                "daily_mining_1", "Stone Miner", "Mine 50 stone blocks to earn skill points",
                QuestType.DAILY, QuestObjective.MINE_BLOCKS, 50,
                Arrays.asList(new QuestReward(RewardType.SKILL_POINTS, 3, "Mining bonus")), 1
        ));

        availableQuests.add(new Quest(
                "daily_combat_1", "Monster Hunter", "Defeat 15 hostile mobs",
                QuestType.DAILY, QuestObjective.KILL_MOBS, 15,
                Arrays.asList(new QuestReward(RewardType.SKILL_POINTS, 5, "Combat bonus")), 2
        ));

        availableQuests.add(new Quest(
                "daily_fishing_1", "Fisher's Luck", "Catch 10 fish using a fishing rod",
                QuestType.DAILY, QuestObjective.FISH_ITEMS, 10,
                Arrays.asList(new QuestReward(RewardType.SKILL_POINTS, 2, "Patience reward")), 1
        ));

        // Weekly Quests
        availableQuests.add(new Quest(
                "weekly_mining_1", "Master Miner", "Mine 500 blocks of any type",
                QuestType.WEEKLY, QuestObjective.MINE_BLOCKS, 500,
                Arrays.asList(
                        new QuestReward(RewardType.SKILL_POINTS, 15, "Weekly mining"),
                        new QuestReward(RewardType.EXPERIENCE, 100, "Bonus XP")
                ), 3
        ));

        availableQuests.add(new Quest(
                "weekly_combat_1", "Warrior's Path", "Defeat 100 hostile mobs",
                QuestType.WEEKLY, QuestObjective.KILL_MOBS, 100,
                Arrays.asList(
                        new QuestReward(RewardType.SKILL_POINTS, 20, "Combat mastery"),
                        new QuestReward(RewardType.EXPERIENCE, 200, "Battle experience")
                ), 4
        ));

        // Special Quests
        availableQuests.add(new Quest(
                "special_skills_1", "Skill Master", "Upgrade any skill 10 times",
                QuestType.SPECIAL, QuestObjective.USE_SKILLS, 10,
                Arrays.asList(
                        new QuestReward(RewardType.SKILL_POINTS, 25, "Mastery bonus"),
                        new QuestReward(RewardType.EXPERIENCE, 300, "Special reward")
                ), 5
        ));

        // Tutorial Quests
        availableQuests.add(new Quest(
                "tutorial_first_skill", "First Steps", "Upgrade your first skill in any category",
                QuestType.TUTORIAL, QuestObjective.USE_SKILLS, 1,
                Arrays.asList(new QuestReward(RewardType.SKILL_POINTS, 5, "Welcome bonus")), 1
        ));

        // Achievement Quests
        availableQuests.add(new Quest(
                "achievement_skill_master", "Skills Tree Master", "Complete 50 quests of any type",
                QuestType.ACHIEVEMENT, QuestObjective.USE_SKILLS, 50,
                Arrays.asList(
                        new QuestReward(RewardType.SKILL_POINTS, 50, "Master achievement"),
                        new QuestReward(RewardType.EXPERIENCE, 1000, "Ultimate reward")
                ), 5
        ));
    }

    /**
     * Runs on the main server thread through the Bukkit scheduler, first after 1200 ticks and then
     * every 1200 ticks, which is 60 seconds at the normal 20 ticks per second.
     */
    private void startQuestScheduler() {
        // ตรวจสอบการรีเซ็ตเควสทุกนาที
        new BukkitRunnable() {
            @Override
            public void run() {
                checkQuestResets();
                // Runs after the resets, so quests a reset has just assigned are seconds old and
                // pass the age check untouched.
                cleanupExpiredQuests();
            }
        }.runTaskTimer(plugin, 1200L, 1200L); // ทุก 60 วินาที
    }

    /**
     * Each player has their own clocks. Each clock is compared with its type's duration and then
     * set to the time of this check, not advanced by exactly one period, so resets drift by up to
     * one scheduler interval. For example, a mark of T checked at T + 24 h + 40 s resets and
     * becomes T + 24 h + 40 s.
     */
    private void checkQuestResets() {
        long currentTime = System.currentTimeMillis();

        for (PlayerQuestData data : playerQuests.values()) {
            // Daily reset
            if (currentTime - data.getLastDailyReset() >= QuestType.DAILY.getDuration()) { // 24 ชั่วโมง
                // The reset runs before the mark moves. A daily cooldown of lastDailyReset + 24 h,
                // set by claimQuestReward, has therefore already passed when
                // assignRandomDailyQuests checks eligibility.
                resetDailyQuests(data);
                data.setLastDailyReset(currentTime);
            }

            // Weekly reset
            if (currentTime - data.getLastWeeklyReset() >= QuestType.WEEKLY.getDuration()) { // 7 วัน
                resetWeeklyQuests(data);
                data.setLastWeeklyReset(currentTime);
            }
        }
    }

    /**
     * Drops only unfinished daily quests. Finished dailies are kept, though checkQuestCompletion
     * normally claims and removes them as soon as they finish. Ids not found in the catalog are
     * kept here and left to cleanupExpiredQuests.
     */
    private void resetDailyQuests(PlayerQuestData data) {
        // ลบเควส Daily ที่ยังไม่เสร็จ
        data.getActiveQuests().entrySet().removeIf(entry -> {
            Quest quest = getQuestById(entry.getKey());
            return quest != null && quest.getType() == QuestType.DAILY &&
                    !entry.getValue().isCompleted();
        });

        Player player = Bukkit.getPlayer(data.getPlayerId());
        if (player != null && player.isOnline()) {
            player.sendMessage(QuestColors.INFO + "🌅 Daily quests have been reset! New challenges await!");
            // New dailies are handed out only to players who are online. An offline player's reset
            // mark still advances, and that player gets new quests on join only if their active
            // map holds nothing but the tutorial quest.
            assignRandomDailyQuests(data);
        }
    }

    /**
     * Works like the daily reset, but for weekly quests. Finished weekly quests are not
     * auto-claimed, so a finished but unclaimed one survives the reset and stays claimable from
     * the menu.
     */
    private void resetWeeklyQuests(PlayerQuestData data) {
        // ลบเควส Weekly ที่ยังไม่เสร็จ
        data.getActiveQuests().entrySet().removeIf(entry -> {
            Quest quest = getQuestById(entry.getKey());
            return quest != null && quest.getType() == QuestType.WEEKLY &&
                    !entry.getValue().isCompleted();
        });

        Player player = Bukkit.getPlayer(data.getPlayerId());
        if (player != null && player.isOnline()) {
            player.sendMessage(QuestColors.INFO + "📅 Weekly quests have been reset! Fresh challenges available!");
            assignRandomWeeklyQuests(data);
        }
    }

    /**
     * Removes active entries whose id is not found in the catalog, and unfinished quests older
     * than their type's duration, measured from acceptance. For example, a daily accepted at T and
     * still unfinished is dropped by the first pass after T + 24 h. Finished quests are kept
     * whatever their age.
     */
    private void cleanupExpiredQuests() {
        long currentTime = System.currentTimeMillis();

        for (PlayerQuestData data : playerQuests.values()) {
            data.getActiveQuests().entrySet().removeIf(entry -> {
                Quest quest = getQuestById(entry.getKey());
                if (quest == null) return true;

                QuestProgress progress = entry.getValue();
                long questAge = currentTime - progress.getStartTime();
                return questAge > quest.getType().getDuration() && !progress.isCompleted();
            });
        }
    }

    /**
     * Returns the first catalog quest with this exact id, or null. Callers treat null as a quest
     * to skip.
     */
    private Quest getQuestById(String questId) {
        return availableQuests.stream()
                .filter(q -> q.getId().equals(questId))
                .findFirst().orElse(null);
    }

    /**
     * Creates the record atomically on first use for a UUID, so any event or menu action for a
     * player makes one if none exists.
     */
    public PlayerQuestData getPlayerData(UUID playerId) {
        return playerQuests.computeIfAbsent(playerId, PlayerQuestData::new);
    }

    /**
     * Picks up to three eligible daily quests in random order. The catalog holds exactly three
     * dailies, so the cap admits every eligible one and the shuffle decides only the order in
     * which they are added.
     */
    private void assignRandomDailyQuests(PlayerQuestData data) {
        List<Quest> dailyQuests = availableQuests.stream()
                .filter(q -> q.getType() == QuestType.DAILY && data.canAcceptQuest(q))
                .collect(ArrayList::new, ArrayList::add, ArrayList::addAll);

        Collections.shuffle(dailyQuests);

        int maxDaily = 3; // เควส Daily สูงสุด 3 เควส
        // Math.min keeps the loop inside the list when fewer quests qualify; for example, one
        // eligible daily gives one pass.
        for (int i = 0; i < Math.min(maxDaily, dailyQuests.size()); i++) {
            data.addQuest(dailyQuests.get(i));
        }
    }

    /**
     * Same selection for weekly quests, with a cap of two, which equals the number of weekly
     * quests in the catalog.
     */
    private void assignRandomWeeklyQuests(PlayerQuestData data) {
        List<Quest> weeklyQuests = availableQuests.stream()
                .filter(q -> q.getType() == QuestType.WEEKLY && data.canAcceptQuest(q))
                .collect(ArrayList::new, ArrayList::add, ArrayList::addAll);

        Collections.shuffle(weeklyQuests);

        int maxWeekly = 2; // เควส Weekly สูงสุด 2 เควส
        for (int i = 0; i < Math.min(maxWeekly, weeklyQuests.size()); i++) {
            data.addQuest(weeklyQuests.get(i));
        }
    }

    // ==================== EVENT HANDLERS ====================

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Creates the record on the player's first join since this object was created, unless an
        // earlier event already made it, and so starts that player's reset clocks.
        PlayerQuestData data = getPlayerData(player.getUniqueId());

        // เพิ่ม Tutorial Quest สำหรับผู้เล่นใหม่
        if (data.getTotalQuestsCompleted() == 0) {
            Quest tutorialQuest = getQuestById("tutorial_first_skill");
            if (tutorialQuest != null && data.canAcceptQuest(tutorialQuest)) {
                data.addQuest(tutorialQuest);

                // The welcome title is sent 60 ticks, about three seconds, after the join, using
                // the Player object captured here.
                new BukkitRunnable() {
                    @Override
                    public void run() {
                        sendQuestNotification(player, "Welcome to Skills Tree!",
                                "Check out your first quest in the quest menu!");
                    }
                }.runTaskLater(plugin, 60L);
            }
        }

        // Assign daily และ weekly quests ถ้ายังไม่มี
        if (data.getActiveQuests().keySet().stream().allMatch("tutorial_first_skill"::equals)) {
            // allMatch is true for an empty map, so this runs when the player has no active quests
            // or only the tutorial. Both {} and {tutorial_first_skill} pass, while one active
            // daily blocks it and leaves a partial set as it is.
            assignRandomDailyQuests(data);
            assignRandomWeeklyQuests(data);
        }
    }

    @EventHandler
    public void onBlockBreak(BlockBreakEvent event) {
        // Cancelled breaks are ignored. Every other break counts one toward each active
        // MINE_BLOCKS quest at once, whatever the block, so one block advances a daily and a
        // weekly mining quest together.
        if (event.isCancelled()) return;

        Player player = event.getPlayer();
        PlayerQuestData data = getPlayerData(player.getUniqueId());

        // Iterating the concurrent map's values is weakly consistent. An auto-claim inside
        // checkQuestCompletion may therefore remove the current entry without breaking the loop.
        for (QuestProgress progress : data.getActiveQuests().values()) {
            Quest quest = getQuestById(progress.getQuestId());
            if (quest != null && quest.getObjective() == QuestObjective.MINE_BLOCKS) {
                progress.addProgress(1);
                checkQuestCompletion(player, quest, progress);
            }
        }
    }

    @EventHandler
    public void onEntityDeath(EntityDeathEvent event) {
        // getKiller is null unless a player made the kill, and instanceof fails on null. Any
        // entity type killed by a player counts.
        if (event.getEntity().getKiller() instanceof Player) {
            Player player = event.getEntity().getKiller();
            PlayerQuestData data = getPlayerData(player.getUniqueId());

            for (QuestProgress progress : data.getActiveQuests().values()) {
                Quest quest = getQuestById(progress.getQuestId());
                if (quest != null && quest.getObjective() == QuestObjective.KILL_MOBS) {
                    progress.addProgress(1);
                    checkQuestCompletion(player, quest, progress);
                }
            }
        }
    }

    @EventHandler
    public void onPlayerFish(PlayerFishEvent event) {
        // Only the CAUGHT_FISH state counts, one per catch. Other states of the fishing event,
        // such as casting, are ignored.
        if (event.getState() == PlayerFishEvent.State.CAUGHT_FISH) {
            Player player = event.getPlayer();
            PlayerQuestData data = getPlayerData(player.getUniqueId());

            for (QuestProgress progress : data.getActiveQuests().values()) {
                Quest quest = getQuestById(progress.getQuestId());
                if (quest != null && quest.getObjective() == QuestObjective.FISH_ITEMS) {
                    progress.addProgress(1);
                    checkQuestCompletion(player, quest, progress);
                }
            }
        }
    }

    // Method to be called when player upgrades skills
    public void notifySkillUpgrade(Player player) {
        // Public hook for the skill code. Each call adds one to every active USE_SKILLS quest,
        // including the achievement quest, whose objective is USE_SKILLS.
        PlayerQuestData data = getPlayerData(player.getUniqueId());
        for (QuestProgress progress : data.getActiveQuests().values()) {
            Quest quest = getQuestById(progress.getQuestId());
            if (quest != null && quest.getObjective() == QuestObjective.USE_SKILLS) {
                progress.addProgress(1);
                checkQuestCompletion(player, quest, progress);
            }
        }
    }

    private void checkQuestCompletion(Player player, Quest quest, QuestProgress progress) {
        // Quests that are not auto-claimed stay in the active map once they are complete. Each
        // later matching event therefore reaches this point again while the quest is unclaimed,
        // and is announced only if no notification came after the quest was completed.
        if (progress.isCompleted() && !progress.isClaimed()) {
            Long notified = lastNotificationTime.get(player.getUniqueId());
            if (notified == null || notified <= progress.getEndTime()) {
                sendQuestCompletionNotification(player, quest);
            }

            // Auto-claim tutorial and daily quests
            if (quest.getType() == QuestType.TUTORIAL || quest.getType() == QuestType.DAILY) {
                // Claiming pays rewards and removes the quest from the active map at once. Weekly,
                // special and achievement quests instead wait for a menu click handled by
                // handleQuestClick.
                claimQuestReward(player, quest.getId());
            }
        }
    }

    /**
     * Pays out and retires a finished quest. The guard makes repeated or stale calls harmless: an
     * unknown id, or a quest that is not active, not finished or already claimed, returns with
     * nothing paid. For the cooldown set below, a daily claimed at T + 5 h with the daily clock at
     * T gets T + 24 h, which the next daily reset has already passed. Special, tutorial and
     * achievement quests get Long.MAX_VALUE and can never be accepted again.
     */
    private void claimQuestReward(Player player, String questId) {
        PlayerQuestData data = getPlayerData(player.getUniqueId());
        QuestProgress progress = data.getActiveQuests().get(questId);
        Quest quest = getQuestById(questId);

        if (quest == null || progress == null || !progress.isCompleted() || progress.isClaimed()) {
            return;
        }

        // Give rewards
        for (QuestReward reward : quest.getRewards()) {
            // Rewards are paid before completeQuest removes the entry. The guard above has already
            // ensured the entry is finished and unclaimed, so completeQuest will act on it.
            giveReward(player, reward);
        }

        // Mark as claimed
        data.completeQuest(questId);
        // A daily or weekly quest can be taken again from its type's next reset, any other only once
        data.getQuestCooldowns().put(questId, quest.getType() == QuestType.DAILY
                ? data.getLastDailyReset() + QuestType.DAILY.getDuration()
                : quest.getType() == QuestType.WEEKLY ? data.getLastWeeklyReset() + QuestType.WEEKLY.getDuration()
                : Long.MAX_VALUE);

        // Send completion message
        player.sendMessage("");
        // Chat summary that follows any title, framed by blank lines and rules so it stands apart
        // in chat.
        player.sendMessage(QuestColors.SUCCESS + "═══════════════════════════════");
        player.sendMessage(QuestColors.SUCCESS + "🎉 " + ChatColor.BOLD + "QUEST COMPLETED!");
        player.sendMessage(QuestColors.TITLE + quest.getFormattedTitle());
        player.sendMessage("");
        player.sendMessage(QuestColors.REWARD + "🎁 Rewards received:");
        for (QuestReward reward : quest.getRewards()) {
            player.sendMessage(QuestColors.REWARD + "  • " + reward.getDisplayName());
        }
        player.sendMessage(QuestColors.SUCCESS + "═══════════════════════════════");
        player.sendMessage("");

        // Sound effects
        player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.5f);
        // A second sound plays together with the level-up one, both at the player's location.
        player.playSound(player.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 1.0f, 1.0f);
    }

    /**
     * SKILL_POINTS adds the amount to the plugin's own per-player data. EXPERIENCE uses giveExp,
     * which adds experience points rather than levels. Any other type reaches default and changes
     * nothing.
     */
    private void giveReward(Player player, QuestReward reward) {
        switch (reward.getType()) {
            case SKILL_POINTS:
                SkillsTreeAll.PlayerData data = plugin.getPlayerData(player.getUniqueId());
                data.addSkillPoints(reward.getAmount());
                break;
            case EXPERIENCE:
                player.giveExp(reward.getAmount());
                break;
            default:
                break;
        }
    }

    /**
     * Shows a title with fade-in 10, stay 60 and fade-out 20 ticks. If sendTitle throws, the same
     * text goes to chat instead. The sound plays in both cases.
     */
    private void sendQuestNotification(Player player, String title, String message) {
        try {
            player.sendTitle(QuestColors.TITLE + "✨ " + title, QuestColors.DESC + message, 10, 60, 20);
        } catch (Exception e) {
            player.sendMessage(QuestColors.TITLE + "✨ " + title + " - " + message);
        }
        player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.8f, 1.2f);
    }

    /**
     * Works like sendQuestNotification, but with a stay of 80 ticks and the subtitle in the quest
     * type's colour. It also stamps lastNotificationTime with the current time, which suppresses
     * further completion titles in checkQuestCompletion until some quest finishes later than this
     * stamp.
     */
    private void sendQuestCompletionNotification(Player player, Quest quest) {
        String title = "Quest Complete!";
        String message = quest.getTitle();

        try {
            player.sendTitle(QuestColors.SUCCESS + "🎉 " + title, quest.getType().getColor() + message, 10, 80, 20);
        } catch (Exception e) {
            player.sendMessage(QuestColors.SUCCESS + "🎉 " + title + " - " + message);
        }

        player.playSound(player.getLocation(), Sound.ENTITY_FIREWORK_ROCKET_BLAST, 1.0f, 1.2f);
        lastNotificationTime.put(player.getUniqueId(), System.currentTimeMillis());
    }

    // ==================== GUI SYSTEM ====================

    public void openQuestsGUI(Player player) {
        // Builds a fresh 54-slot, six-row menu each time, with no holder. onInventoryClick
        // recognises it only by the "Quest System" text in this title, so the two must change
        // together.
        PlayerQuestData data = getPlayerData(player.getUniqueId());
        Inventory gui = Bukkit.createInventory(null, 54,
                QuestColors.TITLE + "✨ " + ChatColor.BOLD + "Quest System" + ChatColor.RESET + " ✨");

        // Setup GUI sections
        setupQuestHeader(gui, player, data);
        // The sections use disjoint slots: header 4, 20 and 24; active 10 to 16; available 28 to
        // 34; controls 45, 49 and 53. The order of these calls therefore does not matter.
        setupActiveQuests(gui, data);
        setupAvailableQuests(gui, data);
        setupQuestControls(gui);

        player.openInventory(gui);
        player.playSound(player.getLocation(), Sound.BLOCK_CHEST_OPEN, 1.0f, 1.2f);
    }

    private void setupQuestHeader(Inventory gui, Player player, PlayerQuestData data) {
        // Player Info (Top Center)
        // Slot 4 is the centre of the top row.
        gui.setItem(4, createCustomItem(Material.PLAYER_HEAD,
                QuestColors.TITLE + "👤 " + player.getName(),
                Arrays.asList("",
                        QuestColors.INFO + "📊 Quest Statistics:",
                        QuestColors.SUCCESS + "✅ Completed: " + data.getTotalQuestsCompleted(),
                        QuestColors.PROGRESS + "⏳ Active: " + data.getActiveQuests().size(),
                        "",
                        QuestColors.DESC + "Keep completing quests to earn rewards!")));

        // Quest Categories
        ItemStack activeCounter = createCustomItem(Material.WRITABLE_BOOK,
                QuestColors.PROGRESS + "📋 Active Quests",
                Arrays.asList("",
                        QuestColors.INFO + "Currently Active: " + QuestColors.SUCCESS + data.getActiveQuests().size(),
                        "",
                        QuestColors.DESC + "Complete active quests for rewards"));
        gui.setItem(20, activeCounter);

        ItemStack completedCounter = createCustomItem(Material.KNOWLEDGE_BOOK,
                QuestColors.SUCCESS + "🏆 Achievements",
                Arrays.asList("",
                        QuestColors.INFO + "Total Completed: " + QuestColors.SUCCESS + data.getTotalQuestsCompleted(),
                        "",
                        QuestColors.DESC + "Your quest completion history"));
        gui.setItem(24, completedCounter);
    }

    /**
     * Shows up to seven active quests in the map's iteration order, which a ConcurrentHashMap does
     * not fix. Entries whose id is not found in the catalog are skipped without using a slot, and
     * unused slots get grey panes.
     */
    private void setupActiveQuests(Inventory gui, PlayerQuestData data) {
        int[] questSlots = {10, 11, 12, 13, 14, 15, 16}; // Row 2
        int slotIndex = 0;

        for (Map.Entry<String, QuestProgress> entry : data.getActiveQuests().entrySet()) {
            if (slotIndex >= questSlots.length) break;

            Quest quest = getQuestById(entry.getKey());
            QuestProgress progress = entry.getValue();

            if (quest != null) {
                ItemStack questItem = createQuestItem(quest, progress, true);
                gui.setItem(questSlots[slotIndex], questItem);
                slotIndex++;
            }
        }

        // Fill empty slots
        for (int i = slotIndex; i < questSlots.length; i++) {
            ItemStack emptySlot = createCustomItem(Material.GRAY_STAINED_GLASS_PANE,
                    ChatColor.GRAY + "Empty Quest Slot",
                    Arrays.asList(ChatColor.GRAY + "No active quest in this slot"));
            gui.setItem(questSlots[i], emptySlot);
        }
    }

    /**
     * Lists catalog quests the player could accept now, in catalog order, up to seven. A player
     * with no active quests and no cooldowns qualifies for all eight, so the achievement quest,
     * last in the catalog, is cut off.
     */
    private void setupAvailableQuests(Inventory gui, PlayerQuestData data) {
        int[] availableSlots = {28, 29, 30, 31, 32, 33, 34}; // Row 4
        int slotIndex = 0;

        List<Quest> availableForPlayer = availableQuests.stream()
                .filter(data::canAcceptQuest)
                .collect(ArrayList::new, ArrayList::add, ArrayList::addAll);

        for (Quest quest : availableForPlayer) {
            if (slotIndex >= availableSlots.length) break;

            ItemStack questItem = createQuestItem(quest, null, false);
            gui.setItem(availableSlots[slotIndex], questItem);
            slotIndex++;
        }

        // Fill empty slots
        for (int i = slotIndex; i < availableSlots.length; i++) {
            ItemStack emptySlot = createCustomItem(Material.LIGHT_GRAY_STAINED_GLASS_PANE,
                    ChatColor.GRAY + "No Available Quests",
                    Arrays.asList(ChatColor.GRAY + "Check back later for new quests!"));
            gui.setItem(availableSlots[i], emptySlot);
        }
    }

    /**
     * Builds the lore top to bottom, and progress decides the layout. Non-null progress gives the
     * active view with counts, bar and status; null gives the offer view with the target and an
     * accept hint.
     */
    private ItemStack createQuestItem(Quest quest, QuestProgress progress, boolean isActive) {
        List<String> lore = new ArrayList<>();
        lore.add("");
        lore.add(quest.getType().getDisplayName());
        lore.add("");

        // Description
        lore.add(QuestColors.DESC + quest.getDescription());
        lore.add("");

        // Objective
        lore.add(QuestColors.INFO + "🎯 Objective: " + quest.getObjective().getEmoji() + " " + quest.getObjective().getDisplayName());

        if (progress != null) {
            // Progress details (Active quests)
            lore.add(QuestColors.PROGRESS + "📊 Progress: " + progress.getCurrentProgress() + "/" + quest.getRequiredAmount());
            // Progress is shown both as a count against the quest's target and as the 20-cell bar
            // from QuestProgress.
            lore.add(progress.getProgressBar());
        } else {
            // Requirements (Available quests)
            lore.add(QuestColors.INFO + "📊 Required: " + quest.getRequiredAmount());
        }

        lore.add("");
        lore.add(QuestColors.WARNING + "⚡ Difficulty: " + quest.getDifficultyStars());
        lore.add("");

        // Rewards
        lore.add(QuestColors.REWARD + "🎁 Rewards:");
        for (QuestReward reward : quest.getRewards()) {
            lore.add(QuestColors.REWARD + "  • " + reward.getDisplayName());
        }

        lore.add("");

        // Status and actions
        if (progress != null) {
            // A finished, unclaimed quest is the only active state offered for claiming.
            // handleQuestClick checks the same condition before it calls claimQuestReward.
            if (progress.isCompleted() && !progress.isClaimed()) {
                lore.add(QuestColors.SUCCESS + "✅ " + ChatColor.BOLD + "COMPLETED - Click to claim!");
            } else if (progress.isClaimed()) {
                lore.add(QuestColors.SUCCESS + "🏆 " + ChatColor.BOLD + "CLAIMED");
            } else {
                lore.add(QuestColors.PROGRESS + "⏳ In Progress");
                lore.add(QuestColors.DESC + "Keep working to complete this quest");
            }
        } else {
            lore.add(QuestColors.INFO + "💫 Click to accept this quest");
        }

        lore.add("");
        lore.add(ChatColor.DARK_GRAY + "ID: " + quest.getId()); // Quest ID read back on click

        // None of the catalog titles contains a control button's name text, so a click on a quest
        // item falls through to the ID line.
        ItemStack item = createCustomItem(quest.getObjective().getIcon(), quest.getFormattedTitle(), lore);

        // Add glow effect for completed quests
        if (progress != null && progress.isCompleted() && !progress.isClaimed()) {
            // The glow marks claimable quests, using the same condition as the "Click to claim"
            // lore above.
            addGlowEffect(item);
        }

        return item;
    }

    /**
     * Control buttons are identified on click by substrings of their display names: "Back to
     * Skills Tree", "Refresh Quests" and "Quest Guide". Renaming one needs the same change in
     * onInventoryClick.
     */
    private void setupQuestControls(Inventory gui) {
        // Back Button
        ItemStack backButton = createCustomItem(Material.SPECTRAL_ARROW,
                ChatColor.RED + "🔙 Back to Skills Tree",
                Arrays.asList("", QuestColors.INFO + "Return to the main skills menu",
                        QuestColors.DESC + "Continue developing your skills", "",
                        QuestColors.SUCCESS + "Click to go back"));
        gui.setItem(45, backButton);

        // Refresh Button
        ItemStack refreshButton = createCustomItem(Material.CLOCK,
                QuestColors.WARNING + "🔄 Refresh Quests",
                Arrays.asList("", QuestColors.INFO + "Check for new available quests",
                        QuestColors.DESC + "Updates quest progress and availability", "",
                        QuestColors.SUCCESS + "Click to refresh"));
        gui.setItem(49, refreshButton);

        // Quest Information
        ItemStack helpButton = createCustomItem(Material.ENCHANTED_BOOK,
                QuestColors.INFO + "❓ Quest Guide",
                Arrays.asList("",
                        QuestColors.TITLE + "📖 How Quests Work:",
                        QuestColors.DESC + "• Accept available quests by clicking them",
                        QuestColors.DESC + "• Complete objectives to earn progress",
                        QuestColors.DESC + "• Claim completed quests for rewards", "",
                        QuestColors.TITLE + "🎯 Quest Types:",
                        QuestColors.DAILY + "🌅 Daily - Reset every 24 hours",
                        QuestColors.WEEKLY + "📅 Weekly - Reset every 7 days",
                        QuestColors.SPECIAL + "⭐ Special - Limited time events",
                        ChatColor.BLUE + "📚 Tutorial - One-time learning quests",
                        QuestColors.SUCCESS + "🏆 Achievement - Permanent challenges", "",
                        QuestColors.SUCCESS + "Good luck with your quests!"));
        gui.setItem(53, helpButton);
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Only Player clickers are handled; any other HumanEntity is ignored.
        if (!(event.getWhoClicked() instanceof Player)) return;

        Player player = (Player) event.getWhoClicked();
        String title = event.getView().getTitle();

        // Any view whose title contains this text is treated as the menu. Every click in it,
        // including in the player's own inventory area, is cancelled, so items cannot be taken or
        // placed.
        if (title.contains("Quest System")) {
            event.setCancelled(true);

            ItemStack clicked = event.getCurrentItem();
            // An empty slot gives null or an item without meta. Panes have meta, but their lore
            // holds no ID line, so they end with nothing done.
            if (clicked == null || !clicked.hasItemMeta()) return;

            // The name still holds its colour codes, but contains matches the plain label because
            // each label is written as one uninterrupted string.
            String itemName = clicked.getItemMeta().getDisplayName();
            List<String> lore = clicked.getItemMeta().getLore();

            // Handle control buttons
            if (itemName.contains("Back to Skills Tree")) {
                player.closeInventory();
                return;
            }

            if (itemName.contains("Refresh Quests")) {
                // Refresh rebuilds and reopens the whole menu from current data.
                openQuestsGUI(player);
                player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 0.7f, 1.2f);
                return;
            }

            if (itemName.contains("Quest Guide")) {
                // The guide is in the item lore; only play a sound
                player.playSound(player.getLocation(), Sound.ITEM_BOOK_PAGE_TURN, 1.0f, 1.0f);
                return;
            }

            // Handle quest interactions
            if (lore != null) {
                String questId = extractQuestIdFromLore(lore);
                if (questId != null) {
                    handleQuestClick(player, questId);
                }
            }
        }
    }

    /**
     * Strips colour codes and surrounding spaces, then returns the text after the four-character
     * "ID: " prefix. For example, a lore line built as DARK_GRAY + "ID: daily_mining_1" yields
     * "daily_mining_1". The first such line wins, and null means the item is not a quest.
     */
    private String extractQuestIdFromLore(List<String> lore) {
        for (String line : lore) {
            String clean = ChatColor.stripColor(line).trim();
            if (clean.startsWith("ID: ")) {
                return clean.substring(4);
            }
        }
        return null;
    }

    /**
     * A click first tries to claim, then to accept. An active quest that is still in progress
     * fails canAcceptQuest through hasQuest, so clicking it gives the refusal message and sound.
     * Both success paths reopen the menu so it shows the change.
     */
    private void handleQuestClick(Player player, String questId) {
        PlayerQuestData data = getPlayerData(player.getUniqueId());
        Quest quest = getQuestById(questId);

        if (quest == null) return;

        QuestProgress progress = data.getActiveQuests().get(questId);

        // Claim reward if completed
        if (progress != null && progress.isCompleted() && !progress.isClaimed()) {
            claimQuestReward(player, questId);
            openQuestsGUI(player); // Refresh GUI
            return;
        }

        // Accept new quest if available
        if (data.canAcceptQuest(quest)) {
            data.addQuest(quest);
            sendQuestNotification(player, "Quest Accepted!", quest.getTitle());
            openQuestsGUI(player); // Refresh GUI
        } else {
            player.sendMessage(QuestColors.INCOMPLETE + "❌ You cannot accept this quest right now!");
            player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 0.8f, 0.8f);
        }
    }

    // ==================== UTILITY METHODS ====================

    public void addQuestToPlayer(Player player, String questId) {
        // Entry point for callers outside the menu. An unknown id and an ineligible quest both end
        // in the same chat message naming the id.
        Quest quest = getQuestById(questId);
        PlayerQuestData data = getPlayerData(player.getUniqueId());

        if (quest != null && data.canAcceptQuest(quest)) {
            data.addQuest(quest);
            sendQuestNotification(player, "Quest Added!", "New quest: " + quest.getTitle());
        } else {
            player.sendMessage(QuestColors.INCOMPLETE + "❌ Could not add quest: " + questId);
        }
    }

    /**
     * getItemMeta can be null for materials that take no meta, such as air; the item is then
     * returned with no name or lore. A null lore list leaves the lore unset.
     */
    private ItemStack createCustomItem(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            if (lore != null) meta.setLore(lore);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Adds level-1 DURABILITY with the level check bypassed, then hides enchantment lines, so only
     * the enchanted shimmer shows and the lore is unchanged.
     */
    private void addGlowEffect(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.addEnchant(Enchantment.DURABILITY, 1, true);
            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            item.setItemMeta(meta);
        }
    }
}
