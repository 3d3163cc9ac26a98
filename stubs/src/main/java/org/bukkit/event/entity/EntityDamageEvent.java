// Stand-in for the Bukkit API, written for WitherAC's calls and the stand-in server (see README).
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

/**
 * No damage amount or cancelling here, unlike Bukkit.
 */
public class EntityDamageEvent extends Event {

    public enum DamageCause {
        FALL, ENTITY_ATTACK
    }

    private final Entity entity;
    private final DamageCause cause;

    public EntityDamageEvent(Entity entity, DamageCause cause) {
        this.entity = entity;
        this.cause = cause;
    }

    public Entity getEntity() {
        return entity;
    }

    public DamageCause getCause() {
        return cause;
    }
}
