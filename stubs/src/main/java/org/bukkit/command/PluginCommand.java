// Stand-in for the Bukkit API, written for WitherAC's calls and the stand-in server (see README).
package org.bukkit.command;

/** A command from plugin.yml, with the permission a sender needs and the executor that runs it. */
public class PluginCommand extends Command {

    private final String permission;
    private CommandExecutor executor;

    public PluginCommand(String permission) {
        this.permission = permission;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public CommandExecutor getExecutor() {
        // Null until set; Bukkit gives the owning plugin.
        return executor;
    }

    public String getPermission() {
        return permission;
    }
}
