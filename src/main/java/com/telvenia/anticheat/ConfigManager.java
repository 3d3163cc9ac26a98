/*
 * Reads the plugin's settings from its config file, each getter giving a fallback when a key is
 * missing. The constructor writes the bundled default config only when none exists on disk.
 * Lookups keyed by a reason lowercase it first, so "Speed" reads thresholds.ban.speed. Message
 * getters turn every & into §.
 */
package com.telvenia.anticheat;

import org.bukkit.configuration.file.FileConfiguration;

public class ConfigManager {

    private final WitherAC plugin;

    public ConfigManager(WitherAC plugin) {
        this.plugin = plugin;
        saveDefaultConfig();
    }

    private void saveDefaultConfig() {
        plugin.saveDefaultConfig();
    }

    public FileConfiguration getConfig() {
        return plugin.getConfig();
    }

    /**
     * An absent key gives 0, which ViolationManager's auto-ban check treats as no rule for that
     * reason.
     */
    public int getBanThreshold(String reason) {
        return plugin.getConfig().getInt("thresholds.ban." + reason.toLowerCase(), 0);
    }

    public int getKickThreshold(String reason) {
        return plugin.getConfig().getInt("thresholds.kick." + reason.toLowerCase(), 0);
    }

    public String getBanMessage(String reason) {
        // Falls back twice: the reason's own key, then messages.default-ban, then built-in text.
        // For reason "Fly" with neither key set this gives "§cYou have been banned for §4Fly".
        String message = plugin.getConfig().getString("messages.ban." + reason.toLowerCase(), 
                plugin.getConfig().getString("messages.default-ban", "&cYou have been banned for &4" + reason));
        return translateColorCodes(message);
    }

    public String getKickMessage(String reason) {
        String message = plugin.getConfig().getString("messages.kick." + reason.toLowerCase(), 
                plugin.getConfig().getString("messages.default-kick", "&cYou have been kicked for &4" + reason));
        return translateColorCodes(message);
    }

    public boolean isDiscordEnabled() {
        return plugin.getConfig().getBoolean("discord.enabled", false);
    }

    public String getDiscordBotToken() {
        return plugin.getConfig().getString("discord.bot-token", "");
    }

    public String getDiscordChannelId() {
        return plugin.getConfig().getString("discord.channel-id", "");
    }

    public String getDiscordApiUrl() {
        return plugin.getConfig().getString("discord.api-url", "https://discord.com/api/v10");
    }

    public boolean shouldSendDiscordDetections() {
        return plugin.getConfig().getBoolean("discord.send-detections", true);
    }

    public boolean shouldSendDiscordBans() {
        return plugin.getConfig().getBoolean("discord.send-bans", true);
    }

    public boolean shouldSendDiscordKicks() {
        return plugin.getConfig().getBoolean("discord.send-kicks", false);
    }

    /**
     * Both values are seconds. The decay task multiplies the time by 1000 on every run, but
     * converts the interval to ticks only once, when the task is scheduled (default 30 gives 600
     * ticks).
     */
    public int getDecayTime() {
        return plugin.getConfig().getInt("violations.decay.time", 300);
    }

    public int getDecayInterval() {
        return plugin.getConfig().getInt("violations.decay.interval", 30);
    }

    /**
     * Getters read the live config on each call, so a reload takes effect at once, except for the
     * decay interval, which is already scheduled.
     */
    public void reloadConfig() {
        plugin.reloadConfig();
    }
    
    // Helper method to translate color codes
    private String translateColorCodes(String text) {
        // Null or empty text is returned unchanged. Otherwise every &, including a literal one,
        // becomes §.
        if (text == null || text.isEmpty()) {
            return text;
        }
        
        // Replace & with § for color codes
        return text.replace('&', '§');
    }
}
