// Stand-in for the Bukkit API: a world that spawns entities and drops items, telling the console what happens.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Villager;
import org.bukkit.inventory.ItemStack;

public class World {
    private final String name;
    private final Server server;
    private final List<Entity> entities = new ArrayList<>();

    public World(String name, Server server) {
        this.name = name;
        this.server = server;
    }

    public String getName() { return name; }
    public List<Entity> getEntities() { return entities; }

    public Entity spawnEntity(Location location, EntityType type) {
        Entity entity = type == EntityType.VILLAGER ? new Villager(server, location) : new LivingEntity(server, type, location, null);
        entities.add(entity);
        server.print(name, "spawned " + entity + " at " + location);
        return entity;
    }

    /**
     * Only prints the drop and adds no item entity, unlike Bukkit, which spawns one and returns
     * it.
     */
    public void dropItemNaturally(Location location, ItemStack item) {
        server.print(name, "dropped " + item.getType() + " at " + location);
    }
}
