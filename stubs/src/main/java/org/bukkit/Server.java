// Stand-in for the Bukkit API, written for WitherAC's calls and the stand-in server (see README).
package org.bukkit;

import java.util.Collection;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;

public interface Server {

    PluginManager getPluginManager();

    Collection<? extends Player> getOnlinePlayers();

    BanList getBanList(BanList.Type type);

    /** Host side: runs the task on the server thread after delay ticks, then every period ticks. */
    void scheduleTask(Runnable task, long delay, long period);
}
