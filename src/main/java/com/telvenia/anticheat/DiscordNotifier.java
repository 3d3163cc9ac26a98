package com.telvenia.anticheat;

import org.bukkit.entity.Player;

public class DiscordNotifier {
    private final WitherAC plugin;

    public DiscordNotifier(WitherAC plugin) {
        this.plugin = plugin;
    }

    public void sendDetection(Player player, String reason, int violationCount) {
        // Both the master Discord switch and the per-type switch must be true. Detections default
        // to on, bans on, kicks off.
        if (!plugin.getConfigManager().isDiscordEnabled() || !plugin.getConfigManager().shouldSendDiscordDetections()) {
            return; // Exit if Discord integration or detection messages are disabled
        }

        String botToken = plugin.getConfigManager().getDiscordBotToken();
        String channelId = plugin.getConfigManager().getDiscordChannelId();

        // A blank token or channel logs a warning on every call, which happens on each detection
        // while Discord stays enabled.
        if (botToken == null || botToken.isEmpty() || channelId == null || channelId.isEmpty()) {
            plugin.getLogger().warning("Discord integration is enabled but bot token or channel ID is not set!");
            return;
        }

        // Format the message with the config format
        String message = plugin.getConfigManager().getConfig().getString("messages.staff.violation", 
                "&c&l[STAFF] &c%player% &7flagged for &c%reason% &7(&c%count% violations&7)");
        
        // Translate color codes
        message = message.replace('&', '§');
        
        // Replace placeholders
        message = message.replace("%player%", player.getName())
                       .replace("%reason%", reason)
                       .replace("%count%", String.valueOf(violationCount));

        // The message is only logged to the console, not sent to Discord
        plugin.getLogger().info("Would send detection to Discord: " + message);
        // Only the channel ID is logged; the token is checked for presence but never printed or
        // used.
        plugin.getLogger().info("Channel ID: " + channelId);
    }

    public void sendBanNotification(Player player, String reason) {
        if (!plugin.getConfigManager().isDiscordEnabled() || !plugin.getConfigManager().shouldSendDiscordBans()) {
            return; // Exit if Discord integration or ban messages are disabled
        }

        String botToken = plugin.getConfigManager().getDiscordBotToken();
        String channelId = plugin.getConfigManager().getDiscordChannelId();

        if (botToken == null || botToken.isEmpty() || channelId == null || channelId.isEmpty()) {
            plugin.getLogger().warning("Discord integration is enabled but bot token or channel ID is not set!");
            return;
        }

        // Format the message with the config format
        String message = plugin.getConfigManager().getConfig().getString("messages.staff.ban", 
                "&c&l[STAFF] &c%player% &7was banned for &c%reason%");
        
        // Translate color codes
        message = message.replace('&', '§');
        
        // Replace placeholders
        message = message.replace("%player%", player.getName())
                       .replace("%reason%", reason);

        // The message is only logged to the console, not sent to Discord
        plugin.getLogger().info("Would send ban notification to Discord: " + message);
        // Nothing leaves the server here; both values only reach the console log.
        plugin.getLogger().info("Channel ID: " + channelId);
    }

    public void sendKickNotification(Player player, String reason) {
        if (!plugin.getConfigManager().isDiscordEnabled() || !plugin.getConfigManager().shouldSendDiscordKicks()) {
            return; // Exit if Discord integration or kick messages are disabled
        }

        String botToken = plugin.getConfigManager().getDiscordBotToken();
        String channelId = plugin.getConfigManager().getDiscordChannelId();

        if (botToken == null || botToken.isEmpty() || channelId == null || channelId.isEmpty()) {
            plugin.getLogger().warning("Discord integration is enabled but bot token or channel ID is not set!");
            return;
        }

        // Format the message with the config format
        String message = plugin.getConfigManager().getConfig().getString("messages.staff.kick", 
                "&c&l[STAFF] &c%player% &7was kicked for &c%reason%");
        
        // Translate color codes
        message = message.replace('&', '§');
        
        // Replace placeholders
        message = message.replace("%player%", player.getName())
                       .replace("%reason%", reason);

        // The message is only logged to the console, not sent to Discord
        plugin.getLogger().info("Would send kick notification to Discord: " + message);
        // Kick notices follow the same logging-only path as bans and detections.
        plugin.getLogger().info("Channel ID: " + channelId);
    }
}
