/*
 * Drives the plug-in end to end through Harness: each test builds a new server in its own
 * temporary directory, types console lines such as join, click, tick, hit, break or fish, and
 * checks the printed text, the open window's slots and the stored player data. Nothing carries
 * over between tests, so each starts from a new player holding 10 skill points. Many tests set
 * skill levels or points straight on PlayerData and then type ticks so the periodic tasks act on
 * them, which makes the tick counts typed part of what is checked.
 */
package com.example.skillstree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One test for each job in shared/JOBS.md, in its order, run the way a player or an admin runs it. */
class JobsTest {
    /**
     * The main menu's title with colour codes stripped; tests compare window() against it to
     * confirm that a click or command went back to the menu.
     */
    private static final String MAIN_MENU = "✦ Main Skills Tree ✦";

    /**
     * JUnit gives each test a fresh empty directory, so plugins/SkillsTree, its config and saved
     * data never leak from one test into the next.
     */
    @TempDir
    Path dir;

    @Test
    void enableRegistersEverythingAndDisableSaves() throws Exception {
        Harness h = new Harness(dir);
        // Calling type() with no lines just returns everything printed so far, which here is the
        // output of enabling the plug-in.
        assertTrue(h.type().contains("[SkillsTree] [Skills Tree] Plugin enabled successfully!"));
        assertTrue(Files.exists(dir.resolve("plugins/SkillsTree/config.yml")));
        // assertSame checks that the plug-in object itself, not some separate handler, executes
        // both command names.
        assertSame(h.plugin, h.plugin.getCommand("skillstree").getExecutor());
        assertSame(h.plugin, h.plugin.getCommand("skills").getExecutor());
        // The welcome messages are delayed, so 60 ticks are typed before reading them;
        // joiningWelcomesAndHandsOutQuests pins the exact delays.
        String joined = h.type("join Alex", "tick 60");
        assertTrue(joined.contains("Welcome to the Advanced Skills Tree System!"));
        assertTrue(joined.contains("Welcome to Skills Tree!"));
        // Stopping disables the plug-in, which saves the one player who joined and reports that
        // count.
        String stopped = h.type("stop");
        assertTrue(stopped.contains("Saved data for 1 players"));
        assertTrue(stopped.contains("Plugin disabled!"));
    }

    @Test
    void mainMenuShowsPointsCategoriesAndButtons() throws Exception {
        Harness h = new Harness(dir);
        h.type("join Alex", "Alex /skillstree");
        assertEquals(MAIN_MENU, h.window("Alex"));
        // Slots 2, 4 and 6 are the header items: available points, the player's name and unlocked
        // skills out of 18.
        assertTrue(h.slot("Alex", 4).contains("Player: Alex"));
        assertTrue(h.slot("Alex", 2).contains("Available Points: 10"));
        assertTrue(h.slot("Alex", 6).contains("Unlocked Skills: 0/18"));
        // The six category buttons sit in these slots in the order of SkillCategory.values(), so
        // reordering the enum or the layout breaks this loop.
        int[] slots = {19, 21, 23, 25, 28, 34};
        for (int i = 0; i < slots.length; i++) {
            assertTrue(h.slot("Alex", slots[i]).contains(SkillsTreeAll.SkillCategory.values()[i].getName() + " Skills"));
        }
        assertTrue(h.slot("Alex", 48).contains("Reset Skills"));
        assertTrue(h.slot("Alex", 49).contains("Quest System"));
        assertTrue(h.slot("Alex", 51).contains("User Guide"));
        // slot() returns null for an empty slot, which would make contains throw, so slot 52 must
        // hold some item for a non-op too, just not the Admin Panel button.
        assertFalse(h.slot("Alex", 52).contains("Admin Panel"));

        // After op, /skills with an unknown argument still opens the main menu, now showing the
        // admin button.
        h.type("op Alex", "Alex /skills anything");
        assertEquals(MAIN_MENU, h.window("Alex"));
        assertTrue(h.slot("Alex", 52).contains("Admin Panel"));
    }

