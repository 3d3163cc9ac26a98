package com.telvenia.anticheat.detectors;

import com.telvenia.anticheat.WitherAC;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;

public class TimerDetector implements Listener {
    private final WitherAC plugin;
    
    // Tracking maps
    private final Map<UUID, Long> lastMoveTime = new HashMap<>();
    private final Map<UUID, Integer> tickCounter = new HashMap<>();
    private final Map<UUID, Double> movementDistance = new HashMap<>();
    private final Map<UUID, Integer> violationLevel = new HashMap<>();
    private final Map<UUID, Long> lastViolationTime = new HashMap<>();
    private final Map<UUID, Integer> lagSpikeCounter = new HashMap<>();
    private final Map<UUID, Long> lastLagSpikeTime = new HashMap<>();
    private final Map<UUID, Integer> consistentFastTicks = new HashMap<>();
    
    // Thresholds and constants
    private static final long EXPECTED_TICK_TIME = 50L; // 50ms = 1 tick
    /**
     * Not read anywhere in this class; the fast-update cutoff below uses a fixed 0.85 factor
     * instead.
     */
    private static final double MAX_DEVIATION = 0.15; // 15% deviation
    private static final long LAG_SPIKE_THRESHOLD = 250L; // 250ms
    private static final long CONNECTION_ISSUE_THRESHOLD = 1000L; // 1 second for connection issues
    
    public TimerDetector(WitherAC plugin) {
        this.plugin = plugin;
    }
    
    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        
        // Skip if player should be ignored
        if (shouldIgnorePlayer(player)) return;
        
        UUID playerId = player.getUniqueId();
        long currentTime = System.currentTimeMillis();
        
        Long lastTime = lastMoveTime.get(playerId);
        if (lastTime != null) {
            long timeDiff = currentTime - lastTime;
            
            // Perform timer check
            if (isTimerHacking(player, timeDiff)) {
                // Returning here skips trackMovement and the lastMoveTime update, so the next gap
                // is measured from the update before the flagged one.
                handleViolation(player, "Timer Speed");
                return;
            }
            
            // Track movement for other checks
            trackMovement(player, event, timeDiff);
        }
        
