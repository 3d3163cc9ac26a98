// Stand-in for the Bukkit API, written for WitherAC's calls and the stand-in server (see README).
package org.bukkit.potion;

public class PotionEffect {

    private final int amplifier;

    /**
     * Unlike Bukkit, no type or duration.
     */
    public PotionEffect(int amplifier) {
        this.amplifier = amplifier;
    }

    /** 0 for level I, 1 for level II, and so on. */
    public int getAmplifier() {
        return amplifier;
    }
}
