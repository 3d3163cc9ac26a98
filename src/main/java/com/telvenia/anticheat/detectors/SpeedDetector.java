package com.telvenia.anticheat.detectors;

import com.telvenia.anticheat.WitherAC;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/**
 * Compares horizontal distance per move against a walking-speed allowance widened by sprint, jump,
 * water and surface factors.
 */
public class SpeedDetector implements Listener {
    
    private final WitherAC plugin;
    private final Map<UUID, Integer> speedTicks = new HashMap<>();
    private final Map<UUID, Double> lastDistance = new HashMap<>();
    private final Map<UUID, Integer> validMovementTicks = new HashMap<>(); // Valid movement buffer
    private final Map<UUID, Integer> sprintTicks = new HashMap<>(); // Track sprint duration
    private final Map<UUID, Long> lastSprintTime = new HashMap<>(); // Track last sprint time
    private final Map<UUID, Integer> allowedSpeedTicks = new HashMap<>(); // Allowed speed buffer  
    private final Map<UUID, Integer> jumpSprintBuffer = new HashMap<>(); // Jump + sprint handling
    
    public SpeedDetector(WitherAC plugin) {
        this.plugin = plugin;
    }
    
    // Detect Speed hacks by monitoring player movement speed
    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        
        // Counters are cleared while exempt so tracking starts fresh when the exemption ends.
        if (shouldIgnorePlayer(player)) {
            speedTicks.remove(player.getUniqueId());
            allowedSpeedTicks.remove(player.getUniqueId());
            jumpSprintBuffer.remove(player.getUniqueId());
            return;
        }
        
