// Stand-in for the Bukkit API, written for WitherAC's calls and the stand-in server (see README).
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {

    private Server server;
    private File dataFolder;
    private Map<String, PluginCommand> commands;
    private Logger logger;
    private FileConfiguration config;

    /** Host side: what the server hands the plugin before it calls onEnable. */
    public final void init(Server server, File dataFolder, Map<String, PluginCommand> commands, Logger logger) {
        this.server = server;
        this.dataFolder = dataFolder;
        this.commands = commands;
        this.logger = logger;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override
    public Server getServer() {
        return server;
    }

    public Logger getLogger() {
        return logger;
    }

    public PluginCommand getCommand(String name) {
        return commands.get(name);
    }

    /** The data folder's config.yml as last read; read on first use. */
    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    public void reloadConfig() {
        // Unlike Bukkit, the jar's config.yml is not set as defaults, so a key missing from this
        // file gives the caller's default.
        config = FileConfiguration.load(new File(dataFolder, "config.yml"));
    }

    /** Copies the config.yml inside the plugin jar to the data folder, unless a file is there already. */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) {
            return;
        }
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            dataFolder.mkdirs();
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
