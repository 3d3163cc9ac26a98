package com.telvenia.anticheat.detectors;

import com.telvenia.anticheat.WitherAC;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.potion.PotionEffectType;

/**
 * Infers a missed fall by summing downward Y changes between moves and watching for landings
 * without FALL damage.
 */
public class NoFallDetector implements Listener {
    
    private final WitherAC plugin;
    private final Map<UUID, Double> fallDistance = new HashMap<>();
    private final Map<UUID, Long> lastOnGroundTime = new HashMap<>();
    private final Map<UUID, Integer> noFallTicks = new HashMap<>();
    private final Map<UUID, Double> lastYPosition = new HashMap<>();
    private final Map<UUID, Boolean> tookFallDamage = new HashMap<>();
    private final Map<UUID, Boolean> shouldTakeDamage = new HashMap<>();
    private final Map<UUID, Double> trackedFallDistance = new HashMap<>();
    
    public NoFallDetector(WitherAC plugin) {
        this.plugin = plugin;
    }
    
    // Detect NoFall by tracking player Y position and landing state
    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        
        if (shouldIgnorePlayer(player)) return;
        
        checkFallState(player, event);
        
        // Update Y position
        lastYPosition.put(player.getUniqueId(), event.getTo().getY());
    }
    
    // Monitor fall damage events
    @EventHandler
    public void onEntityDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player)) return;
        
        Player player = (Player) event.getEntity();
        
        if (shouldIgnorePlayer(player)) return;
        
        // If player took fall damage, mark it
        if (event.getCause() == EntityDamageEvent.DamageCause.FALL) {
            // This flag is cleared only on a grounded move that does not descend.
            tookFallDamage.put(player.getUniqueId(), true);
            
            // Player took fall damage - reset counters
            noFallTicks.remove(player.getUniqueId());
        }
    }
    
    private void checkFallState(Player player, PlayerMoveEvent event) {
        UUID playerId = player.getUniqueId();
        boolean isOnGround = player.isOnGround();
        
        Double lastY = lastYPosition.get(playerId);
        if (lastY != null) {
            // Calculate fall distance
            double yDiff = lastY - event.getTo().getY();
            
            if (yDiff > 0) { // Falling
                double currentFallDistance = fallDistance.getOrDefault(playerId, 0.0) + yDiff;
                fallDistance.put(playerId, currentFallDistance);
                trackedFallDistance.put(playerId, currentFallDistance);
                
                // If falling more than 3 blocks and no damage negation should apply
                if (currentFallDistance > 3.0 && !hasFallDamageNegation(player)) {
                    shouldTakeDamage.put(playerId, true);
                    
                    // Player is on ground but didn't take fall damage
                    if (isOnGround && !tookFallDamage.getOrDefault(playerId, false)) {
                        int noFallCount = noFallTicks.getOrDefault(playerId, 0) + 1;
                        noFallTicks.put(playerId, noFallCount);
                        
                        // Alert if multiple consecutive ticks with no fall damage
                        if (noFallCount > 5) {
                            handleViolation(player, "NoFall");
                            
                            // Force apply fall damage directly, once for this fall
                            applyFallDamage(player, currentFallDistance);
                            tookFallDamage.put(playerId, true);
                        }
                    }
                }
            } else if (isOnGround) {
                // Reset fall tracking when on ground
                fallDistance.put(playerId, 0.0);
                tookFallDamage.put(playerId, false);
                shouldTakeDamage.put(playerId, false);
                noFallTicks.put(playerId, 0);
                trackedFallDistance.remove(playerId);
            }
        }
        
        // Update on-ground time
        if (isOnGround) {
            lastOnGroundTime.put(playerId, System.currentTimeMillis());
        }
    }
    
    private void applyFallDamage(Player player, double fallDistance) {
        if (player.getGameMode() == GameMode.CREATIVE || player.getGameMode() == GameMode.SPECTATOR) {
            return; // No damage in creative/spectator
        }
        
        // Calculate fall damage: one point per block beyond three
        double damage = Math.max(0, fallDistance - 3.0);
        
        if (damage > 0) {
            player.damage(damage); // Apply the damage
            plugin.getLogger().info("Applied " + damage + " fall damage to " + player.getName() + " for NoFall hack");
        }
    }
    
    private boolean hasFallDamageNegation(Player player) {
        // Blocks and effects that negate fall damage
        return player.hasPotionEffect(PotionEffectType.SLOW_FALLING) ||
               player.isSwimming() ||
               player.isGliding() ||
               player.isInsideVehicle() ||
               player.getGameMode() == GameMode.CREATIVE ||
               player.getGameMode() == GameMode.SPECTATOR ||
               isOnFallDamageNegationBlock(player);
    }
    
    /**
     * Materials are matched by name substring, so every variant whose name contains the word
     * counts.
     */
    private boolean isOnFallDamageNegationBlock(Player player) {
        // Check if player is near hay bales, slime blocks, beds, etc.
        String blockName = player.getLocation().getBlock().getType().name();
        
        if (blockName.contains("WATER") ||
               blockName.contains("LADDER") ||
               blockName.contains("VINE") ||
               blockName.contains("COBWEB") ||
               blockName.contains("HAY")) {
            return true;
        }
        
        // Additional checks for nearby blocks below the player
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                String nearbyBlock = player.getLocation().add(x, -1.0, z).getBlock().getType().name();
                // Hay is a full block too; bedrock's name holds "BED" but it negates nothing
                if (nearbyBlock.contains("SLIME") || nearbyBlock.contains("HAY")
                        || (nearbyBlock.contains("BED") && !nearbyBlock.contains("BEDROCK"))) {
                    return true;
                }
            }
        }
        return false;
    }
    
    private void handleViolation(Player player, String reason) {
        // Always reported as "NoFall" with weight 1 regardless of the reason passed in.
        plugin.getViolationManager().addViolation(player, 1, "NoFall");
    }
    
    /**
     * Also exempts levitation, which is not part of the damage-negation test.
     */
    private boolean shouldIgnorePlayer(Player player) {
        return player.isOp() ||
               player.hasPermission("witherac.bypass") ||
               player.getGameMode() == GameMode.CREATIVE ||
               player.getGameMode() == GameMode.SPECTATOR ||
               player.hasPotionEffect(PotionEffectType.SLOW_FALLING) ||
               player.isSwimming() ||
               player.isGliding() ||
               player.isFlying() ||
               player.isInsideVehicle() ||
               player.hasPotionEffect(PotionEffectType.LEVITATION);
    }
}