        // Check movement speed
        if (isMovingTooFast(player, event)) {
            UUID playerId = player.getUniqueId();
            // Counts consecutive fast moves; the ninth and every later one reports until a normal
            // move resets it.
            int ticks = speedTicks.getOrDefault(playerId, 0) + 1;
            speedTicks.put(playerId, ticks);
            
            // Alert after more than 8 consecutive speed violations
            if (ticks > 8) {
                plugin.getViolationManager().addViolation(player, 1, "Speed");
            }
        } else {
            // Reset speed counter
            speedTicks.remove(player.getUniqueId());
            
            // Allow for valid movement buffer
            UUID playerId = player.getUniqueId();
            // Cycles from 1 to 7 and then starts over.
            int allowedTicks = allowedSpeedTicks.getOrDefault(playerId, 0) + 1;
            if (allowedTicks < 8) {
                allowedSpeedTicks.put(playerId, allowedTicks);
            } else {
                allowedSpeedTicks.remove(playerId);
            }
        }
    }
    
    private boolean isMovingTooFast(Player player, PlayerMoveEvent event) {
        Vector from = event.getFrom().toVector();
        Vector to = event.getTo().toVector();
        Vector movement = to.subtract(from);
        
        // Only check horizontal movement
        double horizontalDistance = Math.sqrt(movement.getX() * movement.getX() + movement.getZ() * movement.getZ());
        
        // Ignore negligible movement
        if (horizontalDistance < 0.01) return false;
        
        UUID playerId = player.getUniqueId();
        Double lastDist = lastDistance.get(playerId);
        // Stored before any checks, so lastDist always holds the previous qualifying move.
        lastDistance.put(playerId, horizontalDistance);
        
        // Get maximum allowed speed
        double maxSpeed = getMaxSpeed(player);
        
        // Handle sprinting and jump buffers for natural movement
        if (player.isSprinting()) {
            // Track consecutive sprint ticks
            int sprintCount = sprintTicks.getOrDefault(playerId, 0) + 1;
            sprintTicks.put(playerId, sprintCount);
            
            // Add buffer for normal sprinting
            if (sprintCount <= 8) {
                // Example: walking 0.215 becomes 0.301 sprinting early and 0.2795 later.
                maxSpeed *= 1.4; // 40% buffer for first sprint ticks
            } else {
                maxSpeed *= 1.3; // 30% buffer for sustained sprint
            }
            
            // Additional buffer for jumping while sprinting
            if (!player.isOnGround()) {
                int buffer = jumpSprintBuffer.getOrDefault(playerId, 0) + 1;
                jumpSprintBuffer.put(playerId, buffer);
                if (buffer <= 5) {
                    // Only the first five airborne sprint moves get this; 0.301 times 1.6 gives
                    // about 0.482.
                    maxSpeed *= 1.6; // 60% buffer for jumping sprint
                }
            } else {
                // Reset jump buffer if on ground
                jumpSprintBuffer.put(playerId, 0);
            }
            
            lastSprintTime.put(playerId, System.currentTimeMillis());
        } else {
            // Reset sprint tracking
            sprintTicks.put(playerId, 0);
            jumpSprintBuffer.put(playerId, 0);
            
            // Check if player recently sprinted (150ms)
            Long lastSprint = lastSprintTime.get(playerId);
            if (lastSprint != null && (System.currentTimeMillis() - lastSprint) < 150) {
                // Only applies within 150 ms of the last sprinting move.
                maxSpeed *= 1.1; // Small buffer for sprint momentum
            }
        }
        
        // Special handling for dolphin's grace and water movement
        if (player.hasPotionEffect(PotionEffectType.DOLPHINS_GRACE)) {
            // Dolphin's grace allows much faster movement in water
            maxSpeed *= 1.8; // High tolerance for dolphins grace
            
            // Additional buffer for water movement
            if (player.getLocation().getBlock().isLiquid()) {
                maxSpeed *= 1.4; // Even more tolerance when in water
            }
        }
        
        // Special handling for swimming
        if (player.isSwimming()) {
            // Swimming is faster than normal ground movement
            maxSpeed *= 1.6; // Swimming bonus
        }
        
        // Check for strafing movement
        if (isStrafing(player, movement)) {
            maxSpeed *= 1.05; // Very small buffer for valid strafing only
        }
        
        // Check for soul sand (higher tolerance)
        if (isOnSoulSpeedBlock(player)) {
            maxSpeed *= 1.15; // Small buffer for soul sand
        }
        
        // Only alert if moving is way faster than possible
        if (horizontalDistance > maxSpeed) {
            // Check if on ice, frosted ice or slime
            if (isOnSlipperySurface(player)) {
                // On slippery blocks the fixed 1.6 factor replaces the consecutive and single-move
                // tolerances below.
                return horizontalDistance > maxSpeed * 1.6; // Much higher tolerance on slippery blocks
            }
            
            // Count very large speed changes
            if (horizontalDistance > maxSpeed * 2.2) {
                validMovementTicks.put(playerId, validMovementTicks.getOrDefault(playerId, 0) + 1);
                
                if (validMovementTicks.get(playerId) < 1) { // Never true: the counter is at least 1 here
                    return false;
                }
            } else {
                // Reset if close to normal
                validMovementTicks.remove(playerId);
            }
            
            // Consecutive high speed moves use a lower threshold
            if (lastDist != null && lastDist > maxSpeed && horizontalDistance > maxSpeed) {
                // Two fast moves in a row use the tighter 1.12 factor instead of 1.2.
                return horizontalDistance > maxSpeed * 1.12; // Require 12% over threshold
            }
            
            // Single fast move
            return horizontalDistance > maxSpeed * 1.2; // 20% tolerance for most cases
        }
        
        // Reset valid movement ticks
        validMovementTicks.remove(playerId);
        return false;
    }
    
    // Check if player is strafing (moving sideways relative to look direction)
    private boolean isStrafing(Player player, Vector movement) {
        Vector lookDirection = player.getLocation().getDirection();
        lookDirection.setY(0);
        // Looking straight up or down leaves a zero vector, normalizing gives NaN, and the
        // comparison below is then false.
        lookDirection.normalize();
        
        // Calculate right vector (perpendicular to look direction)
        Vector rightDirection = new Vector(-lookDirection.getZ(), 0, lookDirection.getX());
        
        Vector horizontalMovement = new Vector(movement.getX(), 0, movement.getZ());
        // Non-zero here, since moves under 0.01 blocks returned earlier.
        horizontalMovement.normalize();
        
        // If mostly moving perpendicular to look direction, it's strafing
        double dotProduct = Math.abs(horizontalMovement.dot(rightDirection));
        return dotProduct > 0.7;
    }
    
    // Check for soul sand
    private boolean isOnSoulSpeedBlock(Player player) {
        String blockBelow = player.getLocation().getBlock().getType().name();
        return blockBelow.contains("SOUL") && blockBelow.contains("SAND");
    }
    
    private double getMaxSpeed(Player player) {
        double baseSpeed = 0.215; // Base walking speed
        
        // Check for speed potion effects
        if (player.hasPotionEffect(PotionEffectType.SPEED)) {
            PotionEffect speedEffect = player.getPotionEffect(PotionEffectType.SPEED);
            if (speedEffect != null) {
                // Each amplifier level adds 12%: amplifier 1 gives 0.215 times 1.24, about 0.267.
                baseSpeed *= (1 + 0.12 * (speedEffect.getAmplifier() + 1));
            }
        }
        
        // Check for slowness potion effects
        if (player.hasPotionEffect(PotionEffectType.SLOWNESS)) {
            PotionEffect slowEffect = player.getPotionEffect(PotionEffectType.SLOWNESS);
            if (slowEffect != null) {
                // Each level removes 8%: amplifier 0 gives 0.215 times 0.92, about 0.198.
                baseSpeed *= (1 - 0.08 * (slowEffect.getAmplifier() + 1));
            }
        }
        
        // Normal movement for all other cases
        return baseSpeed;
    }
    
    // Check for ice, frosted ice or slime: full blocks, so the block below the feet
    private boolean isOnSlipperySurface(Player player) {
        String blockName = player.getLocation().getBlock().getRelative(BlockFace.DOWN).getType().name();
        return blockName.contains("ICE") || blockName.contains("FROSTED") || blockName.contains("SLIME");
    }
    
    /**
     * Besides the usual exemptions, any speed, slowness or dolphin's grace effect skips the check
     * entirely.
     */
    private boolean shouldIgnorePlayer(Player player) {
        return player.isOp() ||
               player.hasPermission("witherac.bypass") ||
               player.getGameMode().toString().equals("CREATIVE") ||
               player.getGameMode().toString().equals("SPECTATOR") ||
               player.isFlying() ||
               player.isInsideVehicle() ||
               player.isGliding() ||
               player.hasPotionEffect(PotionEffectType.SPEED) || // Ignore players with speed effects
               player.hasPotionEffect(PotionEffectType.SLOWNESS) || // Ignore players with slowness effects
               player.hasPotionEffect(PotionEffectType.DOLPHINS_GRACE); // Ignore players with water effects
    }
}
