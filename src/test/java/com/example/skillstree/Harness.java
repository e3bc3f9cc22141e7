package com.example.skillstree;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

import standin.StandInServer;

/** The stand-in server with the plug-in loaded from target/classes through its plugin.yml, driven by typed commands. */
class Harness {
    private final ByteArrayOutputStream console = new ByteArrayOutputStream();
    private int seen;
    final StandInServer server;
    final SkillsTreeAll plugin;

    Harness(Path directory) throws Exception {
        server = new StandInServer(new File("target/classes"), directory.toFile(), new PrintStream(console, true, StandardCharsets.UTF_8));
        plugin = (SkillsTreeAll) server.getPlugin();
    }

    /** Types each line and returns what the console printed since the last call. */
    String type(String... lines) {
        for (String line : lines) server.type(line);
        String all = console.toString(StandardCharsets.UTF_8);
        String printed = all.substring(seen);
        seen = all.length();
        return printed;
    }

    Player player(String name) {
        return server.getServer().getPlayer(name);
    }

    SkillsTreeAll.PlayerData data(String name) {
        return plugin.getPlayerData(player(name).getUniqueId());
    }

    CompleteQuestSystem.PlayerQuestData quests(String name) {
        return plugin.getQuestSystem().getPlayerData(player(name).getUniqueId());
    }

    /** The open window's title, or of one slot the item's name and lore, colour codes stripped. */
    String window(String name) {
        return ChatColor.stripColor(player(name).getOpenInventory().getTitle());
    }

    String slot(String name, int slot) {
        ItemStack item = player(name).getOpenInventory().getTopInventory().getItem(slot);
        if (item == null) return null;
        return ChatColor.stripColor(item.getItemMeta().getDisplayName() + "\n" + String.join("\n", item.getItemMeta().getLore()));
    }

    /** The amplifier of the player's effect of that type, or -1 when there is none. */
    int effect(String name, PotionEffectType type) {
        return player(name).getActivePotionEffects().stream().filter(e -> e.getType() == type)
                .mapToInt(PotionEffect::getAmplifier).findFirst().orElse(-1);
    }
}
