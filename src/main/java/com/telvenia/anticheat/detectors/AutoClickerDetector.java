/*
 * Scores a player's left-click rate and rhythm and reports suspected automated clicking to the
 * plugin's violation manager. onPlayerInteract adds each left click to a per-player one-second
 * window of timestamps and records the gap since the previous click. It then runs three checks in
 * order: more than 20 clicks in the window, near-constant gaps, and a burst in the newest half
 * second. The first check that matches reports and ends the event, so one click adds at most one
 * violation. onPlayerItemHeld records hotbar slot changes, which handleViolation reads to drop
 * reports within 100 ms of a change.
 */
package com.telvenia.anticheat.detectors;

import com.telvenia.anticheat.WitherAC;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;

public class AutoClickerDetector implements Listener {

    private final WitherAC plugin;
    /**
     * Per-player click times in milliseconds, oldest at the head, trimmed on each click to those
     * at most 1000 ms older than the newest.
     */
    private final Map<UUID, Queue<Long>> clickTimestamps;
    private final Map<UUID, Integer> violationLevel;
    /**
     * Time of each player's latest hotbar slot change, written by onPlayerItemHeld and read only
     * by handleViolation.
     */
    private final Map<UUID, Long> lastSlotChange;
    /**
     * Gaps in milliseconds between clicks, each added once, by the click that ends it.
     */
    private final Map<UUID, Queue<Long>> clickIntervals;

    public AutoClickerDetector(WitherAC plugin) {
        this.plugin = plugin;
        this.clickTimestamps = new HashMap<>();
        this.violationLevel = new HashMap<>();
        this.lastSlotChange = new HashMap<>();
        this.clickIntervals = new HashMap<>();
    }

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();

        // Ignored players leave their queues untouched, so their clicks are neither recorded nor
        // checked.
        if (shouldIgnorePlayer(player)) return;

        // Only left clicks are counted
        if (event.getAction() != Action.LEFT_CLICK_AIR && event.getAction() != Action.LEFT_CLICK_BLOCK) {
            return;
        }

        UUID playerId = player.getUniqueId();
        long currentTime = System.currentTimeMillis();

        clickTimestamps.putIfAbsent(playerId, new LinkedList<>());
        clickIntervals.putIfAbsent(playerId, new LinkedList<>());

        Queue<Long> timestamps = clickTimestamps.get(playerId);
        Queue<Long> intervals = clickIntervals.get(playerId);

        timestamps.offer(currentTime);

        // Clear old timestamps
        while (!timestamps.isEmpty() && currentTime - timestamps.peek() > 1000) {
            // Example: clicks at 0, 400 and 1200 ms; at 1200 the 0 entry is 1200 ms old and is
            // dropped while 400 stays, so the window holds two clicks.
            timestamps.poll();
        }

        // Track click intervals: only the newest gap, the older ones are queued already
        if (timestamps.size() > 1) {
            // With more than one entry, the newest click has a predecessor under a second old; a
            // gap of more than a second is never recorded because the earlier click was already
            // trimmed.
            Long[] times = timestamps.toArray(new Long[0]);
            // The loop runs once, with i as the last index, whose value is currentTime.
            for (int i = times.length - 1; i < times.length; i++) {
                long interval = times[i] - times[i-1];
                intervals.offer(interval);

                // Since times[i] equals currentTime, the test reduces to intervals.size() * 50 >
                // 5000, so the queue is trimmed from the head to at most 100 gaps.
                while (!intervals.isEmpty() && currentTime - (times[i] - intervals.size() * 50) > 5000) {
                    intervals.poll();
                }
            }
        }

        // The window size is the click count for the last second, including this click.
        int cps = timestamps.size();

        // 1. Check standard CPS
        if (cps > 20) {
            // Example: a 21st click within one second reports; exactly 20 does not.
            handleViolation(player, "High CPS (" + cps + ")");
            return;
        }

        // 2. Check for inhuman click consistency
        if (isClickPatternInhuman(intervals)) {
            handleViolation(player, "Inhuman Click Consistency");
            return;
        }

        // 3. Check for click acceleration
        if (isClickAccelerationSuspicious(timestamps)) {
            handleViolation(player, "Click Acceleration");
        }
    }

    @EventHandler
    public void onPlayerItemHeld(PlayerItemHeldEvent event) {
        Player player = event.getPlayer();
        // Recorded for every player, because no bypass check runs in this handler.
        lastSlotChange.put(player.getUniqueId(), System.currentTimeMillis());
    }

    private boolean isClickPatternInhuman(Queue<Long> intervals) {
        // Fewer than five gaps give no verdict.
        if (intervals.size() < 5) return false;

        Long[] intervalArray = intervals.toArray(new Long[0]);

        double sum = 0;
        for (Long interval : intervalArray) {
            sum += interval;
        }
        double average = sum / intervalArray.length;

        // Standard deviation of the intervals around the average
        double sumSquaredDiffs = 0;
        for (Long interval : intervalArray) {
            sumSquaredDiffs += Math.pow(interval - average, 2);
        }
        // Population standard deviation over every stored gap. Example: gaps 60, 62, 58, 61 and 59
        // average 60 with a deviation of about 1.41, so the pattern is flagged.
        double stdDev = Math.sqrt(sumSquaredDiffs / intervalArray.length);

        // Very low deviation at a fast click rate is treated as a bot
        return stdDev < 10 && average < 100;
    }

    private boolean isClickAccelerationSuspicious(Queue<Long> timestamps) {
        // Ten clicks in the window are needed; the caller has already returned on more than 20, so
        // the count here is between 10 and 20.
        if (timestamps.size() < 10) return false;

        Long[] timestampArray = timestamps.toArray(new Long[0]);

        int firstHalfCPS = 0;
        int secondHalfCPS = 0;
        long currentTime = System.currentTimeMillis();

        for (Long timestamp : timestampArray) {
            // Clicks under 500 ms old count as the newer half, the rest as the older.
            if (currentTime - timestamp < 500) {
                secondHalfCPS++;
            } else {
                firstHalfCPS++;
            }
        }

        // Example: 12 newer and 5 older clicks flag, since 12 > 10 and 12 > 10; 11 newer and 6
        // older do not, since 11 is not above 12.
        return secondHalfCPS > firstHalfCPS * 2 && secondHalfCPS > 10;
    }

    private void handleViolation(Player player, String reason) {
        // Ignore clicks within 100ms of a hotbar slot change
        Long lastSlot = lastSlotChange.get(player.getUniqueId());
        // A slot change less than 100 ms before the report drops the report entirely.
        if (lastSlot != null && System.currentTimeMillis() - lastSlot < 100) {
            return;
        }

        // Each accepted report adds one point under the AutoClicker category.
        plugin.getViolationManager().addViolation(player, 1, "AutoClicker");
    }

    private boolean shouldIgnorePlayer(Player player) {
        // Game mode is compared by its name string; creative and spectator players, flying players
        // and passengers are skipped, as are operators and holders of the bypass permission.
        return player.isOp() || player.hasPermission("witherac.bypass") ||
                player.getGameMode().toString().equals("CREATIVE") ||
                player.getGameMode().toString().equals("SPECTATOR") ||
                player.isFlying() || player.isInsideVehicle();
    }
}
