package com.telvenia.anticheat.detectors;

import com.telvenia.anticheat.WitherAC;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.util.Vector;

/**
 * Keeps per-player combat state in maps keyed by UUID; no entry is removed anywhere in this class,
 * so state persists across fights and targets.
 */
public class KillAuraDetector implements Listener {
    
    private final WitherAC plugin;
    private final Map<UUID, Long> lastHitTime = new HashMap<>();
    private final Map<UUID, Entity> lastTarget = new HashMap<>();
    private final Map<UUID, Integer> targetSwitchCount = new HashMap<>();
    private final Map<UUID, Double> lastHitAngle = new HashMap<>();
    private final Map<UUID, Integer> violationLevel = new HashMap<>();
    private final Map<UUID, Integer> hitFrequency = new HashMap<>();
    private final Map<UUID, Long> lastHitTimestamp = new HashMap<>();
    private final Map<UUID, Double> lastHitDistance = new HashMap<>();
    private final Map<UUID, Integer> consistentViolationCount = new HashMap<>(); // Add tolerance
    
    public KillAuraDetector(WitherAC plugin) {
        this.plugin = plugin;
    }
    
    // Detect KillAura through attack patterns
    @EventHandler
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        // Only attacks by players are checked; mobs and projectiles hitting entities are ignored.
        if (!(event.getDamager() instanceof Player)) return;
        
        Player player = (Player) event.getDamager();
        
        if (shouldIgnorePlayer(player)) return;
        
        Entity target = event.getEntity();
        UUID playerId = player.getUniqueId();
        // One timestamp is used for every check on this hit, so all time gaps are measured against
        // the same instant.
        long currentTime = System.currentTimeMillis();
        
        // Reach hacking detection
        if (isReachHacking(player, target)) {
            // Checks run in a fixed order and the first one that fires returns, so later checks
            // are skipped and the tracking data below is not updated for a flagged hit.
            handleViolation(player, "Reach Hacking");
            return;
        }
        
        // Angle hacking detection
        if (isAngleHacking(player, target)) {
            handleViolation(player, "Angle Hacking");
            return;
        }
        
        // Target switching detection
        if (isTargetSwitching(player, target, currentTime)) {
            handleViolation(player, "Target Switching");
            return;
        }
        
        // Hit frequency detection
        if (isHitFrequencyHacking(player, currentTime)) {
            handleViolation(player, "Hit Frequency");
            return;
        }
        
        // Combat pattern detection
        if (isHitPatternHacking(player, target, currentTime)) {
            handleViolation(player, "Hit Pattern");
            return;
        }
        
