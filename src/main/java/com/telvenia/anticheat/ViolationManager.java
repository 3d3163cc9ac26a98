package com.telvenia.anticheat;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

public class ViolationManager {

    private final WitherAC plugin;
    private final Map<UUID, Map<String, Integer>> violations;
    private final Map<UUID, Map<String, Integer>> kickCounts;
    private final Map<UUID, Map<String, Long>> lastViolationTime;
    private final Map<UUID, Long> lastResetTime;

    public ViolationManager(WitherAC plugin) {
        this.plugin = plugin;
        this.violations = new HashMap<>();
        this.kickCounts = new HashMap<>();
        this.lastViolationTime = new HashMap<>();
        this.lastResetTime = new HashMap<>();
        
        startDecayTask();
        startAutoResetTask();
    }

    public void addViolation(Player player, int amount, String reason) {
        UUID uuid = player.getUniqueId();
        
        // Initialize maps if they don't exist
        violations.putIfAbsent(uuid, new HashMap<>());
        // All three per-player maps are created together. resetViolations(player, reason) relies
        // on this when it dereferences kickCounts and lastViolationTime without null checks.
        kickCounts.putIfAbsent(uuid, new HashMap<>());
        lastViolationTime.putIfAbsent(uuid, new HashMap<>());
        
        // Add violation
        int currentViolations = violations.get(uuid).getOrDefault(reason, 0);
        // The amount is added unchanged, so a detector can weight a flag; for example, 3 plus an
        // amount of 2 gives 5.
        violations.get(uuid).put(reason, currentViolations + amount);
        
        // Update last violation time
        lastViolationTime.get(uuid).put(reason, System.currentTimeMillis());
        
        // Update last reset time
        lastResetTime.put(uuid, System.currentTimeMillis());
        
        // Get more specific reason message for logging
        String logMessage = getSpecificLogMessage(reason);
        
        // Log violation to console with more specific message
        plugin.getLogger().info(player.getName() + " " + logMessage + " (" + (currentViolations + amount) + " violations)");
        
        // Send violation notification to staff
        sendStaffViolationNotification(player, reason, currentViolations + amount);
        
        // Send Discord notification
        plugin.getDiscordNotifier().sendDetection(player, reason, currentViolations + amount);
        
        // Check for auto-ban/kick
        checkAutoBan(player, reason, currentViolations + amount);
    }
    
    // Get more specific log messages for different violation types
    private String getSpecificLogMessage(String reason) {
        // Exact names come first. Other names starting with Jump or NoFall fall to the prefix
        // branches; for example, "NoFall Ground" logs "(ground)".
        switch (reason) {
            case "Speed":
                return "flagged for excessive movement speed (SPEED HACK)";
            case "Fly":
                return "flagged for illegal flight (FLY HACK)";
            case "Jump":
                return "flagged for illegal jumping (JUMP HACK)";
            case "Spider":
                return "flagged for illegal wall climbing (SPIDER HACK)";
            default:
                // Handle variants of "Jump" and "NoFall" with their suffix
                if (reason.startsWith("Jump")) {
                    return "flagged for " + reason.replace("Jump", "illegal jump").toUpperCase() + " (JUMP HACK)";
                } else if (reason.startsWith("NoFall")) {
                    return "flagged for no fall damage (" + reason.replace("NoFall", "").toLowerCase().trim() + ") (NOFALL HACK)";
                } else {
                    return "flagged for " + reason.toUpperCase() + " HACK";
                }
        }
    }

    public int getViolationCount(Player player, String reason) {
        UUID uuid = player.getUniqueId();
        if (!violations.containsKey(uuid)) {
            return 0;
        }
        return violations.get(uuid).getOrDefault(reason, 0);
    }

    public Map<String, Integer> getAllViolations(Player player) {
        UUID uuid = player.getUniqueId();
        // An existing entry is returned as the live map. For an unknown player a fresh empty map
        // is returned, and writes to it are not stored.
        return violations.getOrDefault(uuid, new HashMap<>());
    }

    public void resetViolations(Player player) {
        UUID uuid = player.getUniqueId();
        violations.remove(uuid);
        kickCounts.remove(uuid);
        lastViolationTime.remove(uuid);
        lastResetTime.remove(uuid);
    }

