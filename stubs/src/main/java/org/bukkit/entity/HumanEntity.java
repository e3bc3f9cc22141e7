// Stand-in for the Bukkit API: a living entity that can have a window open.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public class HumanEntity extends LivingEntity {
    private InventoryView openView;

    public HumanEntity(Server server, EntityType type, Location location, UUID uniqueId) {
        super(server, type, location, uniqueId);
    }

    /** The open window, or null when none is open. */
    public InventoryView getOpenInventory() { return openView; }

    public InventoryView openInventory(Inventory inventory) {
        openView = new InventoryView(inventory, this);
        return openView;
    }

    public void closeInventory() { openView = null; }
}
