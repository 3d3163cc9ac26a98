package com.telvenia.anticheat;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.bukkit.entity.Player;

public class DiscordNotifier {
    private final WitherAC plugin;
    private final HttpClient httpClient = HttpClient.newHttpClient();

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

        sendToDiscord(botToken, channelId, message);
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

        sendToDiscord(botToken, channelId, message);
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

        sendToDiscord(botToken, channelId, message);
    }

    /**
     * Posts the message to the channel through Discord's REST API. The request runs in the
     * background, so the server thread never waits for Discord; a failed or refused post is
     * logged as a warning.
     */
    private void sendToDiscord(String botToken, String channelId, String message) {
        String body = "{\"content\": \"" + message.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
        HttpRequest request = HttpRequest.newBuilder(
                        URI.create(plugin.getConfigManager().getDiscordApiUrl() + "/channels/" + channelId + "/messages"))
                .header("Authorization", "Bot " + botToken)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body))
                .build();

        httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString()).whenComplete((response, error) -> {
            if (error != null) {
                plugin.getLogger().warning("Could not send to Discord: " + error);
            } else if (response.statusCode() / 100 != 2) {
                plugin.getLogger().warning("Discord refused the message: HTTP " + response.statusCode() + " " + response.body());
            }
        });
    }
}
