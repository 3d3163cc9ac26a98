/*
 * Measures the wall-clock gap between a player's consecutive move events. Gaps under 45 ms build a
 * consecutive run, and the sixth reports Timer Speed and ends the handler before movement tracking
 * and before the move time is stored. Otherwise, a move longer than 0.1 block that arrives under
 * 10 ms after the previous one is compared with the previous move's distance. A run of near-equal
 * distances reports from its fourth.
 */
package com.telvenia.anticheat;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;

public class TimerDetector implements Listener {

    private final WitherAC plugin;
    private final Map<UUID, Long> lastMoveTime = new HashMap<>();
    private final Map<UUID, Integer> tickCounter = new HashMap<>();
    /**
     * Full distance of the previous tracked move, vertical included.
     */
    private final Map<UUID, Double> movementDistance = new HashMap<>();
    private final Map<UUID, Integer> violationLevel = new HashMap<>();

    // Constants for timing analysis
    private static final long EXPECTED_TICK_TIME = 50; // 50ms per tick (20 Hz)
    private static final double MAX_DEVIATION = 0.1;    // 10% deviation allowed

    public TimerDetector(WitherAC plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        if (shouldIgnorePlayer(player)) return;

        UUID playerId = player.getUniqueId();
        long currentTime = System.currentTimeMillis();
        // The first move has no earlier time and is only recorded.
        Long lastTime = lastMoveTime.get(playerId);

        if (lastTime != null) {
            long timeDiff = currentTime - lastTime;

            // Check for timer speed hack
            if (isTimerHacking(player, timeDiff)) {
                handleViolation(player, "Timer Speed");
                // A flagged move leaves lastMoveTime unchanged, so the next gap is measured from
                // the move before it.
                return;
            }

            // Track movement patterns
            trackMovement(player, event, timeDiff);
        }

        lastMoveTime.put(playerId, currentTime);
    }

    private boolean isTimerHacking(Player player, long timeDiff) {
        UUID playerId = player.getUniqueId();

        // Check if time difference is suspiciously short
        if (timeDiff < EXPECTED_TICK_TIME * (1 - MAX_DEVIATION)) { // More than 10% faster
            // Counts gaps under 50 × 0.9 = 45 ms: a 44 ms gap counts, 45 does not.
            int ticks = tickCounter.getOrDefault(playerId, 0) + 1;
            tickCounter.put(playerId, ticks);

            // If we see consistent rapid ticks
            if (ticks > 5) {
                tickCounter.put(playerId, 0);
                return true;
            }
        } else if (timeDiff > EXPECTED_TICK_TIME * 2 * (1 + MAX_DEVIATION)) { // More than twice the expected interval, plus 10%
            // Reset tick counter on slow timing
            tickCounter.put(playerId, 0);
        } else {
            // Like the slow branch, this resets, so any gap of 45 ms or more clears the run.
            tickCounter.put(playerId, 0);
        }

        return false;
    }

    private void trackMovement(Player player, PlayerMoveEvent event, long timeDiff) {
        UUID playerId = player.getUniqueId();
        double distance = event.getFrom().distance(event.getTo());

        // Check movement patterns for timer hacks against the previous move
        if (distance > 0.1 && timeDiff < 10) { // Suspicious movement speed
            // Runs before movementDistance is overwritten, so the comparison uses the previous
            // move's distance.
            checkMovementPattern(player, distance, timeDiff);
        }

        // Store movement distance for pattern analysis
        movementDistance.put(playerId, distance);
    }

    private void checkMovementPattern(Player player, double distance, long timeDiff) {
        UUID playerId = player.getUniqueId();
        Double lastDistance = movementDistance.get(playerId);

        if (lastDistance != null) {
            // Compare movement patterns
            double distanceRatio = distance / lastDistance;
            // Within 5%: 0.30 then 0.31 gives 1.033 and counts; 0.30 then 0.32 gives 1.067 and
            // resets.
            if (Math.abs(distanceRatio - 1.0) < 0.05) { // Too consistent movement
                int violations = violationLevel.getOrDefault(playerId, 0) + 1;
                violationLevel.put(playerId, violations);

                // The fourth near-equal move in a row reports, as does each after it; moves that
                // skip the comparison leave the run as it is.
                if (violations > 3) {
                    handleViolation(player, "Movement Pattern Anomaly");
                }
            } else {
                violationLevel.put(playerId, 0);
            }
        }
    }

    private void handleViolation(Player player, String reason) {
        plugin.getViolationManager().addViolation(player, 1, "Timer (" + reason + ")");
    }

    private boolean shouldIgnorePlayer(Player player) {
        return player.isOp() ||
                player.hasPermission("witherac.bypass") ||
                player.getGameMode().toString().equals("CREATIVE") ||
                player.getGameMode().toString().equals("SPECTATOR");
    }
}
