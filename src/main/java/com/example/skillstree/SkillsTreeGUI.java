/*
 * Builds and drives the chest-style menus of a skill tree: a main menu, one view per skill
 * category and a player statistics page, each a 54-slot inventory filled from the plugin's player
 * data and skill definitions. Each open method places its content items first, then addDecorations
 * fills the borders and every slot still empty, then the inventory is shown and an opening sound
 * plays. Clicks come back through handleClick, which maps the window title to a GUIType and then
 * acts on the clicked item's display name or on the skill ID written into its lore. Upgrades go
 * through the plugin's canUpgradeSkill and upgradeSkill, and a successful upgrade reopens the
 * category view so it shows the new state.
 */
package com.example.skillstree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Holds only the plugin reference, so no view state survives between clicks; every menu is rebuilt
 * from freshly fetched player data each time it opens.
 */
public class SkillsTreeGUI {

    /**
     * Source of player data, skill definitions, per-category counts and the reset, quest, upgrade
     * and statistics actions that the buttons trigger.
     */
    private final SkillsTreeAll plugin;

    // GUI types
    public enum GUIType {
        /**
         * A category view's title puts "Skills" before the category name, the reverse of these
         * titles, so routing for those views relies on the keyword fallback in getGUITypeFromTitle
         * rather than on these strings.
         */
        MAIN_MENU("Main Skills Tree"),
        COMBAT_SKILLS("Combat Skills"),
        HEALTH_SKILLS("Health Skills"),
        MINING_SKILLS("Mining Skills"),
        DEFENSE_SKILLS("Defense Skills"),
        MAGIC_SKILLS("Magic Skills"),
        AGILITY_SKILLS("Agility Skills"),
        PLAYER_STATS("Player Statistics"),
        ADMIN_PANEL("Admin Panel");

        /**
         * Plain text without colors; getTitle wraps it for display, while getGUITypeFromTitle
         * reads this field directly when matching.
         */
        private final String title;

        GUIType(String title) {
            this.title = title;
        }

        /**
         * The main menu and statistics inventories are created with this decorated form, so it is
         * what appears in their window titles and what handleClick later receives.
         */
        public String getTitle() {
            // Title matching uses only the plain title, so the gradient colors do not affect
            // routing.
            return GUIColors.GRADIENT_START + "\u2726 " + ChatColor.BOLD + title + ChatColor.RESET + GUIColors.GRADIENT_END + " \u2726";
        }
    }

    // Color constants
    public static class GUIColors {
        /**
         * Some roles share a color (PRIMARY and WARNING are both gold, SECONDARY and HIGHLIGHT
         * both yellow), so changing one constant recolors only the lines that name it, not the
         * others that look the same.
         */
        public static final ChatColor PRIMARY = ChatColor.GOLD;
        public static final ChatColor SECONDARY = ChatColor.YELLOW;
        public static final ChatColor SUCCESS = ChatColor.GREEN;
        public static final ChatColor ERROR = ChatColor.RED;
        public static final ChatColor INFO = ChatColor.AQUA;
        public static final ChatColor WARNING = ChatColor.GOLD;
        public static final ChatColor DISABLED = ChatColor.GRAY;
        public static final ChatColor PREMIUM = ChatColor.LIGHT_PURPLE;
        public static final ChatColor HIGHLIGHT = ChatColor.YELLOW;

        // Hex gradient colors
        public static final String GRADIENT_START = "\u00a7x\u00a7f\u00a7f\u00a7d\u00a77\u00a70\u00a70";
        /**
         * Within this class both gradient strings are used only by GUIType.getTitle.
         */
        public static final String GRADIENT_END = "\u00a7x\u00a7a\u00a70\u00a75\u00a72\u00a7c\u00a7c";
    }

    // Icon constants
    public static class GUIIcons {
        /**
         * BORDER_DECORATION is the pane used for every edge slot that addBorders fills, and
         * PREMIUM_DECORATION is used for the two beacons beside the main menu header.
         */
        public static final Material BACK_BUTTON = Material.SPECTRAL_ARROW;
        public static final Material INFO_BUTTON = Material.ENCHANTED_BOOK;
        public static final Material RESET_BUTTON = Material.TNT;
        public static final Material BORDER_DECORATION = Material.PURPLE_STAINED_GLASS_PANE;
        public static final Material PREMIUM_DECORATION = Material.BEACON;
    }

    public SkillsTreeGUI(SkillsTreeAll plugin) {
        this.plugin = plugin;
    }

    // ==================== Main menu ====================
    public void openMainMenu(Player player) {
        // Fifty-four slots make six rows of nine; the fixed slot numbers used by the setup methods
        // below assume this size.
        Inventory gui = Bukkit.createInventory(null, 54, GUIType.MAIN_MENU.getTitle());
        SkillsTreeAll.PlayerData data = plugin.getPlayerData(player.getUniqueId());

        // Content is placed before addDecorations because the decoration pass fills only slots
        // that are still empty; placing content afterwards would overwrite panes instead.
        setupPlayerInfoRow(gui, data, player);

        setupCategoryRow(gui, data);

        setupUtilityRow(gui, player);

        addDecorations(gui);

        player.openInventory(gui);
        playOpenSound(player);
    }

    /**
     * Fills the top row: head at slot 4, skill points at 2, overall progress at 6 and beacons at 1
     * and 7; addBorders later fills the remaining top-row slots 0, 3, 5 and 8.
     */
    private void setupPlayerInfoRow(Inventory gui, SkillsTreeAll.PlayerData data, Player player) {
        ItemStack playerHead = createPlayerHead(player);
        gui.setItem(4, playerHead);

        // Used Points sums every value in the skill level map, so a skill at level 3 adds 3, and
        // Total Points adds available points to total experience; the bar on this item compares
        // the number of entries in the level map with the number of defined skills.
        ItemStack skillPoints = createPremiumItem(Material.DIAMOND,
                GUIColors.PRIMARY + "\ud83d\udc8e Skill Points",
                Arrays.asList(
                        "",
                        GUIColors.SUCCESS + "\u2728 Available Points: " + GUIColors.HIGHLIGHT + data.getSkillPoints(),
                        GUIColors.INFO + "\ud83d\udcb0 Used Points: " + GUIColors.SECONDARY +
                                data.getSkillLevels().values().stream().mapToInt(Integer::intValue).sum(),
                        GUIColors.WARNING + "\ud83d\udd22 Total Points: " + GUIColors.SECONDARY +
                                (data.getSkillPoints() + data.getTotalExperience()),
                        "",
                        getProgressBar(data.getSkillLevels().size(), plugin.getAllSkills().size()),
                        "",
                        GUIColors.DISABLED + "Use points to upgrade skills"
                ), true);
        gui.setItem(2, skillPoints);

        int totalSkills = plugin.getAllSkills().size();
        // Counts entries in the level map, so each skill present there counts as unlocked whatever
        // its stored level.
        int unlockedSkills = data.getSkillLevels().size();
        // Completion Rate example: 6 of 24 skills gives 6 / 24 × 100 = 25.0%, which getPlayerTier
        // ranks Advanced.
        ItemStack progress = createPremiumItem(Material.EXPERIENCE_BOTTLE,
                GUIColors.INFO + "\ud83d\udcc8 Overall Progress",
                Arrays.asList(
                        "",
                        GUIColors.SUCCESS + "\ud83c\udfc6 Unlocked Skills: " + GUIColors.HIGHLIGHT + unlockedSkills + "/" + totalSkills,
                        GUIColors.INFO + "\ud83d\udcc8 Completion Rate: " + GUIColors.SECONDARY + String.format("%.1f%%", (double)unlockedSkills/totalSkills * 100),
                        "",
                        getProgressBar(unlockedSkills, totalSkills),
                        "",
                        GUIColors.PRIMARY + "\ud83c\udf96\ufe0f Overall Level: " + getPlayerTier(unlockedSkills, totalSkills),
                        "",
                        GUIColors.DISABLED + "Keep developing!"
                ), false);
        gui.setItem(6, progress);

        ItemStack leftDecor = createCustomItem(GUIIcons.PREMIUM_DECORATION,
                GUIColors.PREMIUM + "\u2726",
                Arrays.asList(GUIColors.DISABLED + "decoration"));
        ItemStack rightDecor = createCustomItem(GUIIcons.PREMIUM_DECORATION,
                GUIColors.PREMIUM + "\u2726",
                Arrays.asList(GUIColors.DISABLED + "decoration"));

        gui.setItem(1, leftDecor);
        gui.setItem(7, rightDecor);
    }

