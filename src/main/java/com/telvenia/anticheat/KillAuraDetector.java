/*
 * Runs five checks on every hit a player lands, in a fixed order: reach, aim angle, target
 * switching, hit frequency and distance jumps. The first check that fires goes to handleViolation
 * and ends the handler. Per-player state lives in maps keyed by UUID, and the last hit's time,
 * target and distance are written only after all checks pass. violationLevel is shared by the
 * distance-jump check and handleViolation, which reports only once that tally passes 2.
 */
package com.telvenia.anticheat;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.util.Vector;

public class KillAuraDetector implements Listener {

    private final WitherAC plugin;
    /**
     * Read by the target-switch check; lastHitTimestamp is written with the same value and is read
     * by the hit-frequency check.
     */
    private final Map<UUID, Long> lastHitTime = new HashMap<>();
    private final Map<UUID, Entity> lastTarget = new HashMap<>();
    private final Map<UUID, Integer> targetSwitchCount = new HashMap<>();
    /**
     * Holds the cosine between aim and target direction, not an angle, and is written only for
     * hits aimed more than 60 degrees off.
     */
    private final Map<UUID, Double> lastHitAngle = new HashMap<>();
    private final Map<UUID, Integer> violationLevel = new HashMap<>();
    private final Map<UUID, Integer> hitFrequency = new HashMap<>();
    private final Map<UUID, Long> lastHitTimestamp = new HashMap<>();
    private final Map<UUID, Double> lastHitDistance = new HashMap<>();

