// Stand-in for the Bukkit API: the particles that the plug-in names.
package org.bukkit;

public enum Particle {
    ENCHANTMENT_TABLE, END_ROD, VILLAGER_HAPPY
}
