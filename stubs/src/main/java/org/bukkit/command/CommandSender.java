// Stand-in for the Bukkit API, written for WitherAC's calls and the stand-in server (see README).
package org.bukkit.command;

public interface CommandSender {

    void sendMessage(String message);

    String getName();

    boolean isOp();

    boolean hasPermission(String permission);
}
