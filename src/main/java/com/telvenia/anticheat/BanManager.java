package com.telvenia.anticheat;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class BanManager {

    /**
     * The value is the banned player's name, read when unbanning by name. The map lives in memory
     * only and starts empty after every restart.
     */
    private final Map<UUID, String> bannedPlayers;
    private final WitherAC plugin;
    
    public BanManager(WitherAC plugin) {
        this.plugin = plugin;
        this.bannedPlayers = new HashMap<>();
    }

    public void banPlayer(Player player, String reason) {
        UUID uuid = player.getUniqueId();
        
        // Check if player is already banned
        if (bannedPlayers.containsKey(uuid)) {
            // Repeat ban calls for the same UUID are ignored while it stays in this map, so the
            // kick, logs and notifications fire once per ban.
            return;
        }
        
        // Add player to banned list
        bannedPlayers.put(uuid, player.getName());
        
        // Get ban message
        String banMessage = plugin.getConfigManager().getBanMessage(reason);
        
        // Ban player using Bukkit's ban system
        String playerName = player.getName();
        
        // Add to ban list and remove the player from the server
        BanList banList = Bukkit.getBanList(BanList.Type.NAME);
        // Name-based ban with a null expiry, so the ban is permanent and not tied to the UUID;
        // "WitherAC" is recorded as its source.
        banList.addBan(playerName, banMessage, null, "WitherAC");
        // The ban entry is added before the kick, so the player is already on the ban list when
        // the disconnect happens.
        player.kickPlayer(banMessage);
        
        // Log ban to console
        plugin.getLogger().severe("BANNED PLAYER: " + playerName + " for " + reason);
        plugin.getLogger().severe("Ban Message: " + banMessage);
        
        // Send notification to staff if enabled
        sendStaffNotification(player, reason, "ban");
        
        // Send Discord notification
        plugin.getDiscordNotifier().sendBanNotification(player, reason);
    }

    public void kickPlayer(Player player, String reason) {
        // Get kick message
        String kickMessage = plugin.getConfigManager().getKickMessage(reason);
        
        // Kick player
        player.kickPlayer(kickMessage);
        
        // Log kick to console
        plugin.getLogger().warning("KICKED PLAYER: " + player.getName() + " for " + reason);
        plugin.getLogger().warning("Kick Message: " + kickMessage);
        
        // Send notification to staff if enabled
        sendStaffNotification(player, reason, "kick");
        
        // Send Discord notification
        plugin.getDiscordNotifier().sendKickNotification(player, reason);
    }
    
    private void sendStaffNotification(Player player, String reason, String action) {
        // Check if broadcasting to staff is enabled
        boolean broadcastToStaff = plugin.getConfigManager().getConfig().getBoolean("general.broadcast-to-staff", false);
        
        // With the flag off or missing, staff get nothing in chat; logging and the Discord path
        // still run.
        if (!broadcastToStaff) {
            return; // Exit if broadcasting to staff is disabled
        }
        
        // Get staff message format from config
        String message = plugin.getConfigManager().getConfig().getString("messages.staff." + action, "");
        
        // An empty format in config silences this action's staff message without affecting the
        // other action.
        if (message.isEmpty()) {
            return;
        }
        
        // Replace placeholders
        message = message.replace("%player%", player.getName())
                        .replace("%reason%", reason);
        
        // Translate color codes
        message = message.replace('&', '§');
        
        // Send to all online players with witherac.staff permission or op
        for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
            // Ops receive the message even without the witherac.staff permission.
            if (onlinePlayer.hasPermission("witherac.staff") || onlinePlayer.isOp()) {
                onlinePlayer.sendMessage(message);
            }
        }
    }

    public boolean isPlayerBanned(UUID uuid) {
        return bannedPlayers.containsKey(uuid);
    }
    
    public void unbanPlayer(String playerName) {
        // Remove from internal banned players list
        bannedPlayers.values().removeIf(name -> name.equalsIgnoreCase(playerName));
        
        // Unban from Bukkit ban list
        BanList banList = Bukkit.getBanList(BanList.Type.NAME);
        banList.pardon(playerName);
    }
    
    public void unbanPlayer(UUID uuid) {
        bannedPlayers.remove(uuid);
    }
}
