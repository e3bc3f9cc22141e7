// Stand-in for the Bukkit API: a villager with a profession and a level.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.Server;

public class Villager extends LivingEntity {
    public enum Profession {
        NONE, CLERIC
    }

    private Profession profession = Profession.NONE;
    private int villagerLevel = 1;

    public Villager(Server server, Location location) {
        super(server, EntityType.VILLAGER, location, null);
    }

    public Profession getProfession() { return profession; }
    public void setProfession(Profession profession) { this.profession = profession; }
    /**
     * Any level is kept here; Bukkit throws IllegalArgumentException outside 1 to 5.
     */
    public void setVillagerLevel(int level) { villagerLevel = level; }

    @Override
    public String toString() {
        return super.toString() + " " + profession + " level " + villagerLevel + (hasAI() ? "" : " no AI");
    }
}
