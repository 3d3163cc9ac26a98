/*
 * Checks each move for take-offs that rise too fast, movement that rises far past the jump limit,
 * and air time that lasts too long, and reports each as a one-point violation tagged "Jump
 * (reason)". onPlayerMove calls checkJumping first and then stores the ground state and end
 * height, so checkJumping reads the previous move's ground state. checkJumping counts air time and
 * detects a take-off as a change from ground to air with upward motion. It compares the rise with
 * getMaxJumpVelocity and the air time with getMaxAirTicks. allowedJumpTicks is one grace counter
 * shared by the take-off check and the per-move high-jump check, and a landing or a slow jump pace
 * clears it.
 */
package com.telvenia.anticheat;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public class JumpDetector implements Listener {
    private final WitherAC plugin;
    private final Map<UUID, Integer> jumpCount = new HashMap<>();
    /**
     * Time of the last take-off that passed the height check.
     */
    private final Map<UUID, Long> lastJumpTime = new HashMap<>();
    /**
     * Each player's ground state from the previous move.
     */
    private final Map<UUID, Boolean> wasOnGround = new HashMap<>();
    private final Map<UUID, Double> lastYVelocity = new HashMap<>();
    /**
     * Moves in a row spent in the air outside liquids, ladders and vines.
     */
    private final Map<UUID, Integer> airTicks = new HashMap<>();
    private final Map<UUID, Double> lastYPosition = new HashMap<>();
    /**
     * Count of take-offs that came less than 800 ms after the previous one.
     */
    private final Map<UUID, Integer> consecutiveJumps = new HashMap<>();
    /**
     * Grace counter shared by the take-off height check and the high-jump check.
     */
    private final Map<UUID, Integer> allowedJumpTicks = new HashMap<>();
    
    public JumpDetector(WitherAC plugin) {
        this.plugin = plugin;
    }
    
    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        // Ignored players lose their counters and ground state, but lastJumpTime is kept for their
        // next take-off.
        if (shouldIgnorePlayer(player)) {
            UUID playerId = player.getUniqueId();
            jumpCount.remove(playerId);
            airTicks.remove(playerId);
            wasOnGround.remove(playerId);
            consecutiveJumps.remove(playerId);
            allowedJumpTicks.remove(playerId);
            return;
        }
        
        checkJumping(player, event);
        // Must run after checkJumping, which needs the ground state from the previous move.
        wasOnGround.put(player.getUniqueId(), player.isOnGround());
        lastYPosition.put(player.getUniqueId(), event.getTo().getY());
    }
    
    private void checkJumping(Player player, PlayerMoveEvent event) {
        UUID playerId = player.getUniqueId();
        boolean isOnGround = player.isOnGround();
        // A player seen for the first time counts as having been on the ground, so leaving the
        // ground on the first move counts as a take-off.
        boolean wasOnGround = this.wasOnGround.getOrDefault(playerId, true);
        
        Vector from = event.getFrom().toVector();
        Vector to = event.getTo().toVector();
        Vector movement = to.subtract(from);
        double yVelocity = movement.getY();
        
        lastYVelocity.put(playerId, yVelocity);
        
        // Climbing a ladder or vine, or being in a liquid, is no air time
        Block feetBlock = player.getLocation().getBlock();
        String feetBlockName = feetBlock.getType().name();
        if (!isOnGround && !feetBlock.isLiquid() && !feetBlockName.contains("LADDER") && !feetBlockName.contains("VINE")) {
            int ticks = airTicks.getOrDefault(playerId, 0) + 1;
            airTicks.put(playerId, ticks);
        } else {
            airTicks.put(playerId, 0);
        }
        
        // A take-off is a move from ground to air with an upward change above 0.01.
        if (wasOnGround && !isOnGround && yVelocity > 0.01) {
            long currentTime = System.currentTimeMillis();
            Long lastTime = lastJumpTime.get(playerId);
            
            // With no effects the limit is 0.42 + 0.3 = 0.72, so a take-off rise of 0.8 fails. The
            // first five failures only add grace and the sixth and later report. The return skips
            // the pace, high-jump and air-time checks for this move.
            if (!isLegitimateJump(player, yVelocity)) {
                int allowedTicks = allowedJumpTicks.getOrDefault(playerId, 0) + 1;
                if (allowedTicks > 5) { 
                    handleViolation(player, "Invalid Jump Height");
                } else {
                    allowedJumpTicks.put(playerId, allowedTicks);
                }
                return;
            }
            
            // Take-offs less than 800 ms after the last accepted one count as consecutive; a
            // slower take-off clears both the count and the grace counter.
            if (lastTime != null) {
                long timeDiff = currentTime - lastTime;
                if (timeDiff < 800) { 
                    int jumps = consecutiveJumps.getOrDefault(playerId, 0) + 1;
                    consecutiveJumps.put(playerId, jumps);
                    
                    if (jumps > 3) {
                        handleViolation(player, "Multi-Jump");
                        return;
                    }
                } else {
                    consecutiveJumps.put(playerId, 0);
                    allowedJumpTicks.remove(playerId);
                }
            }
            // Only take-offs that pass the height check are timed, and the multi-jump report
            // returns before the time is stored.
            lastJumpTime.put(playerId, currentTime);
        } else if (!wasOnGround && isOnGround) {
            consecutiveJumps.put(playerId, 0);
            allowedJumpTicks.remove(playerId);
        }
        
        double maxJumpVelocity = getMaxJumpVelocity(player);
        // getMaxJumpVelocity already adds 0.3, so a move must rise more than the base limit plus
        // 0.6, which is 1.02 with no effects. Grace comes from the shared counter, so earlier
        // take-off failures use up the same allowance.
        if (yVelocity > maxJumpVelocity + 0.3) { 
            int allowedTicks = allowedJumpTicks.getOrDefault(playerId, 0) + 1;
            if (allowedTicks > 3) {
                handleViolation(player, "High Jump");
            } else {
                allowedJumpTicks.put(playerId, allowedTicks);
            }
        }
        
        // The limit is 30 moves, plus 10 × (amplifier + 1) with Jump Boost, plus 70 with Slow
        // Falling; amplifier 1 together with Slow Falling gives 120.
        int maxAirTicks = getMaxAirTicks(player);
        // Reports on every move while air time passes the limit without a clear fall; with no
        // effects, more than 30 moves in the air. A move that only turns the head is skipped.
        if (airTicks.getOrDefault(playerId, 0) > maxAirTicks && yVelocity > -0.03
                && event.getFrom().distance(event.getTo()) > 0) {
            handleViolation(player, "Infinite Jump");
        }
    }
    
    /**
     * Starts from 0.42 and adds 0.2 × (amplifier + 1) for Jump Boost. A honey block scales the
     * value by 0.4 and a slime block doubles it, and 0.3 is added last. Honey without effects
     * gives 0.168 + 0.3 = 0.468, and slime gives 1.14.
     */
    private double getMaxJumpVelocity(Player player) {
        double maxJumpVelocity = 0.42; 
        
        if (player.hasPotionEffect(PotionEffectType.JUMP_BOOST)) {
            PotionEffect effect = player.getPotionEffect(PotionEffectType.JUMP_BOOST);
            if (effect != null) {
                maxJumpVelocity += 0.2 * (effect.getAmplifier() + 1);
            }
        }
        
        // Only the block at the feet is checked, by whether its material name contains HONEY or
        // SLIME.
        String blockName = player.getLocation().getBlock().getType().name();
        if (blockName.contains("HONEY")) {
            maxJumpVelocity *= 0.4;
        } else if (blockName.contains("SLIME")) {
            maxJumpVelocity *= 2.0;
        }
        
        return maxJumpVelocity + 0.3;
    }
    
    private int getMaxAirTicks(Player player) {
        int maxAirTicks = 30; 
        
        if (player.hasPotionEffect(PotionEffectType.JUMP_BOOST)) {
            PotionEffect effect = player.getPotionEffect(PotionEffectType.JUMP_BOOST);
            if (effect != null) {
                maxAirTicks += 10 * (effect.getAmplifier() + 1);
            }
        }
        
        if (player.hasPotionEffect(PotionEffectType.SLOW_FALLING)) {
            maxAirTicks += 70;
        }
        
        return maxAirTicks;
    }
    
    /**
     * A take-off passes when its rise is at or below the value from getMaxJumpVelocity.
     */
    private boolean isLegitimateJump(Player player, double yVelocity) {
        return yVelocity <= getMaxJumpVelocity(player);
    }
    
    private void handleViolation(Player player, String reason) {
        plugin.getViolationManager().addViolation(player, 1, "Jump (" + reason + ")");
    }
    
    /**
     * Skips operators, the bypass permission, creative or spectator mode, active flight, vehicles,
     * gliding and swimming.
     */
    private boolean shouldIgnorePlayer(Player player) {
        return player.isOp() || 
               player.hasPermission("witherac.bypass") ||
               player.getGameMode().toString().equals("CREATIVE") ||
               player.getGameMode().toString().equals("SPECTATOR") ||
               player.isFlying() ||
               player.isInsideVehicle() ||
               player.isGliding() ||
               player.isSwimming();
    }
}
