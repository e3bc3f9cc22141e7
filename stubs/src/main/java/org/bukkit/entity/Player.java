// Stand-in for the Bukkit API: a player, whose chat lines, titles, sounds and windows reach the console.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/**
 * hasPermission returns op for any node, so non-ops lack even default-true permissions, unlike
 * Bukkit.
 */
public class Player extends HumanEntity implements CommandSender {
    private final String name;
    private boolean op;
    private float walkSpeed = 0.2f;
    private int totalExperience;

    public Player(Server server, String name, Location location) {
        super(server, EntityType.PLAYER, location, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
        this.name = name;
    }

    @Override
    public String getName() { return name; }

    @Override
    public void sendMessage(String message) { server.print(name, message); }

    /** Permissions that plugin.yml gives to ops by default, as skillstree.admin, are held by ops. */
    @Override
    public boolean hasPermission(String permission) { return op; }

    public void setOp(boolean op) { this.op = op; }
    public boolean isOnline() { return server.getPlayer(getUniqueId()) == this; }
    public float getWalkSpeed() { return walkSpeed; }
    /**
     * Any speed is kept here; Bukkit throws IllegalArgumentException outside -1 to 1.
     */
    public void setWalkSpeed(float speed) { walkSpeed = speed; }
    public int getTotalExperience() { return totalExperience; }
    public void giveExp(int amount) { totalExperience += amount; }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        server.print(name, "(sound " + sound + ")");
    }

    /**
     * Draws nothing, where Bukkit shows the particles to this player.
     */
    public void spawnParticle(Particle particle, Location location, int count) {
    }

    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra) {
    }

    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        server.print(name, "title: " + title + " | " + subtitle);
    }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        server.print(name, "window: " + inventory.getTitle());
        return super.openInventory(inventory);
    }

    @Override
    public void closeInventory() {
        server.print(name, "window closed");
        super.closeInventory();
    }
}