    public void resetViolations(Player player, String reason) {
        UUID uuid = player.getUniqueId();
        if (violations.containsKey(uuid)) {
            violations.get(uuid).remove(reason);
            // These lookups assume the three maps hold the same UUIDs, because addViolation and
            // the cleanup paths add and remove them together.
            kickCounts.get(uuid).remove(getBaseReason(reason));
            lastViolationTime.get(uuid).remove(reason);
        }
        
        // If all violations are reset, also reset the timer
        if (violations.containsKey(uuid) && violations.get(uuid).isEmpty()) {
            lastResetTime.remove(uuid);
        }
    }
    
    // Send notification to staff when a player is flagged for a violation
    private void sendStaffViolationNotification(Player player, String reason, int violationCount) {
        // Check if broadcasting to staff is enabled
        boolean broadcastToStaff = plugin.getConfigManager().getConfig().getBoolean("general.broadcast-to-staff", false);
        
        if (!broadcastToStaff) {
            return; // Exit if broadcasting to staff is disabled
        }
        
        // Get staff message format from config
        String message = plugin.getConfigManager().getConfig().getString("messages.staff.violation", 
                "&c&l[STAFF] &c%player% &7flagged for &c%reason% &7(&c%count% violations&7)");
        
        // Translate color codes
        message = message.replace('&', '§');
        
        // Replace placeholders and create more specific reason message
        message = message.replace("%player%", player.getName())
                       .replace("%reason%", getSpecificReasonMessage(reason))
                       .replace("%count%", String.valueOf(violationCount));
        
        // Send to all online players with witherac.staff permission or op
        for (Player onlinePlayer : plugin.getServer().getOnlinePlayers()) {
            if (onlinePlayer.hasPermission("witherac.staff") || onlinePlayer.isOp()) {
                onlinePlayer.sendMessage(message);
            }
        }
    }
    
    // Get more specific reason messages for different violation types
    private String getSpecificReasonMessage(String reason) {
        switch (reason) {
            case "Speed":
                return "EXCESSIVE MOVEMENT SPEED";
            case "Fly":
                return "ILLEGAL FLIGHT";
            case "Jump":
                return "ILLEGAL JUMPING";
            case "Jesus":
                return "WALKING ON WATER";
            case "NoFall":
                return "NO FALL DAMAGE HACK";
            case "AutoClicker":
                return "AUTOCLICKING";
            case "KillAura":
                return "KILLAURA";
            case "Timer":
                return "TIMER MANIPULATION";
            case "UnauthorizedAccess":
                return "UNAUTHORIZED ACCESS";
            case "Spider":
                return "WALL CLIMBING HACK";
            default:
                // Handle variants of "Jump" and "NoFall" with their suffix
                if (reason.startsWith("Jump")) {
                    return "ILLEGAL JUMP " + reason.replace("Jump", "").toUpperCase().trim();
                } else if (reason.startsWith("NoFall")) {
                    return "NO FALL DAMAGE (" + reason.replace("NoFall", "").toUpperCase().trim() + ")";
                } else {
                    return reason.toUpperCase();
                }
        }
    }

    // The base reason, under which thresholds are looked up and kicks are counted
    private String getBaseReason(String reason) {
        String baseReason = reason;
        // For "Jump (FAST)", cutting at the first space gives "Jump". The parenthesis step then
        // gives "Jump" as well, and also covers names without a space, such as "NoFall(x)"
        // becoming "NoFall".
        if (reason.contains(" ")) {
            baseReason = reason.substring(0, reason.indexOf(" "));
        }
        
        // For reasons like "Jump (FAST)", extract just "Jump"
        if (reason.contains("(") && reason.contains(")")) {
            int start = reason.indexOf("(");
            int end = reason.indexOf(")");
            if (start < end) {
                baseReason = reason.substring(0, start).trim();
            }
        }
        return baseReason;
    }

    private void checkAutoBan(Player player, String reason, int violationCount) {
        String baseReason = getBaseReason(reason);
        
        // Thresholds are looked up by the base reason, so all variants of Jump share one counter
        // limit in config.
        int banThreshold = plugin.getConfigManager().getBanThreshold(baseReason);
        int kickThreshold = plugin.getConfigManager().getKickThreshold(baseReason);
        
        // The kick range is from the kick threshold up to, but not including, the ban threshold,
        // or has no top without a ban rule. At or above the ban threshold the else branch handles it.
        if (kickThreshold > 0 && violationCount >= kickThreshold && (banThreshold <= 0 || violationCount < banThreshold)) {
            UUID uuid = player.getUniqueId();
            int currentKicks = kickCounts.get(uuid).getOrDefault(baseReason, 0);
            
            // At most 3 kicks per reason
            if (currentKicks < 3) {
                plugin.getBanManager().kickPlayer(player, baseReason);
                kickCounts.get(uuid).put(baseReason, currentKicks + 1);
            }
        } else if (banThreshold > 0 && violationCount >= banThreshold) {
            // banPlayer adds the ban entry and kicks with the ban message, so the player sees it;
            // the kick after it is logged and notified as before.
            plugin.getBanManager().banPlayer(player, baseReason);
            plugin.getBanManager().kickPlayer(player, baseReason);
        }
    }

