/*
 * Blocks and reports commands and game-mode switches made by players who lack the matching
 * permission. The command handler reduces the typed text to a bare command name, then runs the
 * op/deop, gamemode and give/enchant/effect/xp checks in that order, cancelling the event and
 * stopping at the first check that fails. Game-mode change events are cancelled when the gamemode
 * permission is missing. Both handlers skip operators, holders of the bypass permission and
 * players in creative or spectator mode. Each failure goes through handleViolation, which uses two
 * per-player maps to limit how often a burst of attempts reaches the violation manager.
 */
package com.telvenia.anticheat.detectors;

import com.telvenia.anticheat.WitherAC;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.server.ServerCommandEvent;

public class UnauthorizedAccessDetector implements Listener {

    private final WitherAC plugin;
    /**
     * Counts failures that arrive less than a second after the previous one; it is reset to 0
     * whenever a violation is actually reported.
     */
    private final Map<UUID, Integer> commandViolationCount = new HashMap<>();
    /**
     * Time of the player's latest failure, updated on every call to handleViolation, so the
     * one-second window is measured from the last attempt.
     */
    private final Map<UUID, Long> lastCommandTime = new HashMap<>();

    public UnauthorizedAccessDetector(WitherAC plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerCommandPreprocess(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        
        // Skip if player should be ignored
        if (shouldIgnorePlayer(player)) return;
        
        // getMessage() starts with the slash, so dropping the first character leaves, for example,
        // "gamemode creative".
        String message = event.getMessage().substring(1); // Remove the '/'
        String[] parts = message.split(" ");
        // Only the first space-separated token is compared, without a namespace such as the
        // "minecraft:" of "minecraft:op".
        String command = parts[0].toLowerCase();
        // When there is no colon, indexOf returns -1, so the substring starts at 0 and the token
        // is kept whole.
        command = command.substring(command.indexOf(':') + 1);
        
        // Check for specific unauthorized commands
        if (command.equals("op") || command.equals("deop")) {
            // Check if player should be allowed to use OP commands
            if (!player.isOp() && !player.hasPermission("minecraft.command.op")) {
                handleViolation(player, "Unauthorized OP command: " + command);
                // Cancelling stops the server from running the command, and the return skips the
                // remaining checks.
                event.setCancelled(true);
                return;
            }
        }
        
        // Check for gamemode commands
        if (command.equals("gamemode") || command.equals("gm")) {
            // Always check gamemode permission first
            if (!player.hasPermission("minecraft.command.gamemode")) {
                handleViolation(player, "Unauthorized gamemode command");
                event.setCancelled(true);
                return;
            }
            
            // Then check for creative mode specifically
            if (parts.length > 1) {
                String targetGamemode = parts[1].toLowerCase();
                // Any second token starting with "c", such as "c", is treated as a request for
                // creative mode.
                if (targetGamemode.equals("1") || targetGamemode.equals("creative") || targetGamemode.startsWith("c")) {
                    if (!player.hasPermission("minecraft.command.gamemode.creative")) {
                        handleViolation(player, "Unauthorized creative mode access");
                        event.setCancelled(true);
                        return;
                    }
                }
            }
        }
        
        // Check for other sensitive commands
        if (command.equals("give") || command.equals("enchant") || 
            command.equals("effect") || command.equals("xp") || 
            command.equals("experience")) {
            
            // Permission name is built from the typed command; "experience" is an alias of "xp".
            if (!player.hasPermission("minecraft.command." + (command.equals("experience") ? "xp" : command))) {
                handleViolation(player, "Unauthorized command: " + command);
                event.setCancelled(true);
                return;
            }
        }
    }
    
    @EventHandler
    public void onPlayerGameModeChange(PlayerGameModeChangeEvent event) {
        Player player = event.getPlayer();
        
        // Skip if player should be ignored
        if (shouldIgnorePlayer(player)) return;
        
        // Any gamemode change requires the gamemode permission
        if (!player.hasPermission("minecraft.command.gamemode")) {
            // Cancelling keeps the player in their current mode.
            handleViolation(player, "Unauthorized gamemode change to " + event.getNewGameMode());
            event.setCancelled(true);
        }
    }
    
    @EventHandler
    public void onServerCommand(ServerCommandEvent event) {
        // Console and command block commands are not checked
    }
    
    private void handleViolation(Player player, String reason) {
        UUID playerId = player.getUniqueId();
        Long lastTime = lastCommandTime.get(playerId);
        long currentTime = System.currentTimeMillis();
        
        // Example: failures at 0, 300, 600 and 900 ms are reported at 0 ms, then the count goes 1,
        // 2, 3, so the third rapid follow-up is reported and the count resets. A failure more than
        // a second after the last one is reported at once.
        if (lastTime != null && (currentTime - lastTime) < 1000) {
            int violations = commandViolationCount.getOrDefault(playerId, 0) + 1;
            commandViolationCount.put(playerId, violations);
            
            if (violations > 2) {
                plugin.getViolationManager().addViolation(player, 1, "UnauthorizedAccess");
                commandViolationCount.put(playerId, 0);
            }
        } else {
            plugin.getViolationManager().addViolation(player, 1, "UnauthorizedAccess");
            commandViolationCount.put(playerId, 0);
        }
        
        lastCommandTime.put(playerId, currentTime);
    }
    
    private boolean shouldIgnorePlayer(Player player) {
        return player.isOp() || 
               player.hasPermission("witherac.bypass") ||
               player.getGameMode().toString().equals("CREATIVE") ||
               player.getGameMode().toString().equals("SPECTATOR");
    }
}
