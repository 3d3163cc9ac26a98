// Stand-in for the Bukkit API, written for WitherAC's calls and the stand-in server (see README).
package org.bukkit.event;

/** Host side: the common type of the events the server fires. */
public abstract class Event {
}