    @Test
    void categoryWindowListsItsSkillsAndGoesBack() throws Exception {
        Harness h = new Harness(dir);
        h.type("join Alex", "Alex /skillstree", "click Alex 19");
        // Slot 19 is the first category, which the title shows is Combat.
        assertTrue(h.window("Alex").endsWith("Skills Combat"));
        String boost = h.slot("Alex", 10);
        // Damage Boost is at level 0 of 15 and its next level costs 5, which a new player's 10
        // points cover, hence the ready line.
        assertTrue(boost.startsWith("Damage Boost") && boost.contains("Level: 0/15") && boost.contains("Upgrade Cost: 5 points"));
        assertTrue(boost.contains("READY TO UPGRADE!"));
        String crit = h.slot("Alex", 11);
        // Critical Hit lists its prerequisite, Damage Boost at level 5, as unmet and shows as
        // locked.
        assertTrue(crit.startsWith("Critical Hit") && crit.contains("❌ Damage Boost (Level 5)") && crit.contains("LOCKED"));
        assertTrue(h.slot("Alex", 12).startsWith("Berserker Mode"));

        // Slot 45 is the category window's back button.
        h.type("click Alex 45");
        assertEquals(MAIN_MENU, h.window("Alex"));
    }

    @Test
    void clickingASkillUpgradesItForLevelTimesCost() throws Exception {
        Harness h = new Harness(dir);
        h.type("join Alex", "Alex /skillstree", "click Alex 19");
        // Level and points are set after the window is open, so the click acts on the stored data,
        // not on what the window showed.
        h.data("Alex").setSkillLevel("damage_boost", 2);
        h.data("Alex").setSkillPoints(100);
        // The cost is the new level times the base cost: going from 2 to 3 costs 3 × 5 = 15
        // points.
        String out = h.type("click Alex 10");
        assertTrue(out.contains("Upgraded Damage Boost to level 3!"));
        assertTrue(out.contains("Consumed 15 skill points"));
        // After the upgrade the Combat window is opened again, its title starting with the folder
        // emoji seen here in escaped form.
        assertTrue(out.contains("window: \ud83d\uddc2\ufe0f Skills Combat"));
        assertEquals(3, h.data("Alex").getSkillLevel("damage_boost"));
        // 100 less 15, plus the 5 points of the tutorial quest that the first upgrade completes
        assertEquals(90, h.data("Alex").getSkillPoints());
    }

    @Test
    void resetRefundsEveryLevelAndRestoresTheBody() throws Exception {
        Harness h = new Harness(dir);
        h.type("join Alex");
        h.data("Alex").setSkillLevel("extra_hearts", 3);
        h.data("Alex").setSkillLevel("speed_boost", 2);
        h.data("Alex").setSkillLevel("jump_boost", 1);
        // One second of ticks lets the effect task apply the levels: extra_hearts 3 raises max
        // health from 20 to 26.
        h.type("tick 20");
        Player alex = h.player("Alex");
        assertEquals(26.0, alex.getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue());

        // Slot 48 of the main menu is Reset Skills.
        String out = h.type("Alex /skillstree", "click Alex 48");
        // extra_hearts 10 + 20 + 30, speed_boost 6 + 12, jump_boost 9
        assertTrue(out.contains("Refunded 87 skill points"));
        // The starting 10 points plus the 87 refunded.
        assertEquals(97, h.data("Alex").getSkillPoints());
        assertTrue(h.data("Alex").getSkillLevels().isEmpty());
        // Reset restores max health to 20, walk speed to 0.2 and removes potion effects at once,
        // without waiting for a tick.
        assertEquals(20.0, alex.getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue());
        assertEquals(0.2f, alex.getWalkSpeed());
        assertTrue(alex.getActivePotionEffects().isEmpty());
    }

    @Test
    void statisticsWindowExportsTheReport() throws Exception {
        Harness h = new Harness(dir);
        // The stats argument opens the statistics window directly.
        h.type("join Alex", "Alex /skillstree stats");
        assertEquals("✦ Player Statistics ✦", h.window("Alex"));
        // In the statistics window slot 53 prints the report to chat and slot 45 goes back; in the
        // main menu slot 4, the player item, opens the statistics again.
        String report = h.type("click Alex 53");
        assertTrue(report.contains("Detailed Skills Tree Report") && report.contains("Skill Points: 10"));
        h.type("click Alex 45");
        assertEquals(MAIN_MENU, h.window("Alex"));
        h.type("click Alex 4");
        assertEquals("✦ Player Statistics ✦", h.window("Alex"));
    }

