/*
 * Compares each move's horizontal distance with a limit built from a base walking speed adjusted
 * for Speed and Slowness. That limit is then multiplied up for sprinting, Dolphin's Grace,
 * swimming, strafing and soul sand. Moves over the limit pass further tests before counting as too
 * fast. Too-fast moves build a consecutive run that an acceptable move clears, and every move
 * after the eighth in a run reports a violation. Ignored players have their run cleared but their
 * other per-player state kept.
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

public class SpeedDetector implements Listener {

    private final WitherAC plugin;
    private final Map<UUID, Integer> speedTicks = new HashMap<>();
    /**
     * Previous move's horizontal distance, stored before the current move is judged.
     */
    private final Map<UUID, Double> lastDistance = new HashMap<>();
    /**
     * Consecutive moves over six times the limit, tolerated until there are ten of them.
     */
    private final Map<UUID, Integer> validMovementTicks = new HashMap<>();
    private final Map<UUID, Integer> sprintTicks = new HashMap<>();
    private final Map<UUID, Long> lastSprintTime = new HashMap<>();
    private final Map<UUID, Integer> allowedSpeedTicks = new HashMap<>();

    public SpeedDetector(WitherAC plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        if (shouldIgnorePlayer(player)) {
            speedTicks.remove(player.getUniqueId());
            allowedSpeedTicks.remove(player.getUniqueId());
            return;
        }

        if (isMovingTooFast(player, event)) {
            UUID playerId = player.getUniqueId();
            int ticks = speedTicks.getOrDefault(playerId, 0) + 1;
            speedTicks.put(playerId, ticks);

            // Example: the ninth too-fast move in a row reports, and so does each following one.
            if (ticks > 8) {
                plugin.getViolationManager().addViolation(player, 1, "Speed");
            }
        } else {
            speedTicks.remove(player.getUniqueId());
            UUID playerId = player.getUniqueId();
            int allowedTicks = allowedSpeedTicks.getOrDefault(playerId, 0) + 1;
            if (allowedTicks < 20) {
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
        // Vertical motion is left out, so jumps and falls do not count.
        double horizontalDistance = Math.sqrt(movement.getX() * movement.getX() + movement.getZ() * movement.getZ());

        UUID playerId = player.getUniqueId();
        Double lastDist = lastDistance.get(playerId);
        lastDistance.put(playerId, horizontalDistance);

        double maxSpeed = getMaxSpeed(player);

        // Handle sprinting
        if (player.isSprinting()) {
            int sprintCount = sprintTicks.getOrDefault(playerId, 0) + 1;
            sprintTicks.put(playerId, sprintCount);

            // Give grace period for sprinting start
            if (sprintCount <= 20) {
                // Example: a plain 0.22 limit becomes 0.396 for the first 20 sprinting moves and
                // 0.352 afterwards.
                maxSpeed *= 1.8;
            } else {
                maxSpeed *= 1.6;
            }
            lastSprintTime.put(playerId, System.currentTimeMillis());
        } else {
            // A non-sprinting move restarts the sprint count, and within 300 ms of the last
            // sprinting move it still gets 1.4 times.
            sprintTicks.put(playerId, 0);
            Long lastSprint = lastSprintTime.get(playerId);
            if (lastSprint != null && System.currentTimeMillis() - lastSprint < 300) {
                maxSpeed *= 1.4;
            }
        }

        // Handle Dolphin's Grace with enhanced multiplier
        if (player.hasPotionEffect(PotionEffectType.DOLPHINS_GRACE)) {
            // The multipliers compound: Dolphin's Grace in liquid gives 10 times, e.g. 0.22
            // becomes 2.2, and swimming triples that again.
            maxSpeed *= 4.0;
            if (player.getLocation().getBlock().isLiquid()) {
                maxSpeed *= 2.5;
            }
        }

        // Handle swimming
        if (player.isSwimming()) {
            maxSpeed *= 3.0;
        }

        // Additional checks for strafing
        if (isStrafing(player, movement)) {
            maxSpeed *= 1.3;
        }

        // Handle speed-boosting blocks
        if (isOnSoulSpeedBlock(player)) {
            maxSpeed *= 1.5;
        }

        if (horizontalDistance > maxSpeed) {
            // Additional checks before flagging
            if (isOnSlipperySurface(player)) {
                // On a block whose name holds ICE, FROSTED or SLIME, only a move over four times
                // the limit counts, skipping the tests below.
                return horizontalDistance > maxSpeed * 4.0;
            }

            // Tolerate a short run of extremely large moves before flagging them
            if (horizontalDistance > maxSpeed * 6.0) {
                validMovementTicks.put(playerId, validMovementTicks.getOrDefault(playerId, 0) + 1);
                // The first nine such moves in a row are let through; from the tenth they continue
                // and, being over twice the limit, count. Any non-slippery move at or below six
                // times the limit clears this run.
                if (validMovementTicks.get(playerId) < 10) {
                    return false;
                }
            } else {
                validMovementTicks.remove(playerId);
            }

            // Check for sudden speed changes with enhanced threshold
            if (lastDist != null && lastDist > maxSpeed && horizontalDistance > maxSpeed && horizontalDistance > maxSpeed * 1.5) {
                // Reduces to: this move is over 1.5 times the limit and the previous move's
                // distance was over this move's limit. With the check below, a move up to 1.5
                // times the limit is never flagged, and one between 1.5 and 2 times only after
                // another fast move.
                return true;
            }

            if (horizontalDistance > maxSpeed * 2.0) {
                return true;
            }
            return false;
        } else {
            validMovementTicks.remove(playerId);
            return false;
        }
    }

    private boolean isStrafing(Player player, Vector movement) {
        // Calculate perpendicular movement relative to look direction
        Vector lookDirection = player.getLocation().getDirection();
        lookDirection.setY(0);
        lookDirection.normalize();

        // The look direction turned 90 degrees about the vertical axis.
        Vector rightDirection = new Vector(-lookDirection.getZ(), 0, lookDirection.getX());
        Vector horizontalMovement = new Vector(movement.getX(), 0, movement.getZ());
        horizontalMovement.normalize();

        double dotProduct = Math.abs(horizontalMovement.dot(rightDirection));
        // An absolute dot product above 0.7 means the move is within about 45 degrees of sideways.
        return dotProduct > 0.7; // Consider as strafing if movement is mostly perpendicular
    }

    private boolean isOnSoulSpeedBlock(Player player) {
        String blockName = player.getLocation().getBlock().getType().name();
        // Tested on the block at the player's feet position.
        return blockName.contains("SOUL") && blockName.contains("SAND");
    }

    private double getMaxSpeed(Player player) {
        // In blocks per move event.
        double baseSpeed = 0.22; // Base walking speed

        // Check for speed potion effects
        if (player.hasPotionEffect(PotionEffectType.SPEED)) {
            PotionEffect effect = player.getPotionEffect(PotionEffectType.SPEED);
            if (effect != null) {
                // Amplifier 0 is level I, so each level adds 30%: Speed II gives 0.22 × 1.6 =
                // 0.352.
                baseSpeed *= (1 + (0.3 * (effect.getAmplifier() + 1)));
            }
        }

        // Check for slowness effect
        if (player.hasPotionEffect(PotionEffectType.SLOWNESS)) {
            PotionEffect effect = player.getPotionEffect(PotionEffectType.SLOWNESS);
            if (effect != null) {
                // Each Slowness level takes 25%, down to a quarter of the base speed at level III;
                // higher levels keep that quarter, so the limit never reaches zero.
                baseSpeed *= Math.max(0.25, 1 - (0.25 * (effect.getAmplifier() + 1)));
            }
        }

        return baseSpeed;
    }

    private boolean isOnSlipperySurface(Player player) {
        String blockName = player.getLocation().getBlock().getType().name();
        return (blockName.contains("ICE") ||
                blockName.contains("FROSTED") ||
                blockName.contains("SLIME"));
    }

    private boolean shouldIgnorePlayer(Player player) {
        // Flying, riding and gliding also skip the check and clear the run.
        return player.isOp() ||
                player.hasPermission("witherac.bypass") ||
                player.getGameMode().toString().equals("CREATIVE") ||
                player.getGameMode().toString().equals("SPECTATOR") ||
                player.isFlying() ||
                player.isInsideVehicle() ||
                player.isGliding();
    }
}