    // Overall player tier by share of unlocked skills
    private String getPlayerTier(int unlocked, int total) {
        double percentage = (double)unlocked / total * 100;
        if (percentage >= 90) return GUIColors.SUCCESS + "\ud83c\udf1f Legendary";
        if (percentage >= 75) return GUIColors.INFO + "\ud83d\udc8e Epic";
        if (percentage >= 50) return GUIColors.PRIMARY + "\ud83d\udd2e Rare";
        if (percentage >= 25) return GUIColors.SECONDARY + "\u26a1 Advanced";
        return GUIColors.DISABLED + "\ud83c\udf31 Beginner";
    }

    /**
     * Pairs SkillCategory constants with the slots in declaration order; only the first six
     * categories get a button, and with fewer categories the unused slots stay empty for the
     * decoration pass.
     */
    private void setupCategoryRow(Inventory gui, SkillsTreeAll.PlayerData data) {
        int[] categorySlots = {19, 21, 23, 25, 28, 34};
        SkillsTreeAll.SkillCategory[] categories = SkillsTreeAll.SkillCategory.values();

        for (int i = 0; i < categories.length && i < categorySlots.length; i++) {
            SkillsTreeAll.SkillCategory category = categories[i];
            int unlockedSkills = plugin.getUnlockedSkillsInCategory(data, category);
            int totalSkills = plugin.getTotalSkillsInCategory(category);
            int totalLevels = plugin.getTotalLevelsInCategory(data, category);
            boolean hasUpgrades = plugin.hasAvailableUpgradesInCategory(data, category);

            List<String> lore = new ArrayList<>();
            lore.add("");
            lore.add(GUIColors.INFO + "\ud83d\udcda Skills: " + GUIColors.SUCCESS + unlockedSkills + "/" + totalSkills);
            lore.add(GUIColors.INFO + "\ud83d\udcc8 Total Levels: " + GUIColors.SECONDARY + totalLevels);
            lore.add("");

            // A category with no skills gets ratio 0 instead of a division by zero. The ratio is
            // cut to whole tenths before drawing, so 3 of 7 skills (0.43) becomes 4 of 10 and the
            // bar reads 40.0% rather than 42.9%.
            double progressRatio = totalSkills > 0 ? (double)unlockedSkills / totalSkills : 0;
            lore.add(getProgressBar((int)(progressRatio * 10), 10));
            lore.add("");

            // Both the wording and the glow follow hasAvailableUpgradesInCategory; the click
            // handler ignores the lore and looks only at the display name.
            if (hasUpgrades) {
                lore.add(GUIColors.SUCCESS + "\u2728 Upgrades Available!");
                lore.add(GUIColors.SECONDARY + "Click to enter " + category.getName());
            } else {
                lore.add(GUIColors.WARNING + "\ud83d\udd12 No upgrades available currently");
                lore.add(GUIColors.DISABLED + "Click to explore " + category.getName());
            }

            // The display name ends with the category name followed by " Skills", which is the
            // text handleMainMenuClick searches for to open the matching category.
            ItemStack categoryItem = createCustomItem(category.getIcon(),
                    category.getColor() + "\ud83d\uddc2\ufe0f " + category.getName() + " Skills",
                    lore);

            // Glow on categories that have upgrades available
            if (hasUpgrades) {
                addGlowEffect(categoryItem);
            }

            gui.setItem(categorySlots[i], categoryItem);
        }
    }

    /**
     * Bottom-row buttons at slots 48, 49, 51 and 52. Clicks on them are recognised by display-name
     * text such as "Reset Skills" and "Quest System" in handleMainMenuClick, so renaming a button
     * changes what a click on it does.
     */
    private void setupUtilityRow(Inventory gui, Player player) {
        ItemStack resetButton = createPremiumItem(GUIIcons.RESET_BUTTON,
                GUIColors.ERROR + "\ud83d\udd04 Reset Skills",
                Arrays.asList(
                        "",
                        GUIColors.WARNING + "\u26a0\ufe0f Warning: This action cannot be undone!",
                        "",
                        GUIColors.INFO + "\ud83d\udccb What will happen:",
                        GUIColors.SECONDARY + "\u2022 All skills will be removed",
                        GUIColors.SECONDARY + "\u2022 All points will be refunded",
                        GUIColors.SECONDARY + "\u2022 Your stats will return to default",
                        "",
                        GUIColors.ERROR + "\u26a1 Double click to confirm",
                        "",
                        GUIColors.DISABLED + "Use with caution!"
                ), true);
        addGlowEffect(resetButton);
        gui.setItem(48, resetButton);

        ItemStack questsButton = createPremiumItem(Material.WRITABLE_BOOK,
                GUIColors.PRIMARY + "\ud83d\udccb Quest System",
                Arrays.asList(
                        "",
                        GUIColors.SECONDARY + "\ud83c\udf05 Daily renewable quests",
                        GUIColors.SECONDARY + "\ud83d\udcc5 Weekly challenges",
                        GUIColors.SECONDARY + "\u2b50 Special and limited quests",
                        "",
                        GUIColors.PRIMARY + "\ud83c\udf81 Amazing rewards:",
                        GUIColors.SUCCESS + "\u2022 \ud83d\udc8e Additional skill points",
                        GUIColors.SUCCESS + "\u2022 \u2b50 Double experience",
                        GUIColors.SUCCESS + "\u2022 \ud83c\udfc6 Distinguished achievements",
                        "",
                        GUIColors.HIGHLIGHT + "\u2728 Click to open quest system"
                ), true);
        gui.setItem(49, questsButton);

        ItemStack helpButton = createPremiumItem(GUIIcons.INFO_BUTTON,
                GUIColors.INFO + "\ud83d\udcd6 User Guide",
                Arrays.asList(
                        "",
                        GUIColors.PRIMARY + "\ud83c\udfaf How to use:",
                        GUIColors.SECONDARY + "1. Choose a skills category",
                        GUIColors.SECONDARY + "2. Click on skill to upgrade",
                        GUIColors.SECONDARY + "3. Check requirements and cost",
                        "",
                        GUIColors.PRIMARY + "\ud83d\udca1 Golden tips:",
                        GUIColors.SECONDARY + "\u2022 Start with basic skills",
                        GUIColors.SECONDARY + "\u2022 Plan your skills in advance",
                        GUIColors.SECONDARY + "\u2022 Don't forget balance between categories",
                        GUIColors.SECONDARY + "\u2022 Save points for advanced skills",
                        "",
                        GUIColors.SUCCESS + "\ud83c\udf96\ufe0f Click for more tips"
                ), false);
        gui.setItem(51, helpButton);

        // Admin panel, only for admins
        if (player.hasPermission("skillstree.admin")) {
            ItemStack adminPanel = createCustomItem(Material.COMMAND_BLOCK,
                    GUIColors.ERROR + "\u2699\ufe0f Admin Panel",
                    Arrays.asList(
                            "",
                            GUIColors.WARNING + "\ud83d\udd27 Admin Tools",
                            "",
                            GUIColors.SECONDARY + "\u2022 Give points to players",
                            GUIColors.SECONDARY + "\u2022 View server statistics",
                            GUIColors.SECONDARY + "\u2022 Manage skills",
                            "",
                            GUIColors.ERROR + "Click to enter"
                    ));
            gui.setItem(52, adminPanel);
        }
    }

