/*
 * Tracks how far each player has dropped across move events, adding every downward step and
 * clearing the total on a grounded move that is not downward. A fall-damage event marks the player
 * as having taken damage. After a fall of more than 3 blocks with no negating effect or block,
 * grounded downward moves with no damage marked are counted; the sixth reports NoFall and applies
 * the damage here. The move handler stores the new Y only after the check, so each move is
 * measured against the previous move's destination.
 */
package com.telvenia.anticheat;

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

public class NoFallDetector implements Listener {

    private final WitherAC plugin;
    /**
     * Blocks dropped since the last grounded, non-downward move.
     */
    private final Map<UUID, Double> fallDistance = new HashMap<>();
    private final Map<UUID, Long> lastOnGroundTime = new HashMap<>();
    /**
     * Grounded downward moves after a long fall with no fall damage seen.
     */
    private final Map<UUID, Integer> noFallTicks = new HashMap<>();
    private final Map<UUID, Double> lastYPosition = new HashMap<>();
    private final Map<UUID, Boolean> tookFallDamage = new HashMap<>();
    private final Map<UUID, Boolean> shouldTakeDamage = new HashMap<>();
    private final Map<UUID, Double> trackedFallDistance = new HashMap<>();

    public NoFallDetector(WitherAC plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        // An ignored move does not store its Y, so the next tracked move is measured from the last
        // Y stored before it.
        if (shouldIgnorePlayer(player)) return;

        checkFallState(player, event);
        lastYPosition.put(player.getUniqueId(), event.getTo().getY());
    }

    @EventHandler
    public void onEntityDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player)) return;

        Player player = (Player) event.getEntity();
        if (shouldIgnorePlayer(player)) return;

        if (event.getCause() == EntityDamageEvent.DamageCause.FALL) {
            tookFallDamage.put(player.getUniqueId(), true);
            // Clearing the counter makes the next qualifying move start again from one.
            noFallTicks.remove(player.getUniqueId());
        }
    }

    private void checkFallState(Player player, PlayerMoveEvent event) {
        UUID playerId = player.getUniqueId();
        boolean isOnGround = player.isOnGround();

        // Track fall distance
        Double lastY = lastYPosition.get(playerId);

        // A player's first tracked move has no earlier Y and adds nothing.
        if (lastY != null) {
            // The drop since the last recorded move; positive means the player went down.
            double yDiff = lastY - event.getTo().getY();

            if (yDiff > 0) { // Falling
                // Example: drops of 1.5 and 2.0 blocks give 3.5, past the 3-block threshold below.
                double currentFallDistance = fallDistance.getOrDefault(playerId, 0.0) + yDiff;
                fallDistance.put(playerId, currentFallDistance);
                trackedFallDistance.put(playerId, currentFallDistance);

                // Check for fall damage negation
                if (currentFallDistance > 3 && !hasFallDamageNegation(player)) {
                    shouldTakeDamage.put(playerId, true);

                    // Counts only moves that are still downward yet report the player on the
                    // ground, and only while no fall damage is marked.
                    if (isOnGround && !tookFallDamage.getOrDefault(playerId, false)) {
                        int noFallCount = noFallTicks.getOrDefault(playerId, 0) + 1;
                        noFallTicks.put(playerId, noFallCount);

                        // The sixth such move reports; the count is reset only by a grounded
                        // non-downward move or a fall-damage event.
                        if (noFallCount > 5) {
                            handleViolation(player, "NoFall");
                            // Reapplies damage as blocks fallen minus 3, e.g. a 10-block fall
                            // deals 7 health points, once for this fall.
                            applyFallDamage(player, currentFallDistance);
                            // Marking damage stops further counting and reapplying for this fall.
                            tookFallDamage.put(playerId, true);
                        }
                    }
                }
            } else if (isOnGround) { // On ground
                // Only a grounded move that does not go down resets; a level or rising move in the
                // air keeps the accumulated distance.
                fallDistance.put(playerId, 0.0);
                tookFallDamage.put(playerId, false);
                shouldTakeDamage.put(playerId, false);
                noFallTicks.put(playerId, 0);
                trackedFallDistance.remove(playerId);
            }
        }

        if (isOnGround) {
            lastOnGroundTime.put(playerId, System.currentTimeMillis());
        }
    }

    private void applyFallDamage(Player player, double fallDistance) {
        if (player.getGameMode() != GameMode.CREATIVE && player.getGameMode() != GameMode.SPECTATOR) {
            double damage = Math.max(0, fallDistance - 3);
            if (damage > 0) {
                player.damage(damage);
                plugin.getLogger().info("Applied " + damage + " fall damage to " + player.getName() + " for NoFall hack");
            }
        }
    }

    private boolean hasFallDamageNegation(Player player) {
        return player.hasPotionEffect(PotionEffectType.SLOW_FALLING) ||
                player.isSwimming() ||
                player.isGliding() ||
                player.isInsideVehicle() ||
                player.getGameMode() == GameMode.CREATIVE ||
                player.getGameMode() == GameMode.SPECTATOR ||
                isOnFallDamageNegationBlock(player);
    }

    private boolean isOnFallDamageNegationBlock(Player player) {
        // Matches by substring of the material name of the block at the player's feet.
        String blockName = player.getLocation().getBlock().getType().name();
        if (blockName.contains("WATER") ||
                blockName.contains("LADDER") ||
                blockName.contains("VINE") ||
                blockName.contains("COBWEB") ||
                blockName.contains("HAY")) {
            return true;
        }

        // Check nearby blocks below for slime blocks or beds (bedrock's name holds "BED" too)
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                // Checks the 3 by 3 area one block below the feet.
                blockName = player.getLocation().add(x, -1, z).getBlock().getType().name();
                if (blockName.contains("SLIME") || (blockName.contains("BED") && !blockName.contains("BEDROCK"))) {
                    return true;
                }
            }
        }
        return false;
    }

    private void handleViolation(Player player, String reason) {
        // Reports with weight 1 on every call, with no threshold here.
        plugin.getViolationManager().addViolation(player, 1, "NoFall (" + reason + ")");
    }

    private boolean shouldIgnorePlayer(Player player) {
        // Slow falling, swimming and gliding also skip the whole move, so no state is updated
        // then.
        return player.isOp() ||
                player.hasPermission("witherac.bypass") ||
                player.getGameMode() == GameMode.CREATIVE ||
                player.getGameMode() == GameMode.SPECTATOR ||
                player.hasPotionEffect(PotionEffectType.SLOW_FALLING) ||
                player.isSwimming() ||
                player.isGliding();
    }
}
