// Stand-in for the Bukkit API: the entity types that the plug-in spawns and a few mobs to fight.
package org.bukkit.entity;

public enum EntityType {
    PLAYER, SKELETON, VILLAGER, ZOMBIE
}
