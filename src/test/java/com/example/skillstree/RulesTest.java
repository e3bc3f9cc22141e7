/*
 * Checks the rules behind the jobs one at a time: upgrade prerequisites and costs, effect
 * thresholds, the berserker health limit, window-title routing, quest acceptance, progress
 * clamping, quest resets and expiry, and command refusals. Most tests build a Harness, change
 * PlayerData or quest data directly, then type a command or ticks to trigger the rule; two use the
 * plug-in's types without any server.
 */
package com.example.skillstree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules, branches and error paths that the jobs rest on. */
class RulesTest {
    @TempDir
    Path dir;

    @Test
    void upgradeNeedsRoomPointsAndEveryPrerequisite() throws Exception {
        Harness h = new Harness(dir);
        h.type("join Alex", "Alex /skillstree", "click Alex 19");
        SkillsTreeAll.PlayerData data = h.data("Alex");
        // Berserker Mode needs damage_boost 10 and critical_hit 3; each check leaves out one of
        // them to show it alone blocks the upgrade.
        SkillsTreeAll.SkillInfo berserker = h.plugin.getSkillById("berserker_mode");
        data.setSkillPoints(1000);
        data.setSkillLevel("critical_hit", 3);
        assertFalse(h.plugin.canUpgradeSkill(data, berserker), "damage_boost 10 missing");
        data.setSkillLevel("damage_boost", 10);
        data.setSkillLevel("critical_hit", 2);
        assertFalse(h.plugin.canUpgradeSkill(data, berserker), "critical_hit 3 missing");
        data.setSkillLevel("critical_hit", 3);
        assertTrue(h.plugin.canUpgradeSkill(data, berserker));
        data.setSkillLevel("berserker_mode", 5);
        // Level 5 is berserker's maximum, so no points or prerequisites help.
        assertFalse(h.plugin.canUpgradeSkill(data, berserker), "maximum level");

        // Short of the 15 points that level 1 costs: the click is refused and nothing is spent.
        data.setSkillLevel("berserker_mode", 0);
        data.setSkillPoints(14);
        // Slot 12 of the Combat window is Berserker Mode; the refusal plays a villager-no sound
        // and leaves points and level unchanged.
        String out = h.type("click Alex 12");
        assertTrue(out.contains("(sound ENTITY_VILLAGER_NO)"));
        assertFalse(out.contains("Upgraded"));
        assertEquals(14, data.getSkillPoints());
        assertEquals(0, data.getSkillLevel("berserker_mode"));
    }

    @Test
    void effectsFollowTheirThresholds() throws Exception {
        Harness h = new Harness(dir);
        h.type("join Alex");
        h.data("Alex").setSkillLevel("health_regen", 3);
        h.data("Alex").setSkillLevel("damage_resistance", 2);
        // Alex is at full health after joining, so no regeneration, and damage_resistance 2 is
        // below where resistance starts.
        h.type("tick 20");
        assertEquals(-1, h.effect("Alex", PotionEffectType.REGENERATION), "no regeneration at full health");
        assertEquals(-1, h.effect("Alex", PotionEffectType.DAMAGE_RESISTANCE), "resistance starts at level 3");
        h.data("Alex").setSkillLevel("damage_resistance", 15);
        h.type("tick 20");
        // Level 15 gives amplifier 3, the highest the skill gives.
        assertEquals(3, h.effect("Alex", PotionEffectType.DAMAGE_RESISTANCE), "capped at level 4");
    }

    @Test
    void berserkerOnlyBelowThirtyPercentHealth() throws Exception {
        Harness h = new Harness(dir);
        h.type("join Alex");
        h.data("Alex").setSkillLevel("berserker_mode", 5);
        // At full 20 health the 10-damage hit stays 10; at 5 health, 25 percent, it doubles to 20
        // and adds strength with amplifier 4.
        assertTrue(h.type("hit Alex zombie 10").contains("took 10.0 damage"));
        h.player("Alex").setHealth(5);
        assertTrue(h.type("hit Alex zombie 10").contains("took 20.0 damage"));
        assertEquals(4, h.effect("Alex", PotionEffectType.INCREASE_DAMAGE));
    }

    @Test
    void windowTitlesRouteToTheirGuiType() {
        assertEquals(SkillsTreeGUI.GUIType.MAIN_MENU, SkillsTreeGUI.getGUITypeFromTitle(SkillsTreeGUI.GUIType.MAIN_MENU.getTitle()));
        assertEquals(SkillsTreeGUI.GUIType.PLAYER_STATS, SkillsTreeGUI.getGUITypeFromTitle(SkillsTreeGUI.GUIType.PLAYER_STATS.getTitle()));
        for (SkillsTreeAll.SkillCategory category : SkillsTreeAll.SkillCategory.values()) {
            String title = category.getColor() + "\ud83d\uddc2\ufe0f Skills " + category.getName();
            // Each category's title, its colour, the folder emoji, "Skills " and the name, must
            // map to the GUIType named after the category plus _SKILLS, so renaming either breaks
            // routing.
            assertEquals(category.name() + "_SKILLS", SkillsTreeGUI.getGUITypeFromTitle(title).name());
        }
        // A title that matches no GUIType, such as the quest window's, gives null.
        assertNull(SkillsTreeGUI.getGUITypeFromTitle("Quest System"));
    }