        // Update tracking data
        lastHitTime.put(playerId, currentTime);
        // Reached only when no check fired, so the last target, time and distance always describe
        // the most recent unflagged hit.
        lastTarget.put(playerId, target);
        lastHitTimestamp.put(playerId, currentTime);
        lastHitDistance.put(playerId, player.getLocation().distance(target.getLocation()));
    }
    
    private boolean isReachHacking(Player player, Entity target) {
        // Distance in blocks from the player to the edge of the target's hitbox (its centre less
        // half its width). Example allowance: base 3.0, sprinting 3.3, target closing 3.7, plus
        // 0.4 slack, so the hit is flagged only beyond 4.1.
        double distance = player.getLocation().distance(target.getLocation()) - target.getWidth() / 2;
        double maxReach = 3.0;
        
        // Add tolerance for sprinting and movement
        if (player.isSprinting()) maxReach += 0.3;
        
        // Tolerance for target movement
        Vector playerVelocity = player.getVelocity();
        Vector targetVelocity = target.getVelocity();
        Vector relativeVelocity = targetVelocity.subtract(playerVelocity);
        
        // The vector runs from target to player, so a positive dot product means the target's
        // velocity relative to the player points towards the player.
        if (relativeVelocity.dot(player.getLocation().toVector().subtract(target.getLocation().toVector())) > 0) {
            maxReach += 0.4; // Target moving towards player
        }
        
        return distance > maxReach + 0.4; // High threshold for PvP combat
    }
    
    private boolean isAngleHacking(Player player, Entity target) {
        Vector playerLook = player.getLocation().getDirection();
        // From the player's eyes to the middle of the target's height. If both points coincide,
        // normalizing gives NaN, the dot product is NaN, and NaN < 0.4 is false, so such a hit is
        // never treated as a bad angle.
        Vector toTarget = target.getLocation().add(0, target.getHeight() / 2, 0).toVector()
                .subtract(player.getEyeLocation().toVector()).normalize();
        // Both vectors are unit length, so this is the cosine of the angle between look and
        // target; 0.4 corresponds to roughly 66 degrees off-centre.
        double dotProduct = playerLook.dot(toTarget);
        
        // Only alert if angle is really terrible
        if (dotProduct < 0.4) {
            UUID playerId = player.getUniqueId();
            Double lastAngle = lastHitAngle.get(playerId);
            // The angle is stored only when it is bad, so any two bad-angle hits fire, however
            // many good hits lie between them.
            lastHitAngle.put(playerId, dotProduct);
            
            // Check for repeated bad angles
            if (lastAngle != null && lastAngle < 0.4 && dotProduct < 0.4) {
                return true;
            }
        }
        
        return false;
    }
    
    private boolean isTargetSwitching(Player player, Entity target, long currentTime) {
        UUID playerId = player.getUniqueId();
        Entity lastTarg = lastTarget.get(playerId);
        Long lastTime = lastHitTime.get(playerId);
        
        if (lastTarg != null && lastTime != null) {
            if (!lastTarg.equals(target)) {
                long timeDiff = currentTime - lastTime;
                
                // Only alert on extremely fast target switching (under 40ms)
                if (timeDiff < 40) {
                    // Two fast switches in a row are needed; the counter resets after firing, so
                    // the next report needs two more.
                    int switchCount = targetSwitchCount.getOrDefault(playerId, 0) + 1;
                    targetSwitchCount.put(playerId, switchCount);
                    
                    // Require multiple violations
                    if (switchCount > 1) {
                        targetSwitchCount.put(playerId, 0);
                        return true;
                    }
                } else {
                    // A slow switch clears the count; hits on the same target leave it unchanged.
                    targetSwitchCount.put(playerId, 0);
                }
            }
        }
        
        return false;
    }
    
    private boolean isHitFrequencyHacking(Player player, long currentTime) {
        UUID playerId = player.getUniqueId();
        Long lastTimestamp = lastHitTimestamp.get(playerId);
        
        if (lastTimestamp != null) {
            // Example: unflagged hits 30 ms apart count 1, then 2 and fire; any gap of 45 ms or
            // more resets the count.
            long timeDiff = currentTime - lastTimestamp;
            
            // Only alert on unrealistically fast hit rate (under 45ms)
            if (timeDiff < 45) {
                int frequency = hitFrequency.getOrDefault(playerId, 0) + 1;
                hitFrequency.put(playerId, frequency);
                
                // Require really consistent violations
                if (frequency > 1) {
                    hitFrequency.put(playerId, 0);
                    return true;
                }
            } else {
                hitFrequency.put(playerId, 0);
            }
        }
        
        return false;
    }
    
    private boolean isHitPatternHacking(Player player, Entity target, long currentTime) {
        UUID playerId = player.getUniqueId();
        Double lastDist = lastHitDistance.get(playerId);
        
        // This tracks suspicious attack patterns without alerting every time
        if (lastDist != null) {
            double currentDist = player.getLocation().distance(target.getLocation());
            // Compares distances of consecutive unflagged hits; a change of more than 3 blocks
            // (the base reach) twice in a row fires.
            double distanceDiff = Math.abs(currentDist - lastDist);
            
            // Alert if target is switching between near and far positions quickly
            if (distanceDiff > 3.0) { // Extreme distance change
                int violations = violationLevel.getOrDefault(playerId, 0) + 1;
                violationLevel.put(playerId, violations);
                
                // Require multiple consistent violations
                if (violations > 1) {
                    violationLevel.put(playerId, 0);
                    return true;
                }
            } else {
                // Reset if consistent distance behavior
                violationLevel.put(playerId, 0);
            }
        }
        
        return false;
    }
    
    private void handleViolation(Player player, String reason) {
        UUID playerId = player.getUniqueId();
        
        // Track violations - need more than one to trigger
        int violations = consistentViolationCount.getOrDefault(playerId, 0) + 1;
        consistentViolationCount.put(playerId, violations);
        
        // Only alert after repeated suspicious behavior
        if (violations > 1) {
            plugin.getViolationManager().addViolation(player, 1, "KillAura (" + reason + ")");
        }
    }
    
    private boolean shouldIgnorePlayer(Player player) {
        // Operators, bypass holders, creative or spectator mode, flying, riding and gliding are
        // exempt from every check.
        return player.isOp() ||
               player.hasPermission("witherac.bypass") ||
               player.getGameMode().toString().equals("CREATIVE") ||
               player.getGameMode().toString().equals("SPECTATOR") ||
               player.isFlying() ||
               player.isInsideVehicle() ||
               player.isGliding();
    }
}
