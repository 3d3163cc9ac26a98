/*
 * Listens for left clicks and reports clicking that looks automated as a one-point violation to
 * the plugin's violation manager. Each click is added to a per-player one-second window of
 * timestamps, and the newest gap between clicks is added to an interval queue. Three checks then
 * run in order, and the first one that matches ends the handling: clicks per second from the
 * window size, uniform spacing from the intervals, and a late burst from the window. A held-slot
 * change recorded by the item-held handler suppresses reports for the next 100 ms. Per-player
 * entries are keyed by UUID, are created on a player's first click, and are never removed by this
 * class.
 */
package com.telvenia.anticheat;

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
     * Click times in milliseconds for each player, oldest first, trimmed to those within 1000 ms
     * of the newest click.
     */
    private final Map<UUID, Queue<Long>> clickTimestamps = new HashMap<>();
    private final Map<UUID, Integer> violationLevel = new HashMap<>();
    /**
     * Time of each player's last held-slot change, read by handleViolation to suppress reports.
     */
    private final Map<UUID, Long> lastSlotChange = new HashMap<>();
    /**
     * Gaps in milliseconds between consecutive clicks for each player, fed one gap per click.
     */
    private final Map<UUID, Queue<Long>> clickIntervals = new HashMap<>();
    
    public AutoClickerDetector(WitherAC plugin) {
        this.plugin = plugin;
    }
    
    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        if (shouldIgnorePlayer(player)) return;
        
        if (event.getAction() == Action.LEFT_CLICK_AIR || event.getAction() == Action.LEFT_CLICK_BLOCK) {
            UUID playerId = player.getUniqueId();
            long currentTime = System.currentTimeMillis();
            
            // putIfAbsent creates each queue once per player, so every later click appends to the
            // same queue.
            clickTimestamps.putIfAbsent(playerId, new LinkedList<>());
            clickIntervals.putIfAbsent(playerId, new LinkedList<>());
            Queue<Long> timestamps = clickTimestamps.get(playerId);
            Queue<Long> intervals = clickIntervals.get(playerId);
            
            timestamps.offer(currentTime);
            // Drops timestamps more than one second old; with clicks at 0, 400 and 1200 ms, the
            // click at 1200 leaves 400 and 1200, so the queue size is the number of clicks in the
            // last second.
            while (!timestamps.isEmpty() && currentTime - timestamps.peek() > 1000) {
                timestamps.poll();
            }
            
            // Only the newest pair in the one-second window is added; the older intervals are
            // queued already.
            if (timestamps.size() > 1) {
                Long[] times = timestamps.toArray(new Long[0]);
                for (int i = times.length - 1; i < times.length; i++) {
                    long interval = times[i] - times[i-1];
                    intervals.offer(interval);
                    // times[i] is the click just offered, equal to currentTime, so the test
                    // reduces to intervals.size() * 50 > 5000; this caps the queue at 100
                    // intervals.
                    while (!intervals.isEmpty() && currentTime - (times[i] - intervals.size() * 50) > 5000) {
                        intervals.poll();
                    }
                }
            }
            
            // After trimming, the queue size is the click count for the past second, so a 21st
            // click within 1000 ms triggers the report.
            int cps = timestamps.size();
            if (cps > 20) {  // Max CPS threshold
                handleViolation(player, "High CPS (" + cps + ")");
                return;
            }
            
            if (isClickPatternInhuman(intervals)) {
                handleViolation(player, "Inhuman Click Consistency");
                return;
            }
            
            if (isClickAccelerationSuspicious(timestamps)) {
                handleViolation(player, "Click Acceleration");
                return;
            }
        }
    }
    
    @EventHandler
    public void onPlayerItemHeld(PlayerItemHeldEvent event) {
        Player player = event.getPlayer();
        lastSlotChange.put(player.getUniqueId(), System.currentTimeMillis());
    }
    
    /**
     * Computes the mean and the population standard deviation of the intervals, and flags spacing
     * that is both fast and steady; intervals of 50, 52, 48, 51 and 49 give a mean of 50 and a
     * deviation of about 1.4, which is flagged.
     */
    private boolean isClickPatternInhuman(Queue<Long> intervals) {
        // Fewer than five intervals give too little data, so the check never flags them.
        if (intervals.size() < 5) return false; 
        
        Long[] intervalArray = intervals.toArray(new Long[0]);
        
        double sum = 0;
        for (Long interval : intervalArray) {
            sum += interval;
        }
        double average = sum / intervalArray.length;
        
        double sumSquaredDiffs = 0;
        for (Long interval : intervalArray) {
            sumSquaredDiffs += Math.pow(interval - average, 2);
        }
        double stdDev = Math.sqrt(sumSquaredDiffs / intervalArray.length);
        
        return stdDev < 10 && average < 100;  
    }
    
    /**
     * Splits the window at 500 ms before now and flags it when the newer half has more than twice
     * as many clicks as the older half and more than 10 clicks; 3 older and 11 newer clicks are
     * flagged because 11 > 6 and 11 > 10.
     */
    private boolean isClickAccelerationSuspicious(Queue<Long> timestamps) {
        // At least ten clicks in the window are needed before the halves are compared.
        if (timestamps.size() < 10) return false;
        
        Long[] timestampArray = timestamps.toArray(new Long[0]);
        
        int firstHalfCPS = 0;
        int secondHalfCPS = 0;
        long currentTime = System.currentTimeMillis();
        
        for (Long timestamp : timestampArray) {
            if (currentTime - timestamp < 500) { 
                secondHalfCPS++;
            } else {
                firstHalfCPS++;
            }
        }
        
        return secondHalfCPS > firstHalfCPS * 2 && secondHalfCPS > 10;
    }
    
    /**
     * A slot change less than 100 ms ago discards the report; otherwise one point is added, with
     * the reason in parentheses.
     */
    private void handleViolation(Player player, String reason) {
        Long lastSlot = lastSlotChange.get(player.getUniqueId());
        if (lastSlot != null && System.currentTimeMillis() - lastSlot < 100) {
            return; 
        }
        plugin.getViolationManager().addViolation(player, 1, "AutoClicker (" + reason + ")");
    }
    
    /**
     * Skips operators, holders of the bypass permission, and players in creative or spectator
     * mode; the game mode is compared by its enum name.
     */
    private boolean shouldIgnorePlayer(Player player) {
        return player.isOp() || 
               player.hasPermission("witherac.bypass") ||
               player.getGameMode().toString().equals("CREATIVE") ||
               player.getGameMode().toString().equals("SPECTATOR");
    }
}
