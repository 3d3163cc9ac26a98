/*
 * Flags players whose vertical movement looks like unsupported flight and reports it to the
 * plugin's violation manager. For each move of a player who is not exempt, isFlying classifies the
 * step by its vertical change, treating slow rises, slow falls and long airborne hovers as flight.
 * onPlayerMove counts consecutive flagged moves in flyTicks and reports each one past the eighth;
 * any unflagged move clears the count. lastYPosition is updated at the end of every checked move
 * and read by the next isFlying call, while hoverTicks is kept across calls inside isFlying.
 */
package com.telvenia.anticheat.detectors;

import com.telvenia.anticheat.WitherAC;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public class FlyDetector implements Listener {
    
    private final WitherAC plugin;
    /**
     * Consecutive moves judged as flight, per player; an absent entry means zero.
     */
    private final Map<UUID, Integer> flyTicks = new HashMap<>();
    /**
     * Destination Y of the player's previous checked move.
     */
    private final Map<UUID, Double> lastYPosition = new HashMap<>();
    /**
     * Consecutive airborne moves with almost no vertical change.
     */
    private final Map<UUID, Integer> hoverTicks = new HashMap<>();
    
    public FlyDetector(WitherAC plugin) {
        this.plugin = plugin;
    }
    
    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        
        // Skip checks for certain conditions
        if (shouldIgnorePlayer(player)) {
            // Exempt players have both counters cleared, so counting restarts from zero when the
            // exemption ends; lastYPosition is left as it was.
            flyTicks.remove(player.getUniqueId());
            hoverTicks.remove(player.getUniqueId());
            return;
        }
        
        if (isFlying(player, event)) {
            UUID playerId = player.getUniqueId();
            int ticks = flyTicks.getOrDefault(playerId, 0) + 1;
            flyTicks.put(playerId, ticks);
            
            // Example: nine flagged moves in a row add the first violation, and each further
            // consecutive one adds another.
            if (ticks > 8) {
                plugin.getViolationManager().addViolation(player, 1, "Fly");
            }
        } else {
            flyTicks.remove(player.getUniqueId());
        }
        
        // Stored after the check, so the next move compares against this one.
        lastYPosition.put(player.getUniqueId(), event.getTo().getY());
    }
    
    private boolean isFlying(Player player, PlayerMoveEvent event) {
        // Skip players allowed to fly
        if (player.getAllowFlight()) {
            return false;
        }
        if (player.isInsideVehicle()) {
            return false;
        }
        
        if (player.isGliding()) {
            return false;
        }
        
        // Any block at the feet whose material name contains LADDER or VINE exempts the move.
        String blockName = player.getLocation().getBlock().getType().name();
        if (blockName.contains("LADDER") || blockName.contains("VINE")) {
            return false;
        }
        
        // Liquid at the feet or in the block above exempts the move.
        if(player.getLocation().getBlock().isLiquid() || player.getLocation().getBlock().getRelative(0, 1, 0).isLiquid()) return false;

        Vector from = event.getFrom().toVector();
        Vector to = event.getTo().toVector();
        // subtract changes to in place, so afterwards it holds the step from origin to
        // destination.
        Vector movement = to.subtract(from);

        double yDiff = movement.getY();
        
        // Check for ascending
        if (yDiff > 0.12) {
            // Check for jump boost effect
            if (player.hasPotionEffect(PotionEffectType.JUMP_BOOST)) {
                PotionEffect effect = player.getPotionEffect(PotionEffectType.JUMP_BOOST);
                if (effect != null && effect.getAmplifier() >= 0) {
                    double maxHeight = 0.42 + (0.15 * (effect.getAmplifier() + 1));
                    if (yDiff <= maxHeight + 0.1) {
                        return false;
                    }
                }
            }
            
            // Additional checks to reduce false positives
            // 1. Check if player recently received a short upward velocity boost
            Double lastY = lastYPosition.get(player.getUniqueId());
            // A positive rise of at most 0.5 between the previously stored destination Y and the
            // player's current Y exempts the rising move.
            if (lastY != null) {
                double lastYDiff = player.getLocation().getY() - lastY;
                if (lastYDiff > 0 && lastYDiff <= 0.5) {
                    return false;
                }
            }
            
            // 2. Check if the ascending is very slow, which might be a fly hack
            if (yDiff > 0.12 && yDiff < 0.3) {
                return true;  // Suspicious slow upward movement
            }
        } 
        // Check for too slow descending (like floating), below the hovering range
        else if (yDiff < -0.03) {
            // Check for slow falling effect
            double expectedFallSpeed = -0.08;  // Base expected fall speed
            
            if (player.hasPotionEffect(PotionEffectType.SLOW_FALLING)) {
                expectedFallSpeed = -0.02;
            }
            
            if (player.hasPotionEffect(PotionEffectType.LEVITATION)) {
                expectedFallSpeed = -0.01;
            }
            
            // With no effect, a drop of more than 0.03 but less than 0.08 per move is flagged; for
            // example, -0.05 is flagged and -0.1 is not.
            if (yDiff > expectedFallSpeed) {
                return true;  // Descending too slowly
            }
        }
        // Check for hovering (constant Y position)
        else if (Math.abs(yDiff) < 0.03) {  // Very minimal Y change
            // A change under 0.03 either way counts as hovering only when the player is not on the
            // ground.
            if (!isOnGround(player)) {
                UUID playerId = player.getUniqueId();
                // Consecutive airborne hover moves; more than 8 flag.
                int hoverTicksCount = hoverTicks.getOrDefault(playerId, 0) + 1;
                hoverTicks.put(playerId, hoverTicksCount);
                
                // Only the on-ground case here and the final else reset the count, so rising or
                // falling moves in between leave it unchanged. The ninth hover returns true, so a
                // player who only hovers reaches flyTicks 9, and the first violation, at the
                // seventeenth hover.
                if (hoverTicksCount > 8) {
                    return true;
                }
            } else {
                hoverTicks.remove(player.getUniqueId());
            }
        } else {
            // Rises from 0.03 up to 0.12, and a drop of exactly 0.03, land here and clear the
            // hover count.
            hoverTicks.remove(player.getUniqueId());
        }
        
        return false;
    }
    
    private boolean isOnGround(Player player) {
        return player.isOnGround();
    }
    
    private boolean shouldIgnorePlayer(Player player) {
        // Operators, bypass holders, creative and spectator players, flying or gliding players,
        // passengers and anyone with levitation, slow falling or jump boost are skipped before
        // isFlying runs.
        return player.isOp() || 
               player.hasPermission("witherac.bypass") ||
               player.getGameMode().toString().equals("CREATIVE") ||
               player.getGameMode().toString().equals("SPECTATOR") ||
               player.hasPotionEffect(PotionEffectType.LEVITATION) ||
               player.isFlying() || 
               player.isInsideVehicle() ||
               player.isGliding() ||
               player.hasPotionEffect(PotionEffectType.SLOW_FALLING) ||
               player.hasPotionEffect(PotionEffectType.JUMP_BOOST);
    }
}
