// Stand-in for the Bukkit API, written for WitherAC's calls and the stand-in server (see README).
package org.bukkit.event.player;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/**
 * Extends Event directly, without Cancellable, unlike Bukkit's, which extends PlayerEvent and
 * implements Cancellable.
 */
public class PlayerGameModeChangeEvent extends Event {

    private final Player player;
    private final GameMode newGameMode;
    private boolean cancelled;

    public PlayerGameModeChangeEvent(Player player, GameMode newGameMode) {
        this.player = player;
        this.newGameMode = newGameMode;
    }

    public Player getPlayer() {
        return player;
    }

    public GameMode getNewGameMode() {
        return newGameMode;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