    private void startDecayTask() {
        // Runs on the main thread every 20 × interval ticks; the default of 30 gives 600 ticks,
        // about 30 s at 20 TPS. The interval is read once here, so a config reload does not change
        // the period.
        new BukkitRunnable() {
            @Override
            public void run() {
                long currentTime = System.currentTimeMillis();
                // Seconds to milliseconds; the default of 300 gives 300000 ms.
                long decayTime = plugin.getConfigManager().getDecayTime() * 1000L; // Convert to milliseconds
                
                // Remove old violations
                for (UUID uuid : violations.keySet().toArray(new UUID[0])) {
                    Map<String, Integer> playerViolations = violations.get(uuid);
                    Map<String, Long> playerLastViolation = lastViolationTime.get(uuid);
                    
                    if (playerViolations != null && playerLastViolation != null) {
                        for (String reason : playerViolations.keySet().toArray(new String[0])) {
                            Long lastTime = playerLastViolation.get(reason);
                            // Each pass removes at most one point per reason and restarts that
                            // reason's clock. A count of 5 therefore needs five full decay periods
                            // to reach zero.
                            if (lastTime != null && currentTime - lastTime > decayTime) {
                                int current = playerViolations.get(reason);
                                if (current > 0) {
                                    playerViolations.put(reason, current - 1);
                                    playerLastViolation.put(reason, currentTime);
                                    
                                    // Clean up if no violations remain
                                    if (current - 1 <= 0) {
                                        playerViolations.remove(reason);
                                        playerLastViolation.remove(reason);
                                        if (kickCounts.containsKey(uuid)) {
                                            kickCounts.get(uuid).remove(getBaseReason(reason));
                                        }
                                    }
                                }
                            }
                        }
                        
                        // If no violations remain, clean up the player entry
                        if (playerViolations.isEmpty()) {
                            violations.remove(uuid);
                            kickCounts.remove(uuid);
                            lastViolationTime.remove(uuid);
                            lastResetTime.remove(uuid);
                        }
                    }
                }
            }
        }.runTaskTimer(plugin, 20L, 20L * plugin.getConfigManager().getDecayInterval());
    }
    
    // Start task to auto-reset violations 1 hour after the last flag
    private void startAutoResetTask() {
        new BukkitRunnable() {
            @Override
            public void run() {
                long currentTime = System.currentTimeMillis();
                long resetTime = 3600000L; // 1 hour in milliseconds
                
                // Check for players that need auto-reset
                for (UUID uuid : violations.keySet().toArray(new UUID[0])) {
                    Long lastReset = lastResetTime.get(uuid);
                    // lastResetTime is refreshed on every violation, so the reset waits for an
                    // hour with no flags. Because checks run hourly, the actual delay is between 1
                    // and about 2 hours.
                    if (lastReset != null && currentTime - lastReset > resetTime) {
                        resetViolationsForPlayer(uuid);
                    }
                }
            }
        }.runTaskTimer(plugin, 20L, 20L * 60L * 60L); // Check every hour
    }
    
    // Helper method to reset violations for a specific player UUID
    private void resetViolationsForPlayer(UUID uuid) {
        violations.remove(uuid);
        kickCounts.remove(uuid);
        lastViolationTime.remove(uuid);
        lastResetTime.remove(uuid);
        
        // Only the UUID is logged, because the player may be offline and no name is looked up.
        plugin.getLogger().info("Auto-reset violations for player ID: " + uuid);
        
        // Notify staff about the auto-reset
        for (Player onlinePlayer : plugin.getServer().getOnlinePlayers()) {
            if (onlinePlayer.hasPermission("witherac.staff") || onlinePlayer.isOp()) {
                onlinePlayer.sendMessage("§c§l[WitherAC] §cAuto-reset violations for player ID: " + uuid);
            }
        }
    }
}
