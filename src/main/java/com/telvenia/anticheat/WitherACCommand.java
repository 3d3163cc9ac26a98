/*
 * Handles the /wac staff command by dispatching on its first argument. "reload" and "unban" are
 * handled before any player lookup. "violations" and "reset" first resolve an online player by
 * case-insensitive name, then read or clear counts through the plugin's ViolationManager. Any
 * other shape of arguments prints the usage line, and every path returns true, so Bukkit never
 * adds its own usage message.
 */
package com.telvenia.anticheat;

import java.util.Arrays;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * The /wac staff command: shows and resets a player's violations, lifts a ban and reloads the
 * config.
 */
public class WitherACCommand implements CommandExecutor {

    private final WitherAC plugin;

    public WitherACCommand(WitherAC plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Matches only when "reload" is the sole argument; "reload x" has two arguments and an
        // unknown verb for the check below, so it gets the usage line.
        if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
            plugin.getConfigManager().reloadConfig();
            sender.sendMessage("§a[WitherAC] Config reloaded.");
            return true;
        }

        // Needs exactly the name after "unban"; more words fall through to the usage line.
        if (args.length == 2 && args[0].equalsIgnoreCase("unban")) {
            // Works for offline players too, since the ban list is by name
            plugin.getBanManager().unbanPlayer(args[1]);
            sender.sendMessage("§a[WitherAC] " + args[1] + " has been unbanned.");
            return true;
        }

        // Catches everything the branches above did not take, such as a bare "/wac" or
        // "violations" with no name.
        if (args.length < 2 || !(args[0].equalsIgnoreCase("violations") || args[0].equalsIgnoreCase("reset"))) {
            sender.sendMessage("§cUsage: /" + label + " violations <player> [reason] | /" + label
                    + " reset <player> [reason] | /" + label + " unban <player> | /" + label + " reload");
            return true;
        }

        // Unlike unban, these verbs need the player to be online, because the counts are looked up
        // by Player.
        Player target = getOnlinePlayer(args[1]);
        if (target == null) {
            sender.sendMessage("§c[WitherAC] " + args[1] + " is not online.");
            return true;
        }

        // Reasons such as "Jump (High Jump)" hold spaces, so the rest of the line is the reason
        String reason = args.length > 2 ? String.join(" ", Arrays.copyOfRange(args, 2, args.length)) : null;
        ViolationManager violationManager = plugin.getViolationManager();

        // Without a reason every count of the player is cleared; with one, only the count stored
        // under that exact reason text.
        if (args[0].equalsIgnoreCase("reset")) {
            if (reason == null) {
                violationManager.resetViolations(target);
                sender.sendMessage("§a[WitherAC] Reset all violations of " + target.getName() + ".");
            } else {
                violationManager.resetViolations(target, reason);
                sender.sendMessage("§a[WitherAC] Reset " + reason + " violations of " + target.getName() + ".");
            }
        } else if (reason != null) {
            sender.sendMessage("§c[WitherAC] §7" + target.getName() + " has §c"
                    + violationManager.getViolationCount(target, reason) + " §7" + reason + " violations.");
        } else {
            // One message per reason, in the map's own iteration order.
            Map<String, Integer> violations = violationManager.getAllViolations(target);
            if (violations.isEmpty()) {
                sender.sendMessage("§a[WitherAC] " + target.getName() + " has no violations.");
                return true;
            }
            sender.sendMessage("§c[WitherAC] §7Violations of §c" + target.getName() + "§7:");
            for (Map.Entry<String, Integer> entry : violations.entrySet()) {
                sender.sendMessage("§7- §c" + entry.getKey() + "§7: " + entry.getValue());
            }
        }
        return true;
    }

    /**
     * Linear scan of the online players that returns the first case-insensitive name match, or
     * null when nobody matches.
     */
    private Player getOnlinePlayer(String name) {
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }
}
