// Stand-in for the Bukkit API, written for WitherAC's calls and the stand-in server (see README).
package org.bukkit.event.server;

import org.bukkit.event.Event;

/** Only the type: WitherAC's handler for it is empty and the stand-in server never fires it. */
public class ServerCommandEvent extends Event {
}