    @Test
    void skillEffectsApplyEverySecond() throws Exception {
        Harness h = new Harness(dir);
        h.type("join Alex");
        SkillsTreeAll.PlayerData data = h.data("Alex");
        data.setSkillLevel("extra_hearts", 2);
        data.setSkillLevel("health_regen", 1);
        data.setSkillLevel("speed_boost", 5);
        data.setSkillLevel("jump_boost", 2);
        data.setSkillLevel("damage_resistance", 3);
        // Hurting Alex gives regeneration something to heal; after 19 ticks the once-a-second task
        // has not yet run, as the missing jump effect shows.
        h.type("hurt Alex 5", "tick 19");
        assertEquals(-1, h.effect("Alex", PotionEffectType.JUMP));
        h.type("tick 1");
        // At tick 20 every level shows at once: extra_hearts 2 gives 24 health, speed_boost 5
        // raises walk speed from 0.2 to 0.3, jump_boost 2 gives amplifier 1 and damage_resistance
        // 3 gives amplifier 0.
        assertEquals(24.0, h.player("Alex").getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue());
        assertEquals(0, h.effect("Alex", PotionEffectType.REGENERATION));
        assertEquals(0.3f, h.player("Alex").getWalkSpeed(), 1e-6);
        assertEquals(1, h.effect("Alex", PotionEffectType.JUMP));
        assertEquals(0, h.effect("Alex", PotionEffectType.DAMAGE_RESISTANCE));
    }

    @Test
    void combatSkillsRaiseDamageAndImmortalitySavesOnce() throws Exception {
        Harness h = new Harness(dir);
        h.type("join Alex");
        h.data("Alex").setSkillLevel("damage_boost", 10);
        h.data("Alex").setSkillLevel("critical_hit", 10);
        // hit makes Alex strike a zombie for 10; with both combat skills at 10 the test expects a
        // critical and 18 damage dealt.
        String hit = h.type("hit Alex zombie 10");
        assertTrue(hit.contains("Critical Hit!"));
        assertTrue(hit.contains("took 18.0 damage from Alex"));

        h.data("Alex").setSkillLevel("immortality", 1);
        // A 25-point blow would kill Alex at 20 health; immortality cancels it, leaves 2 health
        // and adds resistance with amplifier 4.
        String saved = h.type("hurt Alex 25");
        assertTrue(saved.contains("Temporary Immortality activated!") && saved.contains("was cancelled"));
        assertEquals(2.0, h.player("Alex").getHealth(), 1e-9);
        assertEquals(4, h.effect("Alex", PotionEffectType.DAMAGE_RESISTANCE));
        // The same blow a second time goes through and leaves 0 health, so the save fires once.
        assertTrue(h.type("hurt Alex 25").contains("health 0.0"));
    }

    @Test
    void miningGivesExperienceAndLuckDropsMore() throws Exception {
        Harness h = new Harness(dir);
        h.type("join Alex");
        h.data("Alex").setSkillLevel("mining_luck", 7);
        // mining_luck 7 is expected to give the extra drop on this break, so COAL_ORE is dropped
        // twice.
        String out = h.type("break Alex coal_ore");
        assertTrue(out.contains("Lucky! You got additional resources!"));
        // split with limit -1 keeps trailing empty pieces, so the piece count is always one more
        // than the matches: two drops give three pieces.
        assertEquals(2, out.split("dropped COAL_ORE", -1).length - 1);
        assertEquals(2, h.data("Alex").getTotalExperience());
        // Dirt gives no experience and no lucky drop, so the total stays at the 2 from coal ore.
        assertFalse(h.type("break Alex dirt").contains("Lucky"));
        assertEquals(2, h.data("Alex").getTotalExperience());
    }

    @Test
    void passiveExperienceTurnsIntoPointsKeepingTheRest() throws Exception {
        Harness h = new Harness(dir);
        h.type("join Alex");
        h.data("Alex").addExperience(245);
        // The conversion runs only when tick 1200 is reached, so nothing is printed one tick
        // earlier.
        assertFalse(h.type("tick 1199").contains("new skill points"));
        assertTrue(h.type("tick 1").contains("You gained 2 new skill points!"));
        assertEquals(12, h.data("Alex").getSkillPoints());
        // 245 experience became 2 points, 10 to 12, and 50 experience is kept.
        assertEquals(50, h.data("Alex").getTotalExperience());
    }

    @Test
    void joiningWelcomesAndHandsOutQuests() throws Exception {
        Harness h = new Harness(dir);
        // The welcome chat comes 40 ticks after joining and the title 20 ticks after that.
        assertFalse(h.type("join Alex", "tick 39").contains("Welcome"));
        assertTrue(h.type("tick 1").contains("Welcome to the Advanced Skills Tree System!"));
        assertTrue(h.type("tick 20").contains("title: ✨ Welcome to Skills Tree!"));
        // A new player gets the dailies and weeklies beside the tutorial quest.
        assertEquals(Set.of("tutorial_first_skill", "daily_mining_1", "daily_combat_1", "daily_fishing_1", "weekly_mining_1",
                "weekly_combat_1"), h.quests("Alex").getActiveQuests().keySet());

        // Opening Combat and upgrading Damage Boost completes the tutorial; joining again must not
        // hand it out a second time while the other five stay.
        h.type("Alex /skillstree", "click Alex 19", "click Alex 10", "join Alex");
        assertEquals(Set.of("daily_mining_1", "daily_combat_1", "daily_fishing_1", "weekly_mining_1", "weekly_combat_1"),
                h.quests("Alex").getActiveQuests().keySet());
    }

