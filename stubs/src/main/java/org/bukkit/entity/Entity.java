// Stand-in for the Bukkit API: an entity with an id, a type, a location and a custom name.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;

/**
 * Keeps an entity's type, a numbered id, a UUID (random when none is given) and a location copied
 * once and never moved, and prints them with its name flags in toString.
 */
public class Entity {
    private static int nextId = 1;

    protected final Server server;
    private final int id = nextId++;
    private final EntityType type;
    private final Location location;
    private final UUID uniqueId;
    private String customName;
    private boolean customNameVisible;
    private boolean silent;

    public Entity(Server server, EntityType type, Location location, UUID uniqueId) {
        this.server = server;
        this.type = type;
        this.location = location.clone();
        this.uniqueId = uniqueId != null ? uniqueId : UUID.randomUUID();
    }

    public EntityType getType() { return type; }
    public UUID getUniqueId() { return uniqueId; }
    public World getWorld() { return location.getWorld(); }
    public Location getLocation() { return location.clone(); }
    public String getCustomName() { return customName; }
    public void setCustomName(String name) { customName = name; }
    public void setCustomNameVisible(boolean visible) { customNameVisible = visible; }
    public void setSilent(boolean silent) { this.silent = silent; }

    @Override
    public String toString() {
        return type + " #" + id + (customName != null ? " \"" + customName + "\"" + (customNameVisible ? "" : " (name hidden)") : "")
                + (silent ? " silent" : "");
    }
}
