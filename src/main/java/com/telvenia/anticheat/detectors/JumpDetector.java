package com.telvenia.anticheat.detectors;

import com.telvenia.anticheat.WitherAC;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/**
 * Derives jump state from consecutive move events. lastYPosition and lastYVelocity are written but
 * not read here.
 */
public class JumpDetector implements Listener {
    
    private final WitherAC plugin;
    private final Map<UUID, Integer> jumpCount = new HashMap<>();
    private final Map<UUID, Long> lastJumpTime = new HashMap<>();
    private final Map<UUID, Boolean> wasOnGround = new HashMap<>();
    private final Map<UUID, Double> lastYVelocity = new HashMap<>();
    private final Map<UUID, Integer> airTicks = new HashMap<>();
    private final Map<UUID, Double> lastYPosition = new HashMap<>();
    private final Map<UUID, Integer> consecutiveJumps = new HashMap<>();
    private final Map<UUID, Integer> jumpViolationCount = new HashMap<>();
    
    public JumpDetector(WitherAC plugin) {
        this.plugin = plugin;
    }
    
    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        
        if (shouldIgnorePlayer(player)) {
            UUID playerId = player.getUniqueId();
            jumpCount.remove(playerId);
            airTicks.remove(playerId);
            wasOnGround.remove(playerId);
            consecutiveJumps.remove(playerId);
            // lastJumpTime is kept, so the time since the last jump spans ignored periods.
            jumpViolationCount.remove(playerId);
            return;
        }
        
        checkJumping(player, event);
        