    // ==================== Category view ====================
    public void openCategoryGUI(Player player, SkillsTreeAll.SkillCategory category) {
        // This title contains none of the GUIType titles, so handleClick routes clicks in this
        // view only if the stripped, lower-cased title contains one of the category keywords
        // checked in the fallback of getGUITypeFromTitle.
        String title = category.getColor() + "\ud83d\uddc2\ufe0f Skills " + category.getName();
        Inventory gui = Bukkit.createInventory(null, 54, title);
        SkillsTreeAll.PlayerData data = plugin.getPlayerData(player.getUniqueId());

        setupCategoryHeader(gui, category, data);

        setupSkillsGrid(gui, category, data);

        setupCategoryControls(gui);

        addDecorations(gui);

        player.openInventory(gui);
        playOpenSound(player);
    }

    /**
     * Places the category summary at slot 4 and the available points at slot 49; slot 49 sits in
     * the bottom row and is filled before the borders, so addBorders leaves it alone.
     */
    private void setupCategoryHeader(Inventory gui, SkillsTreeAll.SkillCategory category, SkillsTreeAll.PlayerData data) {
        int totalLevels = plugin.getTotalLevelsInCategory(data, category);
        int unlockedSkills = plugin.getUnlockedSkillsInCategory(data, category);
        int totalSkills = plugin.getTotalSkillsInCategory(category);

        ItemStack categoryInfo = createCustomItem(category.getIcon(),
                category.getColor() + "\ud83d\udcca Information " + category.getName(),
                Arrays.asList(
                        "",
                        GUIColors.INFO + "\ud83d\udcda Unlocked Skills: " + GUIColors.SUCCESS + unlockedSkills + "/" + totalSkills,
                        GUIColors.INFO + "\ud83d\udcc8 Total Levels: " + GUIColors.SECONDARY + totalLevels,
                        "",
                        getProgressBar(unlockedSkills, totalSkills),
                        "",
                        GUIColors.DISABLED + "Explore the skills below"
                ));
        gui.setItem(4, categoryInfo);

        ItemStack pointsDisplay = createCustomItem(Material.EMERALD,
                GUIColors.SUCCESS + "\ud83d\udc8e Your Available Points",
                Arrays.asList(
                        "",
                        GUIColors.PRIMARY + "Points: " + GUIColors.SUCCESS + data.getSkillPoints(),
                        "",
                        GUIColors.INFO + "Use points to upgrade skills!",
                        GUIColors.DISABLED + "Each skill has a different cost"
                ));
        gui.setItem(49, pointsDisplay);
    }

    /**
     * The 28 slots are columns 1 to 7 of rows 1 to 4, the area inside the border; skills past the
     * 28th in sorted order are not shown.
     */
    private void setupSkillsGrid(Inventory gui, SkillsTreeAll.SkillCategory category, SkillsTreeAll.PlayerData data) {
        int[] skillSlots = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34, 37, 38, 39, 40, 41, 42, 43};
        List<SkillsTreeAll.SkillInfo> categorySkills = plugin.getSkillsByCategory(category);

        // Sort by number of requirements, then by cost
        categorySkills.sort((a, b) -> {
            int aRequirements = a.getRequirements().size();
            int bRequirements = b.getRequirements().size();
            if (aRequirements != bRequirements) {
                return aRequirements - bRequirements;
            }
            return a.getCostPerLevel() - b.getCostPerLevel();
        });