    public KillAuraDetector(WitherAC plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        // Only direct hits by a player count; projectile and other indirect damage is skipped.
        if (!(event.getDamager() instanceof Player)) return;

        Player player = (Player) event.getDamager();
        if (shouldIgnorePlayer(player)) return;

        Entity target = event.getEntity();
        UUID playerId = player.getUniqueId();
        long currentTime = System.currentTimeMillis();

        // Reach hacking detection
        if (isReachHacking(player, target)) {
            // A check that fires ends the handler, so later checks neither run nor move their
            // counters, and the tracking data keeps the previous hit.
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

        // Pattern detection
        if (isHitPatternHacking(player, target, currentTime)) {
            handleViolation(player, "Hit Pattern");
            return;
        }

        // Update tracking data
        lastHitTime.put(playerId, currentTime);
        // Reached only when every check passed, so a flagged hit is never the reference for the
        // next one.
        lastTarget.put(playerId, target);
        lastHitTimestamp.put(playerId, currentTime);
        lastHitDistance.put(playerId, player.getLocation().distance(target.getLocation()));
    }

    private boolean isReachHacking(Player player, Entity target) {
        double distance = player.getLocation().distance(target.getLocation());
        double maxReach = 3.0;

        // Reach allowance from several factors
        if (player.isSprinting()) {
            maxReach += 0.3;
        }

        // Check if player is moving towards target
        Vector playerVelocity = player.getVelocity();
        Vector targetVelocity = target.getVelocity();
        Vector relativeVelocity = targetVelocity.subtract(playerVelocity);

        // Player minus target points from the target to the player, so a positive dot product
        // means the target's velocity relative to the player closes the gap, earning 0.5 extra
        // block.
        if (relativeVelocity.dot(player.getLocation().toVector().subtract(target.getLocation().toVector())) > 0) {
            maxReach += 0.5;
        }

        // Example: sprinting with the gap closing allows 3.0 + 0.3 + 0.5 + 0.5 = 4.3 blocks, so a
        // hit at 4.4 fires; standing still allows 3.5.
        return distance > maxReach + 0.5; // 0.5 tolerance
    }

    private boolean isAngleHacking(Player player, Entity target) {
        Vector playerLook = player.getLocation().getDirection();
        Vector toTarget = target.getLocation().toVector().subtract(player.getLocation().toVector()).normalize();
        // Both vectors are unit length, so this is a cosine; below 0.5 means more than 60 degrees
        // off aim.
        double dotProduct = playerLook.dot(toTarget);

        if (dotProduct < 0.5) {
            UUID playerId = player.getUniqueId();
            Double lastAngle = lastHitAngle.get(playerId);

            // Check for sudden angle changes
            lastHitAngle.put(playerId, dotProduct);
            // Any stored value is below 0.5, so this fires on every off-aim hit after an earlier
            // one, even with aimed hits between them.
            return lastAngle != null && lastAngle < 0.5 && dotProduct < 0.5;
        }
        return false;
    }

    private boolean isTargetSwitching(Player player, Entity target, long currentTime) {
        UUID playerId = player.getUniqueId();
        Entity lastTarg = lastTarget.get(playerId);
        Long lastTime = lastHitTime.get(playerId);

        if (lastTarg != null && lastTime != null && !lastTarg.equals(target)) {
            long timeDiff = currentTime - lastTime;

            if (timeDiff < 50) { // 50ms window
                int switchCount = targetSwitchCount.getOrDefault(playerId, 0) + 1;
                targetSwitchCount.put(playerId, switchCount);

                // The third switch in a row, each under 50 ms after the last passed hit, fires and
                // resets; a slower switch restarts the run, and same-target hits leave it
                // unchanged.
                if (switchCount > 2) {
                    targetSwitchCount.put(playerId, 0);
                    return true;
                }
            } else {
                targetSwitchCount.put(playerId, 0);
            }
        }
        return false;
    }

    private boolean isHitFrequencyHacking(Player player, long currentTime) {
        UUID playerId = player.getUniqueId();
        Long lastTimestamp = lastHitTimestamp.get(playerId);

        if (lastTimestamp != null) {
            long timeDiff = currentTime - lastTimestamp;

            if (timeDiff < 50) { // 50ms window
                int frequency = hitFrequency.getOrDefault(playerId, 0) + 1;
                hitFrequency.put(playerId, frequency);

                // The fourth quick hit in a row fires; gaps are measured from the last hit that
                // passed all checks, since a flagged hit does not refresh lastHitTimestamp.
                if (frequency > 3) {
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

        if (lastDist != null) {
            double currentDist = player.getLocation().distance(target.getLocation());
            double distanceDiff = Math.abs(currentDist - lastDist);

            // Detect suspicious distance patterns: a change of more than the 3-block base reach
            if (distanceDiff > 3.0) {
                // This counter is shared with handleViolation, so distance jumps and flagged
                // checks add to the same tally; it is kept when this fires, so that
                // handleViolation reports it.
                int violations = violationLevel.getOrDefault(playerId, 0) + 1;
                violationLevel.put(playerId, violations);

                // Example: three jumps over 3 blocks in a row raise the tally to 3 and fire;
                // handleViolation then adds one more, making 4, and reports.
                if (violations > 2) {
                    return true;
                }
            } else {
                // A steady distance clears the shared tally, including counts that handleViolation
                // added for other reasons.
                violationLevel.put(playerId, 0);
            }
        }
        return false;
    }

    /**
     * Reports only from the third accumulated violation onward, and the count is never reset here
     * except by a hit-pattern check that sees a steady distance.
     */
    private void handleViolation(Player player, String reason) {
        UUID playerId = player.getUniqueId();
        // One tally serves every reason, so two angle flags and one reach flag together reach the
        // reporting threshold.
        int violations = violationLevel.getOrDefault(playerId, 0) + 1;
        violationLevel.put(playerId, violations);

        if (violations > 2) {
            plugin.getViolationManager().addViolation(player, 1, "KillAura (" + reason + ")");
        }
    }

    private boolean shouldIgnorePlayer(Player player) {
        return player.isOp() ||
                player.hasPermission("witherac.bypass") ||
                player.getGameMode().toString().equals("CREATIVE") ||
                player.getGameMode().toString().equals("SPECTATOR");
    }
}
