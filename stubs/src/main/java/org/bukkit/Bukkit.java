// Stand-in for the Bukkit API, written for WitherAC's calls and the stand-in server (see README).
package org.bukkit;

import java.util.Collection;

import org.bukkit.entity.Player;

public final class Bukkit {

    private static Server server;

    private Bukkit() {
    }

    /** Host side: the stand-in server registers itself here when it starts. */
    public static void setServer(Server current) {
        // Overwrites any earlier server; Bukkit refuses a second one.
        server = current;
    }

    public static BanList getBanList(BanList.Type type) {
        return server.getBanList(type);
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }
}
