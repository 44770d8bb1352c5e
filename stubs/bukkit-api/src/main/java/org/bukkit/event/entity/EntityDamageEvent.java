/*
 * Stand-in for the Bukkit API, used only to compile and run the plug-in here: damage dealt to an entity, kept as the entity's last damage.
 */
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

/**
 * An entity took damage.
 */
public class EntityDamageEvent extends Event {

    private final Entity entity;
    private final DamageCause cause;
    private final double damage;

    public EntityDamageEvent(Entity entity, DamageCause cause, double damage) {
        this.entity = entity;
        this.cause = cause;
        this.damage = damage;
    }

    public Entity getEntity() {
        return entity;
    }

    public DamageCause getCause() {
        return cause;
    }

    public double getDamage() {
        return damage;
    }

    /**
     * What dealt the damage (a few of Bukkit's causes).
     */
    public enum DamageCause {
        CONTACT,
        ENTITY_ATTACK,
        PROJECTILE,
        FALL,
        FIRE,
        LAVA,
        DROWNING,
        VOID,
        STARVATION,
        SUFFOCATION,
        MAGIC,
        CUSTOM
    }
}
