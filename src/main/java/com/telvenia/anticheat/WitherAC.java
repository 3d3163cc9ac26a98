/*
 * Plugin entry point. On enable it builds the shared config, violation, ban and Discord managers
 * and registers ten event-listener detectors. It also binds the "wac" command. Other classes reach
 * the managers through this instance's getters.
 */
package com.telvenia.anticheat;

import com.telvenia.anticheat.detectors.AutoClickerDetector;
import com.telvenia.anticheat.detectors.FlyDetector;
import com.telvenia.anticheat.detectors.JesusDetector;
import com.telvenia.anticheat.detectors.JumpDetector;
import com.telvenia.anticheat.detectors.KillAuraDetector;
import com.telvenia.anticheat.detectors.NoFallDetector;
import com.telvenia.anticheat.detectors.SpeedDetector;
import com.telvenia.anticheat.detectors.SpiderDetector;
import com.telvenia.anticheat.detectors.TimerDetector;
import com.telvenia.anticheat.detectors.UnauthorizedAccessDetector;

import org.bukkit.plugin.java.JavaPlugin;

public class WitherAC extends JavaPlugin {

    /**
     * Null until onEnable runs. It is set before the managers are built, so getInstance already
     * works while they are being created.
     */
    private static WitherAC instance;
    private ViolationManager violationManager;
    private BanManager banManager;
    private DiscordNotifier discordNotifier;
    private ConfigManager configManager;

    @Override
    public void onEnable() {
        instance = this;

        // Initialize managers
        this.configManager = new ConfigManager(this);
        // ConfigManager must exist first, since this constructor reads the decay interval when it
        // schedules its timers. BanManager and DiscordNotifier come later because this constructor
        // does not call them.
        this.violationManager = new ViolationManager(this);
        this.banManager = new BanManager(this);
        this.discordNotifier = new DiscordNotifier(this);

        // Register events
        registerEvents();

        // Register commands
        getCommand("wac").setExecutor(new WitherACCommand(this));

        getLogger().info("WitherAC has been enabled! Enterprise-grade anticheat system initialized.");
    }

    @Override
    public void onDisable() {
        // Violation counts and the ban map live only in memory, so disabling the plugin drops
        // them.
        getLogger().info("WitherAC has been disabled!");
    }

    /**
     * Each detector is a new instance, registered with this plugin as its owner.
     */
    private void registerEvents() {
        getServer().getPluginManager().registerEvents(new FlyDetector(this), this);
        getServer().getPluginManager().registerEvents(new SpeedDetector(this), this);
        getServer().getPluginManager().registerEvents(new JumpDetector(this), this);
        getServer().getPluginManager().registerEvents(new JesusDetector(this), this);
        getServer().getPluginManager().registerEvents(new NoFallDetector(this), this);
        getServer().getPluginManager().registerEvents(new AutoClickerDetector(this), this);
        getServer().getPluginManager().registerEvents(new KillAuraDetector(this), this);
        getServer().getPluginManager().registerEvents(new TimerDetector(this), this);
        getServer().getPluginManager().registerEvents(new UnauthorizedAccessDetector(this), this);
        getServer().getPluginManager().registerEvents(new SpiderDetector(this), this);
    }

    public static WitherAC getInstance() {
        return instance;
    }

    public ViolationManager getViolationManager() {
        return violationManager;
    }

    public BanManager getBanManager() {
        return banManager;
    }

    public DiscordNotifier getDiscordNotifier() {
        return discordNotifier;
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }
}