        for (int i = 0; i < categorySkills.size() && i < skillSlots.length; i++) {
            SkillsTreeAll.SkillInfo skill = categorySkills.get(i);
            int currentLevel = data.getSkillLevel(skill.getId());
            boolean canUpgrade = plugin.canUpgradeSkill(data, skill);

            ItemStack skillItem = createSkillItem(skill, currentLevel, canUpgrade, data);
            gui.setItem(skillSlots[i], skillItem);

            // Draw connection lines to required skills
            if (!skill.getRequirements().isEmpty() && i > 0) {
                addConnectionLine(gui, skillSlots, i, skill, categorySkills);
            }
        }
    }

    /**
     * States are checked in priority order: maxed, upgradable, partly levelled, untouched. Only an
     * untouched skill the player cannot upgrade swaps its icon for a barrier; a level-0 skill that
     * passes canUpgradeSkill keeps its own icon and gets the glow.
     */
    private ItemStack createSkillItem(SkillsTreeAll.SkillInfo skill, int currentLevel, boolean canUpgrade, SkillsTreeAll.PlayerData data) {
        Material iconMaterial;
        ChatColor nameColor;

        // Name color and icon depend on the skill state
        if (currentLevel >= skill.getMaxLevel()) {
            nameColor = GUIColors.SUCCESS;
            iconMaterial = skill.getIcon();
        } else if (canUpgrade) {
            nameColor = ChatColor.GOLD;
            iconMaterial = skill.getIcon();
        } else if (currentLevel > 0) {
            nameColor = GUIColors.INFO;
            iconMaterial = skill.getIcon();
        } else {
            nameColor = GUIColors.DISABLED;
            iconMaterial = Material.BARRIER;
        }

        List<String> lore = new ArrayList<>();
        lore.add("");
        lore.add(GUIColors.PRIMARY + "\ud83d\udcdd Description:");
        lore.add(GUIColors.SECONDARY + skill.getDescription());
        lore.add("");
        lore.add(GUIColors.INFO + "\ud83d\udcca Level: " + ChatColor.WHITE + currentLevel + "/" + skill.getMaxLevel());

        if (currentLevel < skill.getMaxLevel()) {
            // Cost grows with the target level: at level 2 with a per-level cost of 3 the next
            // level costs (2 + 1) × 3 = 9 points, the same figure shown again in the upgradable
            // branch below.
            int nextLevelCost = (currentLevel + 1) * skill.getCostPerLevel();
            lore.add(GUIColors.WARNING + "\ud83d\udcb0 Upgrade Cost: " + GUIColors.ERROR + nextLevelCost + " points");
        }

        if (!skill.getRequirements().isEmpty()) {
            lore.add("");
            lore.add(GUIColors.ERROR + "\ud83d\udccb Requirements:");
            for (String requirement : skill.getRequirements()) {
                // Each requirement must read skillId:level; the second field is parsed as an
                // integer and compared with the player's current level in that skill to pick the
                // tick or cross and its color.
                String[] parts = requirement.split(":");
                String reqSkillName = plugin.getSkillName(parts[0]);
                int reqLevel = Integer.parseInt(parts[1]);
                int playerReqLevel = data.getSkillLevel(parts[0]);

                ChatColor reqColor = playerReqLevel >= reqLevel ? GUIColors.SUCCESS : GUIColors.ERROR;
                String checkMark = playerReqLevel >= reqLevel ? "\u2705" : "\u274c";

                lore.add(reqColor + checkMark + " " + reqSkillName + " (Level " + reqLevel + ")");
            }
        }

        lore.add("");

        if (currentLevel >= skill.getMaxLevel()) {
            lore.add(GUIColors.SUCCESS + "\ud83c\udfc6 " + ChatColor.BOLD + "MASTERED!");
            lore.add(GUIColors.SUCCESS + "\u2728 Maximum level reached");
            lore.add(GUIColors.SECONDARY + "\ud83c\udf8a No further upgrades needed");
        } else if (canUpgrade) {
            lore.add(GUIColors.SUCCESS + "\u26a1 " + ChatColor.BOLD + "READY TO UPGRADE!");
            lore.add(GUIColors.SUCCESS + "\ud83d\udcab Click to level up");

            int nextLevelCost = (currentLevel + 1) * skill.getCostPerLevel();
            lore.add(GUIColors.WARNING + "\ud83d\udcb0 Cost: " + nextLevelCost + " points");

            lore.add("");
            lore.add(GUIColors.INFO + "\ud83c\udfaf " + ChatColor.UNDERLINE + "Left-Click" + ChatColor.RESET + GUIColors.INFO + " to upgrade");
            lore.add(GUIColors.SECONDARY + "\ud83d\udd0d " + ChatColor.UNDERLINE + "Right-Click" + ChatColor.RESET + GUIColors.SECONDARY + " for details");

        } else if (currentLevel > 0) {
            lore.add(GUIColors.INFO + "\ud83d\udd04 " + ChatColor.BOLD + "PARTIALLY ACTIVATED");
            // A partly levelled skill that fails canUpgradeSkill is blamed on points when
            // hasEnoughPoints fails for the next level, and on unmet requirements otherwise.
            if (!plugin.hasEnoughPoints(data, skill, currentLevel + 1)) {
                int nextLevelCost = (currentLevel + 1) * skill.getCostPerLevel();
                lore.add(GUIColors.ERROR + "\ud83d\udc8e Need more points: " + nextLevelCost);
                lore.add(GUIColors.WARNING + "\u26a0\ufe0f Keep playing to earn points!");
            } else {
                lore.add(GUIColors.ERROR + "\ud83d\udd12 Requirements not met");
                lore.add(GUIColors.WARNING + "\ud83d\udccb Check prerequisites");
            }
        } else {
            lore.add(GUIColors.DISABLED + "\ud83d\udd12 " + ChatColor.BOLD + "LOCKED");
            lore.add(GUIColors.DISABLED + "\ud83d\udcdd Complete requirements first");
            lore.add(GUIColors.SECONDARY + "\ud83d\udca1 Check skill tree path");
        }

        // Skill id line, read back by getSkillIdFromItem
        lore.add("");
        // After color stripping this line starts with "ID: ", the prefix getSkillIdFromItem looks
        // for, so changing this text changes how clicks on skills in category views are resolved.
        lore.add(ChatColor.DARK_GRAY + "ID: " + skill.getId());

        ItemStack item = createCustomItem(iconMaterial, nameColor + skill.getName(), lore);

        // Glow only on upgradable skills
        if (canUpgrade) {
            addGlowEffect(item);
        }

        return item;
    }

    /**
     * Places a yellow pane right after a required skill that sits earlier in the grid. Because
     * skills fill the grid in order, skillSlots[i] + 1 is already taken unless the required skill
     * ends a row, where it is border column slot 17, 26 or 35. Example: required skill at index 6
     * (slot 16), current skill at index 8 (slot 20): slot 17 is below 20 and still empty, so the
     * connector goes there and addBorders later skips it.
     */
    private void addConnectionLine(Inventory gui, int[] skillSlots, int currentIndex, SkillsTreeAll.SkillInfo skill, List<SkillsTreeAll.SkillInfo> allSkills) {
        for (String requirement : skill.getRequirements()) {
            String reqSkillId = requirement.split(":")[0];

            // Find the required skill among earlier ones and place a connector after it
            for (int i = 0; i < allSkills.size() && i < currentIndex; i++) {
                if (allSkills.get(i).getId().equals(reqSkillId)) {
                    int connectionSlot = skillSlots[i] + 1; // Slot between the two skills
                    // The slot must lie before the current skill and still be empty, so a
                    // connector never overwrites a placed skill or an earlier connector.
                    if (connectionSlot < skillSlots[currentIndex] && gui.getItem(connectionSlot) == null) {
                        ItemStack connection = createCustomItem(Material.YELLOW_STAINED_GLASS_PANE,
                                GUIColors.WARNING + "\u2192",
                                Arrays.asList(GUIColors.DISABLED + "Connection line"));
                        gui.setItem(connectionSlot, connection);
                    }
                    // Only the first earlier skill with the required id is linked for each
                    // requirement.
                    break;
                }
            }
        }
    }

    /**
     * Back button at 45, quick upgrade at 50 and help at 53, alongside the points display at 49
     * from setupCategoryHeader. The quick upgrade name contains "Upgrade", so a click on it goes
     * through the upgrade-wording path of handleCategoryClick.
     */
    private void setupCategoryControls(Inventory gui) {
        ItemStack backButton = createPremiumItem(GUIIcons.BACK_BUTTON,
                GUIColors.WARNING + "\ud83d\udd19 " + ChatColor.BOLD + "Back to Main Menu",
                Arrays.asList(
                        "",
                        GUIColors.INFO + "\ud83c\udfe0 " + ChatColor.UNDERLINE + "Return to main menu",
                        GUIColors.SECONDARY + "\ud83c\udf1f Explore other skill categories",
                        GUIColors.SECONDARY + "\ud83d\udcca View your progress overview",
                        "",
                        GUIColors.SUCCESS + "\u26a1 " + ChatColor.BOLD + "Quick Actions:",
                        GUIColors.SUCCESS + "  \u2022 Left-Click: Return to main menu",
                        GUIColors.SUCCESS + "  \u2022 Right-Click: Close all windows",
                        "",
                        GUIColors.DISABLED + "\ud83d\udca1 Tip: Use ESC to close quickly"
                ), true);
        gui.setItem(45, backButton);

        ItemStack helpButton = createPremiumItem(GUIIcons.INFO_BUTTON,
                GUIColors.INFO + "\u2753 Advanced Help",
                Arrays.asList(
                        "",
                        GUIColors.PRIMARY + "\ud83d\udca1 Upgrade Tips:",
                        GUIColors.SECONDARY + "\u2022 Check requirements first",
                        GUIColors.SECONDARY + "\u2022 Start with basic skills",
                        GUIColors.SECONDARY + "\u2022 Save points for advanced skills",
                        "",
                        GUIColors.PRIMARY + "\ud83d\udd17 Skill Links:",
                        GUIColors.SECONDARY + "\u2022 Yellow lines: Connected skills",
                        GUIColors.SECONDARY + "\u2022 Green glow: Ready to upgrade",
                        GUIColors.SECONDARY + "\u2022 Red color: Requirements not met",
                        "",
                        GUIColors.WARNING + "\u26a0\ufe0f Upgrades cannot be undone",
                        "",
                        GUIColors.SUCCESS + "\ud83c\udfaf Click for more tips"
                ), false);
        gui.setItem(53, helpButton);

        ItemStack quickUpgradeButton = createPremiumItem(Material.EXPERIENCE_BOTTLE,
                GUIColors.SUCCESS + "\u26a1 " + ChatColor.BOLD + "Quick Upgrade",
                Arrays.asList(
                        "",
                        GUIColors.INFO + "\ud83d\ude80 " + ChatColor.UNDERLINE + "Automatic Skill Enhancement",
                        GUIColors.SECONDARY + "\u2728 Upgrade all available skills",
                        GUIColors.SECONDARY + "\ud83c\udfaf Smart point allocation",
                        "",
                        GUIColors.WARNING + "\ud83d\udcb0 " + ChatColor.BOLD + "Requirements:",
                        GUIColors.WARNING + "  \u2022 Sufficient skill points",
                        GUIColors.WARNING + "  \u2022 Meet all prerequisites",
                        "",
                        GUIColors.SUCCESS + "\u26a1 " + ChatColor.BOLD + "Click to auto-upgrade!",
                        "",
                        GUIColors.DISABLED + "\u26a0\ufe0f Review before confirming"
                ), true);
        gui.setItem(50, quickUpgradeButton);
    }

    // ==================== Player statistics ====================
    public void openPlayerStatsGUI(Player player) {
        Inventory gui = Bukkit.createInventory(null, 54, GUIType.PLAYER_STATS.getTitle());
        SkillsTreeAll.PlayerData data = plugin.getPlayerData(player.getUniqueId());

        // The same content-then-decorations order as the other views applies here: all four setup
        // calls must run before addDecorations.
        setupGeneralStats(gui, player, data);

        setupSkillStats(gui, data);

        setupProgressStats(gui, data);

        setupStatsControls(gui);

        addDecorations(gui);

        player.openInventory(gui);
        playOpenSound(player);
    }

    private void setupGeneralStats(Inventory gui, Player player, SkillsTreeAll.PlayerData data) {
        ItemStack playerHead = createPlayerHead(player);
        // Replaces the display name and lore that createPlayerHead set; the name still contains
        // the player's name.
        ItemMeta headMeta = playerHead.getItemMeta();
        headMeta.setDisplayName(GUIColors.PRIMARY + "\ud83d\udc64 " + player.getName());
        headMeta.setLore(Arrays.asList(
                "",
                GUIColors.INFO + "\ud83d\udcc5 Member since: " + GUIColors.SECONDARY + "..."
        ));
        playerHead.setItemMeta(headMeta);
        gui.setItem(4, playerHead);

        ItemStack skillPointsStats = createCustomItem(Material.DIAMOND,
                GUIColors.SUCCESS + "\ud83d\udc8e Skill Points",
                Arrays.asList(
                        "",
                        GUIColors.INFO + "Currently Available: " + GUIColors.SUCCESS + data.getSkillPoints(),
                        GUIColors.INFO + "Total Experience: " + GUIColors.SECONDARY + data.getTotalExperience(),
                        "",
                        GUIColors.DISABLED + "\ud83d\udca1 Every 100 experience = 1 skill point"
                ));
        gui.setItem(20, skillPointsStats);

        int combatLevel = plugin.getTotalLevelsInCategory(data, SkillsTreeAll.SkillCategory.COMBAT);
        // Attack Power shows 2% per combat level, so 7 levels read +14%; the figure is computed
        // only for this lore line.
        ItemStack combatStats = createCustomItem(Material.DIAMOND_SWORD,
                GUIColors.ERROR + "\u2694\ufe0f Combat Statistics",
                Arrays.asList(
                        "",
                        GUIColors.INFO + "Combat Levels: " + GUIColors.ERROR + combatLevel,
                        GUIColors.INFO + "Attack Power: +" + (combatLevel * 2) + "%",
                        "",
                        data.getSkillLevel("critical_hit") > 0 ? GUIColors.SUCCESS + "\u2705 Critical Hits Mastered" : GUIColors.DISABLED + "\u274c Critical hits not mastered yet"
                ));
        gui.setItem(22, combatStats);

        int healthLevel = plugin.getTotalLevelsInCategory(data, SkillsTreeAll.SkillCategory.HEALTH);
        ItemStack healthStats = createCustomItem(Material.GOLDEN_APPLE,
                GUIColors.SUCCESS + "\u2764\ufe0f Health Statistics",
                Arrays.asList(
                        "",
                        GUIColors.INFO + "Health Levels: " + GUIColors.SUCCESS + healthLevel,
                        GUIColors.INFO + "Extra Hearts: +" + data.getSkillLevel("extra_hearts"),
                        "",
                        data.getSkillLevel("health_regen") > 0 ? GUIColors.SUCCESS + "\u2705 Automatic Health Regeneration" : GUIColors.DISABLED + "\u274c No automatic regeneration"
                ));
        gui.setItem(24, healthStats);
    }

    /**
     * One summary per category in slots 28 to 33, row 3 columns 1 to 6, paired in declaration
     * order like the main menu row.
     */
    private void setupSkillStats(Inventory gui, SkillsTreeAll.PlayerData data) {
        SkillsTreeAll.SkillCategory[] categories = SkillsTreeAll.SkillCategory.values();
        int[] slots = {28, 29, 30, 31, 32, 33};

        for (int i = 0; i < categories.length && i < slots.length; i++) {
            SkillsTreeAll.SkillCategory category = categories[i];
            int totalLevels = plugin.getTotalLevelsInCategory(data, category);
            int unlockedSkills = plugin.getUnlockedSkillsInCategory(data, category);
            int totalSkills = plugin.getTotalSkillsInCategory(category);

            ItemStack categoryStats = createCustomItem(category.getIcon(),
                    category.getColor() + category.getName(),
                    Arrays.asList(
                            "",
                            GUIColors.INFO + "\ud83d\udcca Levels: " + GUIColors.SECONDARY + totalLevels,
                            GUIColors.INFO + "\ud83d\udd13 Unlocked: " + GUIColors.SUCCESS + unlockedSkills + "/" + totalSkills,
                            "",
                            getProgressBar(unlockedSkills, totalSkills),
                            "",
                            totalLevels > 0 ? GUIColors.SUCCESS + "\u2705 Active" : GUIColors.DISABLED + "\u274c Not activated"
                    ));
            gui.setItem(slots[i], categoryStats);
        }
    }

    /**
     * Unlike the main menu, which counts unlocked skills, this measures summed levels against
     * getMaxPossibleLevels: 15 of 60 levels gives 25.0% and a bar with 2 of 10 cells filled.
     */
    private void setupProgressStats(Inventory gui, SkillsTreeAll.PlayerData data) {
        int totalLevels = data.getSkillLevels().values().stream().mapToInt(Integer::intValue).sum();
        int maxPossibleLevels = plugin.getMaxPossibleLevels();

        ItemStack progressOverall = createCustomItem(Material.EXPERIENCE_BOTTLE,
                GUIColors.PRIMARY + "\ud83d\udcc8 Overall Progress",
                Arrays.asList(
                        "",
                        GUIColors.INFO + "Total Levels: " + GUIColors.SUCCESS + totalLevels + "/" + maxPossibleLevels,
                        "",
                        getProgressBar(totalLevels, maxPossibleLevels),
                        "",
                        GUIColors.SECONDARY + "Completion Rate: " + String.format("%.1f", (double)totalLevels/maxPossibleLevels * 100) + "%"
                ));
        gui.setItem(40, progressOverall);
    }

    /**
     * Slots 45 and 53 sit in the bottom row and are filled before the borders; handleStatsClick
     * recognises them by "Back" and "Export" in their names.
     */
    private void setupStatsControls(Inventory gui) {
        ItemStack backButton = createCustomItem(GUIIcons.BACK_BUTTON,
                GUIColors.WARNING + "\ud83d\udd19 " + ChatColor.BOLD + "Back to Main Menu",
                Arrays.asList(
                        "",
                        GUIColors.INFO + "\ud83c\udfe0 Return to skills tree",
                        GUIColors.SECONDARY + "\ud83d\udd04 Continue skill development",
                        "",
                        GUIColors.SUCCESS + "\u26a1 Quick Navigation:",
                        GUIColors.SUCCESS + "  \u2022 View your skill progress",
                        GUIColors.SUCCESS + "  \u2022 Plan next upgrades",
                        "",
                        GUIColors.DISABLED + "\ud83d\udca1 Stats saved automatically"
                ));
        gui.setItem(45, backButton);

        ItemStack exportButton = createCustomItem(Material.WRITABLE_BOOK,
                GUIColors.INFO + "\ud83d\udce4 Export Statistics",
                Arrays.asList(
                        "",
                        GUIColors.SECONDARY + "Generate detailed statistics report",
                        "",
                        GUIColors.DISABLED + "Click to get the report"
                ));
        gui.setItem(53, exportButton);
    }

    // ==================== Helpers ====================
    private ItemStack createCustomItem(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            meta.setLore(lore != null ? lore : new ArrayList<>());

            // Hide all tooltip extras
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            meta.addItemFlags(ItemFlag.HIDE_DESTROYS);
            meta.addItemFlags(ItemFlag.HIDE_PLACED_ON);
            meta.addItemFlags(ItemFlag.HIDE_POTION_EFFECTS);
            meta.addItemFlags(ItemFlag.HIDE_UNBREAKABLE);
            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);

            // Unbreakable is set but hidden by HIDE_UNBREAKABLE above, so it adds no tooltip line.
            meta.setUnbreakable(true);

            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Adds the glint on request; the name and lore handling is exactly that of createCustomItem.
     */
    private ItemStack createPremiumItem(Material material, String name, List<String> lore, boolean glow) {
        ItemStack item = createCustomItem(material, name, lore);
        if (glow) {
            addGlowEffect(item);
        }
        return item;
    }

    /**
     * Coordinates are cast to int, which truncates toward zero, so an x of -3.7 shows as -3 and
     * 12.9 as 12.
     */
    private ItemStack createPlayerHead(Player player) {
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) head.getItemMeta();
        if (meta != null) {
            meta.setOwningPlayer(player);
            meta.setDisplayName(GUIColors.PREMIUM + "\ud83d\udc64 " + player.getName());

            List<String> lore = Arrays.asList(
                    "",
                    GUIColors.INFO + "\ud83c\udfae Player: " + GUIColors.SECONDARY + player.getName(),
                    GUIColors.INFO + "\ud83c\udf0d World: " + GUIColors.SECONDARY + player.getWorld().getName(),
                    GUIColors.INFO + "\ud83d\udccd Location: " + GUIColors.SECONDARY +
                            (int)player.getLocation().getX() + ", " +
                            (int)player.getLocation().getY() + ", " +
                            (int)player.getLocation().getZ(),
                    "",
                    GUIColors.DISABLED + "Player head"
            );

            meta.setLore(lore);
            head.setItemMeta(meta);
        }
        return head;
    }

    /**
     * The enchantment is added first and the meta is read afterwards, so the meta written back
     * still holds it; reading the meta before the enchantment and setting it after would drop the
     * glint. HIDE_ENCHANTS keeps the durability line out of the tooltip, so only the shine shows.
     */
    private void addGlowEffect(ItemStack item) {
        // Hidden enchantment for the glint
        item.addUnsafeEnchantment(Enchantment.DURABILITY, 1);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            item.setItemMeta(meta);
        }
    }

    /**
     * Must run after all content is placed. Borders go first so edge slots get border panes rather
     * than pattern panes, and then every slot still null gets a pattern pane with no lore.
     */
    private void addDecorations(Inventory gui) {
        addBorders(gui);

        // Fill remaining empty slots with decoration panes
        for (int i = 0; i < gui.getSize(); i++) {
            if (gui.getItem(i) == null) {
                Material decorMaterial = getAdvancedDecoration(i, gui.getSize());
                String decorName = getDecorationName(decorMaterial);

                ItemStack decorItem = createCustomItem(decorMaterial,decorName, new ArrayList<>());
                gui.setItem(i, decorItem);
            }
        }
    }

    /**
     * Rows are derived from the size, 6 for 54 slots: slots 0 to 8 and 45 to 53 get glowing panes,
     * and columns 0 and 8 of the middle rows get plain panes. Occupied slots are skipped, so
     * buttons and connectors already placed there remain.
     */
    private void addBorders(Inventory gui) {
        int size = gui.getSize();
        int rows = size / 9;

        for (int i = 0; i < size; i++) {
            int row = i / 9;
            int col = i % 9;

            // Top and bottom rows
            if (row == 0 || row == rows - 1) {
                if (gui.getItem(i) == null) {
                    ItemStack border = createCustomItem(GUIIcons.BORDER_DECORATION,
                            GUIColors.PREMIUM + "\u2726",
                            Arrays.asList(GUIColors.DISABLED + "Decoration"));
                    addGlowEffect(border);
                    gui.setItem(i, border);
                }
            }
            // Side columns
            else if (col == 0 || col == 8) {
                if (gui.getItem(i) == null) {
                    ItemStack border = createCustomItem(GUIIcons.BORDER_DECORATION,
                            GUIColors.PREMIUM + "\u2551",
                            Arrays.asList(GUIColors.DISABLED + "Border"));
                    gui.setItem(i, border);
                }
            }
        }
    }

    /**
     * Picks a pane from the sum of row and column. Interior slots, rows 1 to 4 and columns 1 to 7,
     * give sums 2 to 11: even sums are black, 3 and 9 gray, 5 light gray, and 7 and 11 fall
     * through to black. Example: row 2, column 3 gives 5, which is odd and not divisible by 3, so
     * it is light gray.
     */
    private Material getAdvancedDecoration(int slot, int guiSize) {
        int row = slot / 9;
        int col = slot % 9;

        // Pattern based on slot position
        if ((row + col) % 2 == 0) {
            return Material.BLACK_STAINED_GLASS_PANE;
        } else if ((row + col) % 3 == 0) {
            return Material.GRAY_STAINED_GLASS_PANE;
        } else if ((row + col) % 5 == 0) {
            return Material.LIGHT_GRAY_STAINED_GLASS_PANE;
        } else {
            return Material.BLACK_STAINED_GLASS_PANE;
        }
    }

    /**
     * Gives each pane a small symbol as its name; the blank default is reached only by materials
     * other than the three that getAdvancedDecoration returns.
     */
    private String getDecorationName(Material material) {
        switch (material) {
            case BLACK_STAINED_GLASS_PANE: return GUIColors.DISABLED + "\u25c6";
            case GRAY_STAINED_GLASS_PANE: return GUIColors.DISABLED + "\u25c7";
            case LIGHT_GRAY_STAINED_GLASS_PANE: return GUIColors.DISABLED + "\u25c8";
            default: return " ";
        }
    }

    // Progress bar with ten cells and a percentage
    private String getProgressBar(int current, int max) {
        if (max == 0) {
            return GUIColors.DISABLED + "[" + "\u2591".repeat(10) + "] 0%";
        }

        // Integer division floors the filled cells and min caps overflow: 3 of 7 fills 30 / 7 = 4
        // cells at 42.9%, while 12 of 10 fills 10 cells and the label reads 120.0%.
        int progress = Math.min(10, (current * 10) / max);
        double percentage = (double) current / max * 100;

        StringBuilder bar = new StringBuilder();

        // Color and fill character depend on the percentage
        ChatColor progressColor;
        String progressChar;

        // Color and fill glyph share the same bands, so 42.9% falls in the 40 band and uses the
        // info color with the half-block glyph for both the filled cells and the label.
        if (percentage >= 80) {
            progressColor = GUIColors.SUCCESS;
            progressChar = "\u2588";
        } else if (percentage >= 60) {
            progressColor = GUIColors.WARNING;
            progressChar = "\u258a";
        } else if (percentage >= 40) {
            progressColor = GUIColors.INFO;
            progressChar = "\u258c";
        } else if (percentage >= 20) {
            progressColor = GUIColors.SECONDARY;
            progressChar = "\u258e";
        } else {
            progressColor = GUIColors.ERROR;
            progressChar = "\u258f";
        }

        bar.append(progressColor + "\u258c");

        for (int i = 0; i < 10; i++) {
            if (i < progress) {
                bar.append(progressColor + progressChar);
            } else {
                bar.append(GUIColors.DISABLED + "\u2591");
            }
        }

        bar.append(progressColor + "\u2590 ");
        // Only an exact 100% gets the star label; 99.96% still uses the normal format and prints
        // 100.0%.
        if (percentage == 100.0) {
            bar.append(GUIColors.SUCCESS + "\u2726 100% \u2726");
        } else {
            bar.append(progressColor + String.format("%.1f%%", percentage));
        }

        return bar.toString();
    }

    // ==================== Sounds ====================
    private void playOpenSound(Player player) {
        // Three layered sounds at the player's location, each with its own volume and pitch; every
        // open method plays this after showing the inventory.
        player.playSound(player.getLocation(), Sound.BLOCK_CHEST_OPEN, 1.0f, 1.2f);

        player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.5f, 1.5f);
        player.playSound(player.getLocation(), Sound.BLOCK_ENCHANTMENT_TABLE_USE, 0.3f, 2.0f);
    }

    public void playUpgradeSound(Player player) {
        player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.3f);
        player.playSound(player.getLocation(), Sound.BLOCK_ANVIL_USE, 0.5f, 1.8f);
        player.playSound(player.getLocation(), Sound.ENTITY_FIREWORK_ROCKET_BLAST, 0.4f, 1.5f);

        // The sounds have already played; any exception while spawning particles is swallowed, so
        // attemptSkillUpgrade still goes on to reopen the category view.
        try {
            player.spawnParticle(Particle.ENCHANTMENT_TABLE, player.getLocation().add(0, 2, 0), 20, 1, 1, 1, 0.5);
            player.spawnParticle(Particle.VILLAGER_HAPPY, player.getLocation().add(0, 1.5, 0), 15, 0.8, 0.8, 0.8, 0.2);
        } catch (Exception e) {
            // Ignore particle failures
        }
    }

    public void playClickSound(Player player) {
        player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 0.7f, 1.2f);
        player.playSound(player.getLocation(), Sound.BLOCK_STONE_BUTTON_CLICK_ON, 0.3f, 1.5f);
    }

    public void playNavigationSound(Player player) {
        player.playSound(player.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 0.4f, 1.8f);
        player.playSound(player.getLocation(), Sound.BLOCK_PORTAL_AMBIENT, 0.2f, 2.0f);
    }

    public void playErrorSound(Player player) {
        // Played by attemptSkillUpgrade when canUpgradeSkill or upgradeSkill refuses the upgrade.
        player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 0.8f, 0.8f);
        player.playSound(player.getLocation(), Sound.BLOCK_GLASS_BREAK, 0.3f, 0.5f);
    }

    public void playPremiumSound(Player player) {
        player.playSound(player.getLocation(), Sound.BLOCK_BEACON_ACTIVATE, 0.6f, 1.5f);
        player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.8f, 2.0f);
        player.playSound(player.getLocation(), Sound.BLOCK_ENCHANTMENT_TABLE_USE, 0.4f, 1.8f);

        try {
            player.spawnParticle(Particle.END_ROD,
                    player.getLocation().add(0, 1.5, 0),
                    12, 0.5, 0.5, 0.5, 0.1);
        } catch (Exception e) {
            // Ignore particle failures
        }
    }

    public void playSuccessSound(Player player) {
        player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.2f);
        player.playSound(player.getLocation(), Sound.ENTITY_FIREWORK_ROCKET_LAUNCH, 0.7f, 1.5f);

        try {
            player.spawnParticle(Particle.VILLAGER_HAPPY,
                    player.getLocation().add(0, 1, 0),
                    10, 0.5, 0.5, 0.5, 0.1);
        } catch (Exception e) {
            // Ignore particle failures
        }
    }

    // ==================== Event handling ====================
    public static GUIType getGUITypeFromTitle(String title) {
        // Compare without colors and formatting
        String cleanTitle = ChatColor.stripColor(title).toLowerCase();

        // Types are tried in declaration order, and the first whose plain, lower-cased title is a
        // substring of the clicked window's title wins; the main menu and statistics titles are
        // matched here.
        for (GUIType type : GUIType.values()) {
            String cleanTypeTitle = ChatColor.stripColor(type.title).toLowerCase();
            if (cleanTitle.contains(cleanTypeTitle)) {
                return type;
            }
        }

        // Fallback for category titles
        if (cleanTitle.contains("skills combat") || cleanTitle.contains("combat")) {
            // Any title containing a category keyword anywhere maps to that category, checked in
            // this order, so a title containing both "combat" and "magic" maps to combat.
            return GUIType.COMBAT_SKILLS;
        }
        if (cleanTitle.contains("skills health") || cleanTitle.contains("health")) {
            return GUIType.HEALTH_SKILLS;
        }
        if (cleanTitle.contains("skills mining") || cleanTitle.contains("mining")) {
            return GUIType.MINING_SKILLS;
        }
        if (cleanTitle.contains("skills defense") || cleanTitle.contains("defense")) {
            return GUIType.DEFENSE_SKILLS;
        }
        if (cleanTitle.contains("skills magic") || cleanTitle.contains("magic")) {
            return GUIType.MAGIC_SKILLS;
        }
        if (cleanTitle.contains("skills agility") || cleanTitle.contains("agility")) {
            return GUIType.AGILITY_SKILLS;
        }

        // Null means the title belongs to none of these menus, and handleClick then returns false.
        return null;
    }

    /**
     * Returns false for an empty or air slot, for an unrecognised title and for the admin panel
     * type; otherwise the result comes from the view-specific handler.
     */
    public boolean handleClick(Player player, String guiTitle, ItemStack clickedItem, int slot) {
        if (clickedItem == null || clickedItem.getType() == Material.AIR) return false;

        String itemName = clickedItem.getItemMeta().getDisplayName();
        GUIType guiType = getGUITypeFromTitle(guiTitle);

        if (guiType == null) return false;

        // ADMIN_PANEL is recognised by getGUITypeFromTitle but has no case here, so it reaches the
        // default and returns false.
        switch (guiType) {
            case MAIN_MENU:
                return handleMainMenuClick(player, itemName, clickedItem);
            case COMBAT_SKILLS:
            case HEALTH_SKILLS:
            case MINING_SKILLS:
            case DEFENSE_SKILLS:
            case MAGIC_SKILLS:
            case AGILITY_SKILLS:
                return handleCategoryClick(player, itemName, clickedItem);
            case PLAYER_STATS:
                return handleStatsClick(player, itemName);
            default:
                return false;
        }
    }

    /**
     * Checks display-name substrings from top to bottom, so the first match wins: category buttons
     * match through their "<name> Skills" suffix and the player head through the player's name.
     * Any other item, including decorations, does nothing but still returns true.
     */
    private boolean handleMainMenuClick(Player player, String itemName, ItemStack clickedItem) {
        if (itemName.contains("Combat Skills")) {
            openCategoryGUI(player, SkillsTreeAll.SkillCategory.COMBAT);
        } else if (itemName.contains("Health Skills")) {
            openCategoryGUI(player, SkillsTreeAll.SkillCategory.HEALTH);
        } else if (itemName.contains("Mining Skills")) {
            openCategoryGUI(player, SkillsTreeAll.SkillCategory.MINING);
        } else if (itemName.contains("Defense Skills")) {
            openCategoryGUI(player, SkillsTreeAll.SkillCategory.DEFENSE);
        } else if (itemName.contains("Magic Skills")) {
            openCategoryGUI(player, SkillsTreeAll.SkillCategory.MAGIC);
        } else if (itemName.contains("Agility Skills")) {
            openCategoryGUI(player, SkillsTreeAll.SkillCategory.AGILITY);
        } else if (itemName.contains("Reset Skills")) {
            // The menu is closed before resetSkills or openQuestsGUI runs, so those actions start
            // with no skill menu open.
            player.closeInventory();
            plugin.resetSkills(player);
        } else if (itemName.contains("Quest System")) {
            player.closeInventory();
            plugin.openQuestsGUI(player);
        } else if (itemName.contains(player.getName()) || itemName.contains("Your Information")) {
            openPlayerStatsGUI(player);
        } else {
            return true; // Click is handled anyway
        }

        return true;
    }

    /**
     * Tries in order the Back button, the ID line in the lore, names with upgrade wording, then a
     * name match against all skills. Unmatched clicks return true; false comes only from
     * attemptSkillUpgrade, when the identifier resolves to no skill or the upgrade is refused.
     */
    private boolean handleCategoryClick(Player player, String itemName, ItemStack clickedItem) {
        if (itemName.contains("Back")) {
            openMainMenu(player);
            return true;
        }

        // First try the skill id stored in the lore
        String skillId = getSkillIdFromItem(clickedItem);
        // Skill items built by createSkillItem always carry an ID line, so they are resolved here;
        // the name-based paths below serve items without one.
        if (skillId != null) {
            return attemptSkillUpgrade(player, skillId);
        }

        String cleanItemName = ChatColor.stripColor(itemName).trim();

        // Names that carry upgrade wording
        if (cleanItemName.contains("Upgrade") || cleanItemName.contains("Click to upgrade")) {
            // Only a case-insensitive exact match on the cleaned skill name triggers an upgrade
            // here; if none matches, control falls through to the looser substring search below.
            String skillName = extractSkillNameFromItem(cleanItemName);
            if (skillName != null) {
                for (SkillsTreeAll.SkillInfo skill : plugin.getAllSkills()) {
                    String cleanSkillName = ChatColor.stripColor(skill.getName()).trim();
                    if (cleanSkillName.equalsIgnoreCase(skillName)) {
                        return attemptSkillUpgrade(player, skill.getId());
                    }
                }
            }
        }

        // Match by name in either direction
        for (SkillsTreeAll.SkillInfo skill : plugin.getAllSkills()) {
            String cleanSkillName = ChatColor.stripColor(skill.getName()).trim();

            if (cleanItemName.contains(cleanSkillName) || cleanSkillName.contains(cleanItemName)) {
                return attemptSkillUpgrade(player, skill.getId());
            }
        }

        return true;
    }

    /**
     * Scans lore lines from top to bottom and returns the first hit, either the text after an "ID:
     * " prefix or a bare line that names a known skill id; null when the item has no meta, no lore
     * or no such line.
     */
    private String getSkillIdFromItem(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return null;

        ItemMeta meta = item.getItemMeta();
        if (meta == null || meta.getLore() == null) return null;

        for (String line : meta.getLore()) {
            String cleanLine = ChatColor.stripColor(line).trim();
            if (cleanLine.startsWith("ID: ")) {
                return cleanLine.substring(4).trim();
            }
            // A bare line that looks like a known skill id
            if (cleanLine.matches("[a-z_]+") && cleanLine.length() > 2) {
                if (plugin.getSkillById(cleanLine) != null) {
                    return cleanLine;
                }
            }
        }

        return null;
    }

    /**
     * Example: "Upgrade Iron Skin (Lv.5)" loses "Upgrade " and then everything from "(Lv." on,
     * giving "Iron Skin". Each replace removes every occurrence, not just a prefix, and an empty
     * result becomes null.
     */
    private String extractSkillNameFromItem(String cleanItemName) {
        // Strip upgrade keywords to get the skill name
        String skillName = cleanItemName
                .replace("Upgrade ", "")
                .replace("Click to upgrade ", "")
                .replace("Click to upgrade", "")
                .replace(" - Level", "")
                .replace("Cost:", "")
                .trim();

        // Drop a level suffix such as "Skill Name (Lv.5)"
        if (skillName.contains("(Lv.")) {
            skillName = skillName.substring(0, skillName.indexOf("(Lv.")).trim();
        }

        return skillName.isEmpty() ? null : skillName;
    }

    /**
     * Accepts either a skill id or a display name: getSkillById is tried first, then a
     * case-insensitive match on each skill's color-stripped name. Returns false when neither finds
     * a skill.
     */
    private boolean attemptSkillUpgrade(Player player, String skillIdentifier) {
        // Look up by id first, then by name
        SkillsTreeAll.SkillInfo skill = plugin.getSkillById(skillIdentifier);

        if (skill == null) {
            for (SkillsTreeAll.SkillInfo candidate : plugin.getAllSkills()) {
                String cleanSkillName = ChatColor.stripColor(candidate.getName()).trim();
                if (cleanSkillName.equalsIgnoreCase(skillIdentifier)) {
                    skill = candidate;
                    break;
                }
            }
        }

        if (skill == null) {
            return false;
        }

        SkillsTreeAll.PlayerData data = plugin.getPlayerData(player.getUniqueId());
        // canUpgradeSkill is checked before upgradeSkill is called; either refusal plays the error
        // sound and returns false, while success plays the upgrade effects and reopens the skill's
        // category with fresh data.
        if (plugin.canUpgradeSkill(data, skill)) {
            boolean success = plugin.upgradeSkill(player, skill.getId());
            if (success) {
                playUpgradeSound(player);
                // Reopen to refresh the view
                openCategoryGUI(player, skill.getCategory());
            } else {
                playErrorSound(player);
            }
            return success;
        } else {
            playErrorSound(player);
            return false;
        }
    }

    /**
     * Always returns true; only names containing "Back" or "Export" trigger anything, and every
     * other item in the statistics view is ignored.
     */
    private boolean handleStatsClick(Player player, String itemName) {
        if (itemName.contains("Back")) {
            openMainMenu(player);
        } else if (itemName.contains("Export")) {
            plugin.sendDetailedStats(player);
        }
        return true;
    }
}
