// Stand-in for the Bukkit API: the enchantments that the plug-in names.
package org.bukkit.enchantments;

public final class Enchantment {
    public static final Enchantment DURABILITY = new Enchantment();

    private Enchantment() {
    }
}
