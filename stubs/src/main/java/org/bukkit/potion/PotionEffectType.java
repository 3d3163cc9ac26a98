// Stand-in for the Bukkit API, written for WitherAC's calls and the stand-in server (see README).
package org.bukkit.potion;

/**
 * Bukkit has many more types.
 */
public enum PotionEffectType {
    SPEED, SLOWNESS, JUMP_BOOST, SLOW_FALLING, LEVITATION, DOLPHINS_GRACE
}