    @Test
    void questAcceptanceNeedsNoActiveCopyAndItsPrerequisites() throws Exception {
        Harness h = new Harness(dir);
        h.type("join Alex");
        CompleteQuestSystem.PlayerQuestData quests = h.quests("Alex");
        CompleteQuestSystem.Quest tutorial = new CompleteQuestSystem.Quest("tutorial_first_skill", "First Steps", "",
                CompleteQuestSystem.QuestType.TUTORIAL, CompleteQuestSystem.QuestObjective.USE_SKILLS, 1, List.of(), 1);
        // The tutorial id is already active for a new player, so a quest with that id is refused.
        assertFalse(quests.canAcceptQuest(tutorial), "active copy");
        // The last constructor argument names a quest that must be completed first.
        CompleteQuestSystem.Quest next = new CompleteQuestSystem.Quest("next", "Next", "",
                CompleteQuestSystem.QuestType.SPECIAL, CompleteQuestSystem.QuestObjective.MINE_BLOCKS, 1, List.of(), 1,
                "tutorial_first_skill");
        assertFalse(quests.canAcceptQuest(next), "prerequisite not completed");
        // Upgrading Damage Boost completes the tutorial and so satisfies the prerequisite.
        h.type("Alex /skillstree", "click Alex 19", "click Alex 10");
        assertTrue(quests.canAcceptQuest(next));
    }

    @Test
    void progressIsClampedAndCompletesOnce() {
        CompleteQuestSystem.QuestProgress progress = new CompleteQuestSystem.QuestProgress("q", 50);
        progress.addProgress(49);
        assertFalse(progress.isCompleted());
        // Goal 50: 49 then 5 is clamped to 50 and completes; a later add leaves the end time
        // unchanged.
        progress.addProgress(5);
        assertEquals(50, progress.getCurrentProgress());
        assertTrue(progress.isCompleted());
        long end = progress.getEndTime();
        progress.addProgress(1);
        assertEquals(end, progress.getEndTime());
    }

    @Test
    void weeklyResetKeepsFinishedQuestsAndExpiryDropsOldOnes() throws Exception {
        Harness h = new Harness(dir);
        h.type("join Alex", "op Alex", "Alex /skillstree addquest special_skills_1");
        CompleteQuestSystem.PlayerQuestData quests = h.quests("Alex");
        quests.getActiveQuests().get("weekly_combat_1").addProgress(100);
        h.type("break Alex stone");
        // QuestProgress has no setter for its start, so reflection backdates two quests by 31
        // days.
        Field start = CompleteQuestSystem.QuestProgress.class.getDeclaredField("startTime");
        start.setAccessible(true);
        long monthAgo = System.currentTimeMillis() - 31L * 86_400_000L;
        start.setLong(quests.getActiveQuests().get("special_skills_1"), monthAgo);
        start.setLong(quests.getActiveQuests().get("tutorial_first_skill"), monthAgo);
        // Moving the last weekly reset eight days back makes the next check due.
        quests.setLastWeeklyReset(System.currentTimeMillis() - 8L * 86_400_000L);

        // After the check the unfinished weekly restarts at 0, the finished one stays complete,
        // and of the two backdated quests the special one expires while the tutorial is kept.
        assertTrue(h.type("tick 1200").contains("Weekly quests have been reset!"));
        assertEquals(0, quests.getActiveQuests().get("weekly_mining_1").getCurrentProgress());
        assertTrue(quests.getActiveQuests().get("weekly_combat_1").isCompleted());
        assertFalse(quests.hasQuest("special_skills_1"));
        assertTrue(quests.hasQuest("tutorial_first_skill"));
    }

    @Test
    void adminCommandsRefuseOthersAndBadInput() throws Exception {
        Harness h = new Harness(dir);
        h.type("join Alex", "join Bob");
        // Bob is not op: reload and spawnnpc are refused, nothing is spawned, and givepoints
        // prints nothing and gives nothing.
        assertTrue(h.type("Bob /skillstree reload").contains("You don't have permission for this command!"));
        assertTrue(h.type("Bob /skillstree spawnnpc").contains("You don't have permission for this command!"));
        assertTrue(h.player("Bob").getWorld().getEntities().isEmpty());
        assertEquals("", h.type("Bob /skillstree givepoints Bob 50"));
        assertEquals(10, h.data("Bob").getSkillPoints());
        // For a non-op, addquest answers only with its usage line.
        assertTrue(h.type("Bob /skillstree addquest special_skills_1").contains("Usage: /skillstree addquest <quest_id>"));
        assertFalse(h.quests("Bob").hasQuest("special_skills_1"));

        h.type("op Alex");
        // Once op, a bad number, an unknown player and an unknown quest id each get their own
        // message, and Bob keeps his 10 points.
        assertTrue(h.type("Alex /skillstree givepoints Bob ten").contains("Invalid number!"));
        assertTrue(h.type("Alex /skillstree givepoints Carol 5").contains("Player not found!"));
        assertTrue(h.type("Alex /skillstree addquest no_such_quest").contains("Could not add quest: no_such_quest"));
        assertEquals(10, h.data("Bob").getSkillPoints());
    }
}