        // Stored only after the checks, so each gap is between consecutive processed moves; the
        // first move for a player is only recorded.
        lastMoveTime.put(playerId, currentTime);
    }
    
    private boolean isTimerHacking(Player player, long timeDiff) {
        UUID playerId = player.getUniqueId();
        long currentTime = System.currentTimeMillis();
        
        // Handle lag spikes and connection issues
        if (timeDiff > LAG_SPIKE_THRESHOLD) {
            // Record lag spike
            lagSpikeCounter.put(playerId, lagSpikeCounter.getOrDefault(playerId, 0) + 1);
            lastLagSpikeTime.put(playerId, currentTime);
            tickCounter.put(playerId, 0); // Reset tick counter
            consistentFastTicks.put(playerId, 0); // Reset consistent fast ticks
            return false; // Ignore during lag spikes
        }
        
        // Check if player is recovering from lag spike
        Long lastLagTime = lastLagSpikeTime.get(playerId);
        // Any check within 2000 ms of the last spike returns false, so a gap of 260 ms followed by
        // 40 ms updates cannot flag until the window passes.
        if (lastLagTime != null && (currentTime - lastLagTime) < 2000) { // 2 seconds recovery
            // Gradually reduce suspicion during recovery
            tickCounter.put(playerId, Math.max(0, tickCounter.getOrDefault(playerId, 0) - 1));
            return false;
        }
        
        // Reset lag spike counter once updates arrive quickly again
        if (timeDiff < 83L) {
            Long lastLag = lastLagSpikeTime.get(playerId);
            // A missing spike time counts as "long ago", so players who never spiked get their
            // counter zeroed on every quick update.
            if (lastLag == null || (currentTime - lastLag) > 5000) { // 5 seconds since last lag
                lagSpikeCounter.put(playerId, 0);
            }
        }
        
        // If player has had recent lag spikes, be more lenient
        if (lagSpikeCounter.getOrDefault(playerId, 0) > 3) {
            // Skip the check and slowly forget the lag history on faster updates
            if (timeDiff < 125L) {
                // Counter only drops on updates under 125 ms, so a player stuck between 125 and
                // 250 ms stays exempt indefinitely once above 3.
                lagSpikeCounter.put(playerId, Math.max(0, lagSpikeCounter.getOrDefault(playerId, 0) - 1));
            }
            return false;
        }
        
        // Only flag if updates are consistently very fast
        if (timeDiff < (EXPECTED_TICK_TIME * 0.85)) { // Less than 42.5ms
            int ticks = tickCounter.getOrDefault(playerId, 0) + 1;
            tickCounter.put(playerId, ticks);
            
            // Track consistent fast behavior
            int consistentFast = consistentFastTicks.getOrDefault(playerId, 0) + 1;
            consistentFastTicks.put(playerId, consistentFast);
            
            // Only flag after many consistent fast ticks
            if (ticks > 12 && consistentFast > 8) {
                tickCounter.put(playerId, 0);
                consistentFastTicks.put(playerId, 0);
                return true;
            }
        } else if (timeDiff > (EXPECTED_TICK_TIME * 4.6)) { // More than 230ms (very slow)
            // Reset counters on very slow movement (likely connection issues)
            tickCounter.put(playerId, Math.max(0, tickCounter.getOrDefault(playerId, 0) - 2));
            consistentFastTicks.put(playerId, 0);
        } else {
            // Normal timing - gradually reduce suspicion
            tickCounter.put(playerId, Math.max(0, tickCounter.getOrDefault(playerId, 0) - 1));
            // Gaps of 42.5 to 40 ms never occur here because those go to the fast branch; in
            // practice any normal gap above 40 ms decays the consistent counter.
            if (timeDiff > (EXPECTED_TICK_TIME * 0.8)) { // Okay timing
                consistentFastTicks.put(playerId, Math.max(0, consistentFastTicks.getOrDefault(playerId, 0) - 1));
            }
        }
        
        return false;
    }
    
    private void trackMovement(Player player, PlayerMoveEvent event, long timeDiff) {
        UUID playerId = player.getUniqueId();
        
        // Track movement distance for additional analysis
        double distance = event.getFrom().distance(event.getTo());
        
        // Analyze movement consistency over time
        if (timeDiff > CONNECTION_ISSUE_THRESHOLD) {
            // Major timing issues - ignore this check
            movementDistance.put(playerId, distance);
            tickCounter.put(playerId, 0);
            consistentFastTicks.put(playerId, 0);
            lagSpikeCounter.put(playerId, 0);
            return;
        }
        
        // Only check movement patterns for high-frequency updates and significant movement
        if (distance > 0.1 && timeDiff < 20) {
            checkMovementPattern(player, distance, timeDiff);
        }
        movementDistance.put(playerId, distance);
    }
    
    private void checkMovementPattern(Player player, double distance, long timeDiff) {
        UUID playerId = player.getUniqueId();
        
        // Compare against the previously recorded distance
        Double lastDistance = movementDistance.get(playerId);
        if (lastDistance != null) {
            // A stored distance of 0 gives Infinity (or NaN for 0/0), which never passes the 2%
            // test and so counts as natural variation.
            double distanceRatio = distance / lastDistance;
            
            // Look for suspiciously perfect timing patterns
            if (Math.abs(distanceRatio - 1.0) < 0.02) { // Very consistent distances
                int violations = violationLevel.getOrDefault(playerId, 0) + 1;
                violationLevel.put(playerId, violations);
                
                // No reset after flagging, so every further equal-distance move past 8 reports
                // again.
                if (violations > 8) {
                    handleViolation(player, "Movement Pattern Anomaly");
                }
            } else {
                // Reduce violation level on natural movement variations
                violationLevel.put(playerId, Math.max(0, violationLevel.getOrDefault(playerId, 0) - 1));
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
               player.getGameMode().toString().equals("SPECTATOR") ||
               player.isFlying() ||
               player.isInsideVehicle() ||
               player.isGliding();
    }
}
