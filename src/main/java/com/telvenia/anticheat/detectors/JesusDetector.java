/*
 * Detects players moving across the surface of water without swimming and reports them to the
 * plugin's violation manager. onPlayerMove calls isWalkingOnWater for each move of a player who is
 * not exempt and counts consecutive positive results, reporting each one after the fourth; any
 * other move clears the count. isWalkingOnWater records swim times in lastInWaterTime to give a
 * short grace period, and keeps a per-player counter, swimJumpBuffer, that lets a few upward moves
 * pass before a move is judged. A move is judged only when plain water lies directly under the
 * feet and no solid block sits in the surrounding 3x3 layer.
 */
package com.telvenia.anticheat.detectors;

import com.telvenia.anticheat.WitherAC;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public class JesusDetector implements Listener {
    
    private final WitherAC plugin;
    /**
     * Consecutive moves judged as water walking; an absent entry means zero.
     */
    private final Map<UUID, Integer> waterWalkTicks = new HashMap<>();
    private final Map<UUID, Integer> validSwimTicks = new HashMap<>();
    /**
     * Last time each player was seen swimming, in milliseconds.
     */
    private final Map<UUID, Long> lastInWaterTime = new HashMap<>();
    /**
     * Consecutive rising moves over open water that were let through; reset to zero or removed
     * when the pattern breaks.
     */
    private final Map<UUID, Integer> swimJumpBuffer = new HashMap<>();
    
    public JesusDetector(WitherAC plugin) {
        this.plugin = plugin;
    }
    
    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        
        if (shouldIgnorePlayer(player)) {
            // Exempt players lose their walk count and jump buffer, so both start from zero
            // afterwards.
            waterWalkTicks.remove(player.getUniqueId());
            swimJumpBuffer.remove(player.getUniqueId());
            return;
        }
        
        if (isWalkingOnWater(player, event)) {
            UUID playerId = player.getUniqueId();
            int ticks = waterWalkTicks.getOrDefault(playerId, 0) + 1;
            waterWalkTicks.put(playerId, ticks);
            
            // Example: the fifth consecutive judged move adds the first violation, and each
            // further one adds another.
            if (ticks > 4) {  // Flag after more than 4 ticks
                plugin.getViolationManager().addViolation(player, 1, "Jesus");
            }
        } else {
            waterWalkTicks.remove(player.getUniqueId());
        }
    }
    
    private boolean isWalkingOnWater(Player player, PlayerMoveEvent event) {
        // Skip checks for flying/vehicles/gliding
        if (player.isFlying() || player.isInsideVehicle() || player.isGliding()) {
            return false;
        }
        
        // Update water swim time
        if (player.isSwimming()) {
            // Swimming refreshes the grace timestamp and clears the jump buffer.
            lastInWaterTime.put(player.getUniqueId(), System.currentTimeMillis());
            swimJumpBuffer.remove(player.getUniqueId());
            return false;
        }
        
        // Give 150ms grace period after swimming
        Long lastSwim = lastInWaterTime.get(player.getUniqueId());
        // Example: a move 100 ms after the last swimming move is skipped; one at 150 ms or later
        // is judged.
        if (lastSwim != null && System.currentTimeMillis() - lastSwim < 150) {
            return false;
        }
        
        Block feetBlock = player.getLocation().getBlock();
        // The player's block position is the block at the feet, so this is the block they would
        // stand on.
        Block belowBlock = feetBlock.getRelative(BlockFace.DOWN);
        
        // Only plain WATER directly below the feet counts, with the feet out of the water;
        // waterlogged blocks and other fluids are not checked.
        if (belowBlock.getType() == Material.WATER && feetBlock.getType() != Material.WATER) {
            // If player has Dolphin's Grace, they can swim faster - give exemption
            if (player.hasPotionEffect(PotionEffectType.DOLPHINS_GRACE)) {
                return false;
            }
            
            Vector from = event.getFrom().toVector();
            Vector to = event.getTo().toVector();
            Vector movement = to.subtract(from);
            
            // Only the X and Z parts of the step count here.
            double horizontalMovement = Math.sqrt(movement.getX() * movement.getX() + movement.getZ() * movement.getZ());
            
            // Moves with at least 0.02 of horizontal distance that are not dropping faster than
            // 0.08 go on to the checks.
            if (horizontalMovement > 0.02 && movement.getY() >= -0.08) {
                if (player.isInsideVehicle()) {
                    return false;
                }
                
                // Check if player is on valid ground nearby
                boolean onValidBlock = false;
                for (int x = -1; x <= 1; x++) {
                    for (int z = -1; z <= 1; z++) {
                        // Scans the nine blocks on the layer below the feet, centred on the water
                        // block; any solid one means the player may be standing on an edge, so the
                        // move is not judged.
                        Block nearby = player.getLocation().add(x, -1, z).getBlock();
                        if (isSolidBlock(nearby)) {
                            onValidBlock = true;
                            break;
                        }
                    }
                    if (onValidBlock) break;
                }
                
                if (!onValidBlock) {
                    // Allow buffer for jumping into water (up to 3 ticks)
                    if (player.getVelocity().getY() > 0.1 && horizontalMovement < 0.2) {
                        int buffer = swimJumpBuffer.getOrDefault(player.getUniqueId(), 0) + 1;
                        swimJumpBuffer.put(player.getUniqueId(), buffer);
                        if (buffer <= 3) {
                            return false;
                        }
                    } else {
                        // Any other move over open water resets the buffer to zero.
                        swimJumpBuffer.put(player.getUniqueId(), 0);
                    }
                    
                    // Player can't be walking horizontally at the same Y level over water
                    if (Math.abs(movement.getY()) < 0.02 && horizontalMovement > 0.15) {
                        return true;
                    }
                    
                    // Check for slightly rising movement at water surface level
                    if (movement.getY() > 0.01 && horizontalMovement > 0.2) {
                        // Example: a rise of 0.02 with 0.25 of horizontal movement is flagged.
                        return true;
                    }
                    
                    // Any remaining step faster than 0.12 horizontally is flagged; for example,
                    // 0.13 with a drop of 0.05 is flagged, while 0.1 is not.
                    if (horizontalMovement > 0.12) {
                        return true;
                    }
                } else {
                    // A solid neighbour also resets the buffer.
                    swimJumpBuffer.put(player.getUniqueId(), 0);
                }
            }
        } else {
            // When the feet are not directly above plain water, these per-player counters are
            // removed.
            validSwimTicks.remove(player.getUniqueId());
            swimJumpBuffer.remove(player.getUniqueId());
        }
        
        return false;
    }
    
    private boolean isSolidBlock(Block block) {
        Material type = block.getType();
        // Requires a solid material and also excludes water, lava and the three air materials.
        return type.isSolid() && 
               type != Material.WATER && 
               type != Material.LAVA &&
               type != Material.AIR &&
               type != Material.CAVE_AIR &&
               type != Material.VOID_AIR;
    }
    
    private boolean shouldIgnorePlayer(Player player) {
        // Operators, bypass holders, creative and spectator players, flying or gliding players,
        // passengers and anyone with dolphin's grace or jump boost are skipped.
        return player.isOp() || 
               player.hasPermission("witherac.bypass") ||
               player.getGameMode().toString().equals("CREATIVE") ||
               player.getGameMode().toString().equals("SPECTATOR") ||
               player.isFlying() || 
               player.isInsideVehicle() ||
               player.isGliding() ||
               player.hasPotionEffect(PotionEffectType.DOLPHINS_GRACE) ||
               player.hasPotionEffect(PotionEffectType.JUMP_BOOST);
    }
}