    @Test
    void questsWindowAcceptsRefreshesGuidesAndCloses() throws Exception {
        Harness h = new Harness(dir);
        // Slot 49 of the main menu opens the quest window, where active quests fill slots 10 to 16
        // and offered ones start at 28.
        h.type("join Alex", "Alex /skillstree", "click Alex 49");
        assertEquals("✨ Quest System ✨", h.window("Alex"));
        String active = "";
        for (int slot = 10; slot <= 16; slot++) active += h.slot("Alex", slot);
        assertTrue(active.contains("First Steps") && active.contains("Progress: 0/1"));
        assertTrue(h.slot("Alex", 28).contains("Skill Master") && h.slot("Alex", 28).contains("Click to accept"));
        // Accepting from slot 28 shows a title and adds the quest to the active ones.
        assertTrue(h.type("click Alex 28").contains("title: ✨ Quest Accepted! | Skill Master"));
        assertTrue(h.quests("Alex").hasQuest("special_skills_1"));
        // In the quest window 49 reopens it, 53 plays the guide's page-turn sound, clicking an
        // active quest at 10 is refused and 45 closes it.
        assertTrue(h.type("click Alex 49").contains("window: ✨ Quest System ✨"));
        assertTrue(h.type("click Alex 53").contains("(sound ITEM_BOOK_PAGE_TURN)"));
        assertTrue(h.type("click Alex 10").contains("You cannot accept this quest right now!"));
        assertTrue(h.type("click Alex 45").contains("window closed"));
        // The quests argument opens the window without passing through the main menu.
        assertTrue(h.type("Alex /skillstree quests").contains("window: ✨ Quest System ✨"));
    }

    @Test
    void questProgressPaysRewards() throws Exception {
        Harness h = new Harness(dir);
        h.type("join Alex");
        // Ten catches finish daily_fishing_1, which pays out at once: points go from 10 to 12.
        String fished = h.type("fish Alex", "fish Alex", "fish Alex", "fish Alex", "fish Alex",
                "fish Alex", "fish Alex", "fish Alex", "fish Alex", "fish Alex");
        assertTrue(fished.contains("QUEST COMPLETED!"));
        assertEquals(12, h.data("Alex").getSkillPoints());
        assertTrue(h.quests("Alex").getCompletedQuests().contains("daily_fishing_1"));
        // The claimed daily is not offered again before the next daily reset.
        h.type("Alex /skillstree quests");
        for (int available = 28; available <= 34; available++) assertFalse(h.slot("Alex", available).contains("Fisher's Luck"));
        // One zombie kill counts one toward the daily combat quest.
        h.type("kill Alex zombie");
        assertEquals(1, h.quests("Alex").getActiveQuests().get("daily_combat_1").getCurrentProgress());

        // A weekly quest waits, complete, for its click, however often it is advanced again, and pays once.
        h.quests("Alex").getActiveQuests().get("weekly_mining_1").addProgress(499);
        // The two stone breaks finish and overrun the weekly; it reports completion but, unlike
        // the daily, pays nothing yet, so points stay 12.
        String mined = h.type("break Alex stone", "break Alex stone", "Alex /skillstree quests");
        assertTrue(mined.contains("Quest Complete!") && !mined.contains("QUEST COMPLETED!"));
        assertEquals(12, h.data("Alex").getSkillPoints());
        // The active slots follow the order of the active quests, so the loop searches for Master
        // Miner instead of fixing its slot.
        int slot = 10;
        while (!h.slot("Alex", slot).contains("Master Miner")) slot++;
        assertTrue(h.slot("Alex", slot).contains("COMPLETED - Click to claim!"));
        // The claim click is followed by completeQuest on the same id; points still rise once, 12
        // plus 15 to 27, with 100 experience given to the player.
        h.type("click Alex " + slot);
        h.quests("Alex").completeQuest("weekly_mining_1");
        assertEquals(27, h.data("Alex").getSkillPoints());
        assertEquals(100, h.player("Alex").getTotalExperience());
        assertFalse(h.quests("Alex").hasQuest("weekly_mining_1"));
        // Two completions: the fishing daily and this weekly.
        assertEquals(2, h.quests("Alex").getTotalQuestsCompleted());
    }

