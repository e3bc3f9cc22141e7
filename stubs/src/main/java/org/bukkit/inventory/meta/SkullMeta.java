// Stand-in for the Bukkit API: the meta of a player head, with its owner.
package org.bukkit.inventory.meta;

import org.bukkit.entity.Player;

public class SkullMeta extends ItemMeta {
    private Player owningPlayer;

    public boolean setOwningPlayer(Player owner) {
        owningPlayer = owner;
        return true;
    }
}