        // Stored after checkJumping so the next event sees this event's ground state. An unknown
        // player defaults to true.
        wasOnGround.put(player.getUniqueId(), player.isOnGround());
        lastYPosition.put(player.getUniqueId(), event.getTo().getY());
    }
    
    private void checkJumping(Player player, PlayerMoveEvent event) {
        UUID playerId = player.getUniqueId();
        
        boolean isOnGround = player.isOnGround();
        boolean wasOnGround = this.wasOnGround.getOrDefault(playerId, true);
        
        Vector from = event.getFrom().toVector();
        Vector to = event.getTo().toVector();
        Vector movement = to.subtract(from);
        double yVelocity = movement.getY();
        
        lastYVelocity.put(playerId, yVelocity);
        
        // Track air ticks; climbing a ladder or vine, or being in a liquid, is no air time
        Block feetBlock = player.getLocation().getBlock();
        String feetBlockName = feetBlock.getType().name();
        if (!isOnGround && !feetBlock.isLiquid() && !feetBlockName.contains("LADDER") && !feetBlockName.contains("VINE")) {
            int ticks = airTicks.getOrDefault(playerId, 0) + 1;
            airTicks.put(playerId, ticks);
        } else {
            airTicks.put(playerId, 0);
        }
        
        // Check if player just jumped (was on ground, now not and moving up)
        if (wasOnGround && !isOnGround && yVelocity > 0.01) {
            long currentTime = System.currentTimeMillis();
            Long lastTime = lastJumpTime.get(playerId);
            
            // Validate jump height - simple check against max possible jump
            if (!isLegitimateJump(player, yVelocity)) {
                handleViolation(player, "Invalid Jump Height");
                return;
            }
            
            // Check time since the previous jump
            if (lastTime != null) {
                long timeDiff = currentTime - lastTime;
                
                // A new player with no lastTime skips this. Example: two take-offs under 350 ms
                // apart make jumps = 1; the next quick one reaches 2 and flags.
                if (timeDiff < 350) {  // Less than 350ms between jumps
                    int jumps = consecutiveJumps.getOrDefault(playerId, 0) + 1;
                    consecutiveJumps.put(playerId, jumps);
                    
                    if (jumps >= 2) {
                        handleViolation(player, "Multi-Jump");
                        return;
                    }
                } else {
                    consecutiveJumps.put(playerId, 0);
                }
            }
            
            lastJumpTime.put(playerId, currentTime);
        } else if (!wasOnGround && isOnGround) {
            // Landing resets the streak, so Multi-Jump needs take-offs without a landing seen in
            // between.
            consecutiveJumps.put(playerId, 0);
        }
        
        // Check for impossibly high jumps
        double maxJumpVelocity = getMaxJumpVelocity(player);
        if (yVelocity > maxJumpVelocity + 0.08) {
            handleViolation(player, "High Jump");
        }
        
        // Check for jumping while already in air (infinite jump)
        int maxAirTicks = getMaxAirTicks(player);
        // Flags each move past the air limit that is not falling at least 0.005 per event, for
        // example hovering at the top of a long arc. A move that only turns the head is skipped.
        if (airTicks.getOrDefault(playerId, 0) > maxAirTicks && yVelocity > -0.005
                && event.getFrom().distance(event.getTo()) > 0) {
            handleViolation(player, "Infinite Jump");
        }
    }
    
    private double getMaxJumpVelocity(Player player) {
        // Example: no effects gives 0.42 + 0.04 = 0.46. Slime gives 0.42 * 1.25 + 0.04 = 0.565.
        // The buffer is added after the block multiplier. Honey is lower than a full block, so
        // the player stands in its space; slime is a full block, so it is the one below.
        double maxJumpVelocity = 0.42;  // Normal minecraft jump velocity
        
        // Jump boost potion effect - each level adds 0.07
        if (player.hasPotionEffect(PotionEffectType.JUMP_BOOST)) {
            PotionEffect effect = player.getPotionEffect(PotionEffectType.JUMP_BOOST);
            if (effect != null) {
                maxJumpVelocity += 0.07 * (effect.getAmplifier() + 1);
            }
        }
        
        // Special blocks
        String blockName = player.getLocation().getBlock().getType().name();
        
        // Honey blocks reduce jump height
        if (blockName.contains("HONEY")) {
            maxJumpVelocity *= 0.85;
        }
        // Slime blocks bounce higher
        else if (player.getLocation().getBlock().getRelative(BlockFace.DOWN).getType().name().contains("SLIME")) {
            maxJumpVelocity *= 1.25;
        }
        
        // Add buffer for latency and lag
        maxJumpVelocity += 0.04;
        
        return maxJumpVelocity;
    }
    
    private int getMaxAirTicks(Player player) {
        // Example: slow falling gives 11 + 15 = 26 move events. Jump boost would add 2 per level,
        // but jump-boosted players are ignored before this.
        int maxAirTicks = 11;
        
        // Jump boost extends airtime
        if (player.hasPotionEffect(PotionEffectType.JUMP_BOOST)) {
            PotionEffect effect = player.getPotionEffect(PotionEffectType.JUMP_BOOST);
            if (effect != null) {
                maxAirTicks += 2 * (effect.getAmplifier() + 1);
            }
        }
        
        if (player.hasPotionEffect(PotionEffectType.SLOW_FALLING)) {
            maxAirTicks += 15;  // Much longer airtime
        }
        
        return maxAirTicks;
    }
    
    private boolean isLegitimateJump(Player player, double yVelocity) {
        return yVelocity <= getMaxJumpVelocity(player);
    }
    
    /**
     * Counts are never reset except on the ignore path, so after the first violation every later
     * one is reported.
     */
    private void handleViolation(Player player, String reason) {
        UUID playerId = player.getUniqueId();
        int violations = jumpViolationCount.getOrDefault(playerId, 0) + 1;
        jumpViolationCount.put(playerId, violations);
        
        // Require more than one violation before flagging
        if (violations > 1) {
            // The reason is passed inside the label, for example "Jump (High Jump)".
            plugin.getViolationManager().addViolation(player, 1, "Jump (" + reason + ")");
        }
    }
    
    private boolean shouldIgnorePlayer(Player player) {
        return player.isOp() || 
               player.hasPermission("witherac.bypass") ||
               player.getGameMode().toString().equals("CREATIVE") ||
               player.getGameMode().toString().equals("SPECTATOR") ||
               player.isFlying() || 
               player.isInsideVehicle() ||
               player.isGliding() ||
               player.isSwimming() ||
               player.hasPotionEffect(PotionEffectType.JUMP_BOOST) ||
               player.hasPotionEffect(PotionEffectType.LEVITATION);
    }
}
