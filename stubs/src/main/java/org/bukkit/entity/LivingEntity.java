// Stand-in for the Bukkit API: an entity with health, a max-health attribute, potion effects and a killer.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class LivingEntity extends Entity {
    private final AttributeInstance maxHealth = new AttributeInstance(20.0);
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private double health = 20.0;
    private Player killer;
    private boolean ai = true;

    public LivingEntity(Server server, EntityType type, Location location, UUID uniqueId) {
        super(server, type, location, uniqueId);
    }

    /** Health never reads above the max-health value. */
    public double getHealth() { return Math.min(health, maxHealth.getValue()); }
    /**
     * Any value is kept here; Bukkit throws IllegalArgumentException below 0 or above the max
     * health.
     */
    public void setHealth(double health) { this.health = health; }

    public AttributeInstance getAttribute(Attribute attribute) {
        return attribute == Attribute.GENERIC_MAX_HEALTH ? maxHealth : null;
    }

    /** An effect of a type already present replaces it. */
    public boolean addPotionEffect(PotionEffect effect) {
        // Always replaces here; the game keeps an existing stronger effect instead.
        effects.put(effect.getType(), effect);
        return true;
    }

    public void removePotionEffect(PotionEffectType type) { effects.remove(type); }
    public Collection<PotionEffect> getActivePotionEffects() { return new ArrayList<>(effects.values()); }
    public Player getKiller() { return killer; }
    public void setKiller(Player killer) { this.killer = killer; }
    public void setAI(boolean ai) { this.ai = ai; }
    public boolean hasAI() { return ai; }
}
