// Stand-in for the Bukkit API, written for WitherAC's calls and the stand-in server (see README).
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {

    /** Runs this task on the server thread after delay ticks, then every period ticks (20 ticks a second). */
    public void runTaskTimer(Plugin plugin, long delay, long period) {
        // Unlike Bukkit, scheduling twice does not throw.
        plugin.getServer().scheduleTask(this, delay, period);
    }
}
