// Stand-in for the Bukkit API, written for WitherAC's calls and the stand-in server (see README).
package org.bukkit.event.block;

public enum Action {
    /**
     * Bukkit also has RIGHT_CLICK_BLOCK and PHYSICAL.
     */
    LEFT_CLICK_AIR, LEFT_CLICK_BLOCK, RIGHT_CLICK_AIR
}
