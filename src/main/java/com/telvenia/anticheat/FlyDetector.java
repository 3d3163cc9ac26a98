/*
 * Watches player movement for sustained unexplained airborne motion and reports one-point "Fly"
 * violations to the plugin's violation manager. For each move, isFlying first rules out permitted
 * flight, vehicles, gliding, ladder or vine blocks and liquids. It then sorts the vertical change
 * into a slow rise, a slow fall or a hover. Suspicious moves in a row are counted in flyTicks, and
 * once the streak passes 10 a small grace counter decides when reports begin. Each processed move
 * stores its end height for the next call, and a clean move or an ignored player clears the streak
 * counters.
 */
package com.telvenia.anticheat;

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
     * Number of moves in a row that isFlying judged as flying.
     */
    private final Map<UUID, Integer> flyTicks = new HashMap<>();
    /**
     * End height of each player's last processed move, used by the rising branch of isFlying.
     */
    private final Map<UUID, Double> lastYPosition = new HashMap<>();
    /**
     * Moves in a row with almost no vertical change while off the ground; isFlying updates this
     * count.
     */
    private final Map<UUID, Integer> hoverTicks = new HashMap<>();
    /**
     * Grace count used once a flying streak passes 10 moves; it is never stored above 3.
     */
    private final Map<UUID, Integer> allowedFlyTicks = new HashMap<>();
    
    public FlyDetector(WitherAC plugin) {
        this.plugin = plugin;
    }
    
    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        if (shouldIgnorePlayer(player)) {
            flyTicks.remove(player.getUniqueId());
            hoverTicks.remove(player.getUniqueId());
            allowedFlyTicks.remove(player.getUniqueId());
            return;
        }
        
        if (isFlying(player, event)) {
            UUID playerId = player.getUniqueId();
            int ticks = flyTicks.getOrDefault(playerId, 0) + 1;
            flyTicks.put(playerId, ticks);
            
            // Moves 11 to 13 of a streak only raise the grace count to 3; the 14th move and every
            // move after it report, because a value of 4 is never stored.
            if (ticks > 10) { 
                int allowedTicks = allowedFlyTicks.getOrDefault(playerId, 0) + 1;
                if (allowedTicks > 3) { 
                    plugin.getViolationManager().addViolation(player, 1, "Fly");
                } else {
                    allowedFlyTicks.put(playerId, allowedTicks);
                }
            }
        } else {
            flyTicks.remove(player.getUniqueId());
            allowedFlyTicks.remove(player.getUniqueId());
        }
        
        // Stored after the check, so the next isFlying call sees this move's end height as the
        // previous one.
        lastYPosition.put(player.getUniqueId(), event.getTo().getY());
    }
    
    private boolean isFlying(Player player, PlayerMoveEvent event) {
        // Players allowed to fly, riding a vehicle, or gliding are never judged as flying.
        if (player.getAllowFlight()) return false;
        
        if (player.isInsideVehicle()) return false;
        
        if (player.isGliding()) return false;
        
        // Matching on the name covers any material whose name contains LADDER or VINE.
        String blockName = player.getLocation().getBlock().getType().name();
        if (blockName.contains("LADDER") || blockName.contains("VINE")) return false;
        
        // Liquid at the feet block or at the block above it counts as not flying.
        if (player.getLocation().getBlock().isLiquid() || 
            player.getLocation().getBlock().getRelative(0, 1, 0).isLiquid()) {
            return false;
        }
        
        Vector from = event.getFrom().toVector();
        Vector to = event.getTo().toVector();
        Vector movement = to.subtract(from);
        
        double yDiff = movement.getY();
        // Rising branch. With Jump Boost, a rise up to 0.5 + 0.2 × (amplifier + 1) is accepted, so
        // amplifier 1 allows 0.9.
        if (yDiff > 0.03) { 
            if (player.hasPotionEffect(PotionEffectType.JUMP_BOOST)) {
                PotionEffect effect = player.getPotionEffect(PotionEffectType.JUMP_BOOST);
                if (effect != null && effect.getAmplifier() >= 0) {
                    double maxHeight = 0.5 + (0.2 * (effect.getAmplifier() + 1));
                    if (yDiff <= maxHeight) {
                        return false;
                    }
                }
            }
            
            // A positive change of up to 0.5 from the stored previous height to the player's
            // current location is accepted as a legitimate rise.
            Double lastY = lastYPosition.get(player.getUniqueId());
            if (lastY != null) {
                double lastYDiff = player.getLocation().getY() - lastY;
                if (lastYDiff > 0 && lastYDiff <= 0.5) {
                    return false;
                }
            }
            
            // Only a slow rise between 0.03 and 0.1 counts as flying; any faster rise that reaches
            // here returns false.
            if (yDiff > 0.03 && yDiff < 0.1) {
                return true;
            }
        }
        else if (yDiff < -0.03) { 
            double expectedFallSpeed = -0.15;
            if (player.hasPotionEffect(PotionEffectType.SLOW_FALLING)) {
                expectedFallSpeed = -0.03;
            }
            
            if (yDiff > expectedFallSpeed) {
                return true;
            }
        }
        else if (Math.abs(yDiff) < 0.03) {
            if (!isOnGround(player)) {
                UUID playerId = player.getUniqueId();
                int hoverTicksCount = hoverTicks.getOrDefault(playerId, 0) + 1;
                hoverTicks.put(playerId, hoverTicksCount);
                
                if (hoverTicksCount > 12) { 
                    return true;
                }
            } else {
                hoverTicks.remove(player.getUniqueId());
            }
        } else {
            // Reached only when the change is exactly plus or minus 0.03; the hover count is
            // cleared.
            hoverTicks.remove(player.getUniqueId());
        }
        
        return false;
    }
    
    private boolean isOnGround(Player player) {
        return player.isOnGround();
    }
    
    /**
     * Besides operators, the bypass permission, and creative or spectator mode, also skips
     * Levitation, active flight, vehicles and gliding; onPlayerMove clears this player's counters
     * when any of these apply.
     */
    private boolean shouldIgnorePlayer(Player player) {
        return player.isOp() || 
               player.hasPermission("witherac.bypass") ||
               player.getGameMode().toString().equals("CREATIVE") ||
               player.getGameMode().toString().equals("SPECTATOR") ||
               player.hasPotionEffect(PotionEffectType.LEVITATION) ||
               player.isFlying() ||
               player.isInsideVehicle() ||
               player.isGliding();
    }
}