    @Test
    void dailyQuestsResetAfterADay() throws Exception {
        Harness h = new Harness(dir);
        // Breaking stone puts progress on daily_mining_1 that the reset has to clear.
        h.type("join Alex", "break Alex stone");
        // Moving the last reset back one day and one second makes the next check due.
        h.quests("Alex").setLastDailyReset(System.currentTimeMillis() - 86_400_000L - 1000);
        // A daily claimed before the reset comes back with it.
        h.quests("Alex").getActiveQuests().get("daily_fishing_1").addProgress(9);
        h.type("fish Alex");
        // The reset check runs on the 1200-tick task, not at the moment the quest completes.
        assertTrue(h.type("tick 1200").contains("Daily quests have been reset!"));
        assertEquals(0, h.quests("Alex").getActiveQuests().get("daily_mining_1").getCurrentProgress());
        assertTrue(h.quests("Alex").hasQuest("daily_combat_1") && h.quests("Alex").hasQuest("daily_fishing_1"));
    }

    @Test
    void adminCommandsGivePointsAddQuestsReloadAndSpawnTheTrainer() throws Exception {
        Harness h = new Harness(dir);
        h.type("join Alex", "join Bob", "op Alex");
        // givepoints adds to Bob's starting 10, giving 35, and tells Bob in chat.
        assertTrue(h.type("Alex /skillstree givepoints Bob 25").contains("[Bob] 🎁 You received 25 skill points from admin!"));
        assertEquals(35, h.data("Bob").getSkillPoints());
        assertTrue(h.type("Alex /skillstree addquest special_skills_1").contains("Quest Added!"));
        assertTrue(h.quests("Alex").hasQuest("special_skills_1"));

        // The config is overwritten with only a mining experience value of 7, which must apply
        // after reload.
        Files.writeString(dir.resolve("plugins/SkillsTree/config.yml"), "experience:\n  sources:\n    mining: 7\n");
        assertTrue(h.type("Alex /skillstree reload").contains("Configuration reloaded successfully!"));
        h.type("break Alex stone");
        assertEquals(7, h.data("Alex").getTotalExperience());

        h.type("Alex /skillstree spawnnpc");
        // The villager is the world's first entity because nothing else was spawned in this test.
        Entity spawned = h.player("Alex").getWorld().getEntities().get(0);
        Villager npc = (Villager) spawned;
        assertTrue(npc.getCustomName().contains("Skills Master"));
        assertEquals(Villager.Profession.CLERIC, npc.getProfession());
        assertFalse(npc.hasAI());
    }

    @Test
    void trainerOpensTheMainMenu() throws Exception {
        Harness h = new Harness(dir);
        h.type("join Alex", "join Bob", "op Alex", "Alex /skillstree spawnnpc");
        // Bob, who is not op, interacts with the trainer Alex spawned and gets a message and the
        // main menu.
        assertTrue(h.type("interact Bob").contains("[Bob] [Skills Master] "));
        assertEquals(MAIN_MENU, h.window("Bob"));
    }

    @Test
    void consoleIsToldTheCommandIsForPlayers() throws Exception {
        Harness h = new Harness(dir);
        // A line with no player name in front is typed as the console.
        assertTrue(h.type("/skillstree reload").contains("[console] This command is for players only!"));
    }

    @Test
    void autosaveRunsEveryFiveMinutes() throws Exception {
        Harness h = new Harness(dir);
        // Autosave falls due at 6000 ticks, five minutes at 20 ticks a second, and not one tick
        // before.
        assertFalse(h.type("join Alex", "tick 5999").contains("Saved data"));
        assertTrue(h.type("tick 1").contains("[SkillsTree] Saved data for 1 players"));
    }

    @Test
    void clicksInThePluginWindowsMoveNothing() throws Exception {
        Harness h = new Harness(dir);
        h.type("join Alex");
        // Each pair is the line that opens a window and a slot to click there; order matters,
        // since clicking 19 needs the main menu left open by the first line.
        String[][] windows = {{"Alex /skillstree", "0"}, {"click Alex 19", "13"}, {"Alex /skillstree stats", "20"},
            {"Alex /skillstree quests", "20"}};
        for (String[] window : windows) {
            h.type(window[0]);
            int slot = Integer.parseInt(window[1]);
            String before = h.slot("Alex", slot);
            // A click must not print any damage and must leave the slot's item as it was.
            assertFalse(h.type("click Alex " + slot).contains("took"));
            assertEquals(before, h.slot("Alex", slot));
        }
    }
}
