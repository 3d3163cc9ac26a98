/*
 * Watches movement for players crossing the surface of water without swimming and reports
 * one-point "Jesus" violations to the violation manager. isWalkingOnWater needs all of the
 * following: water directly below the feet, no water at the feet, enough horizontal speed, no real
 * drop, and no solid block in the nine blocks one level down around the player. onPlayerMove
 * counts matching moves in a row and reports every move after the fourth. Swimming records a time
 * that exempts the moves of the next 200 ms.
 */
package com.telvenia.anticheat;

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
     * Number of moves in a row judged as walking on water.
     */
    private final Map<UUID, Integer> waterWalkTicks = new HashMap<>();
    private final Map<UUID, Integer> validSwimTicks = new HashMap<>();
    /**
     * Last time each player was seen swimming, in milliseconds.
     */
    private final Map<UUID, Long> lastInWaterTime = new HashMap<>();
    
    public JesusDetector(WitherAC plugin) {
        this.plugin = plugin;
    }
    
    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        if (shouldIgnorePlayer(player)) {
            waterWalkTicks.remove(player.getUniqueId());
            return;
        }
        
        if (isWalkingOnWater(player, event)) {
            UUID playerId = player.getUniqueId();
            int ticks = waterWalkTicks.getOrDefault(playerId, 0) + 1;
            waterWalkTicks.put(playerId, ticks);
            
            // The fifth matching move in a row reports, and so does each matching move after it
            // until a non-matching move clears the count.
            if (ticks > 4) { 
                plugin.getViolationManager().addViolation(player, 1, "Jesus");
            }
        } else {
            waterWalkTicks.remove(player.getUniqueId());
        }
    }
    
    private boolean isWalkingOnWater(Player player, PlayerMoveEvent event) {
        if (player.isFlying() || player.isInsideVehicle() || player.isGliding()) {
            return false;
        }
        
        // Records the time while swimming, so the grace period below starts from the most recent
        // swimming move.
        if (player.isSwimming()) {
            lastInWaterTime.put(player.getUniqueId(), System.currentTimeMillis());
            return false;
        }
        
        Long lastSwim = lastInWaterTime.get(player.getUniqueId());
        // Moves within 200 ms of the last swimming move are never flagged.
        if (lastSwim != null && System.currentTimeMillis() - lastSwim < 200) {
            return false;
        }
        
        Block feetBlock = player.getLocation().getBlock();
        Block belowBlock = feetBlock.getRelative(BlockFace.DOWN);
        
        // The feet must be out of the water; a swimmer at the surface has them in it
        if (belowBlock.getType() == Material.WATER && feetBlock.getType() != Material.WATER) {
            // Dolphin's Grace exempts the move.
            if (player.hasPotionEffect(PotionEffectType.DOLPHINS_GRACE)) return false;
            
            Vector from = event.getFrom().toVector();
            Vector to = event.getTo().toVector();
            Vector movement = to.subtract(from);
            
            double horizontalMovement = Math.sqrt(movement.getX() * movement.getX() + 
                                               movement.getZ() * movement.getZ());
            
            // Horizontal speed must be above 0.05 per move and the vertical change no lower than
            // -0.1; a player sinking faster is not flagged.
            if (horizontalMovement > 0.05 && movement.getY() >= -0.1) {
                if (player.isInsideVehicle()) return false;
                
                boolean onValidBlock = false;
                // Scans offsets -1 to 1 on x and z one block below the player's location; a fresh
                // location is fetched on each pass because add changes the Location it is called
                // on.
                for (int x = -1; x <= 1; x++) {
                    for (int z = -1; z <= 1; z++) {
                        Block nearby = player.getLocation().add(x, -1, z).getBlock();
                        if (isSolidBlock(nearby)) {
                            onValidBlock = true;
                            // This break leaves only the inner loop; the check after it ends the
                            // outer loop.
                            break;
                        }
                    }
                    if (onValidBlock) break;
                }
                
                if (!onValidBlock) {
                    // Two patterns count: a level glide faster than 0.15, or a rise above 0.01
                    // faster than 0.25. A move of (0.2, 0, 0) matches the first, (0.3, 0.05, 0)
                    // matches the second, and a level move of 0.1 matches neither.
                    if (Math.abs(movement.getY()) < 0.02 && horizontalMovement > 0.15) {
                        return true;
                    }
                    
                    if (movement.getY() > 0.01 && horizontalMovement > 0.25) {
                        return true;
                    }
                }
            }
        } else {
            validSwimTicks.remove(player.getUniqueId());
        }
        
        return false;
    }
    
    /**
     * A block is solid here when Material.isSolid holds and the block is not water, lava or any of
     * the three air types.
     */
    private boolean isSolidBlock(Block block) {
        Material type = block.getType();
        return type.isSolid() && 
               type != Material.WATER && 
               type != Material.LAVA &&
               type != Material.AIR &&
               type != Material.CAVE_AIR &&
               type != Material.VOID_AIR;
    }
    
    /**
     * Skips operators, the bypass permission, creative or spectator mode, active flight, vehicles
     * and gliding; onPlayerMove clears the walk count when any of these apply.
     */
    private boolean shouldIgnorePlayer(Player player) {
        return player.isOp() || 
               player.hasPermission("witherac.bypass") ||
               player.getGameMode().toString().equals("CREATIVE") ||
               player.getGameMode().toString().equals("SPECTATOR") ||
               player.isFlying() ||
               player.isInsideVehicle() ||
               player.isGliding();
    }
}
