// Stand-in for the Bukkit API, written for WitherAC's calls and the stand-in server (see README).
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class PlayerItemHeldEvent extends Event {

    private final Player player;

    public PlayerItemHeldEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
