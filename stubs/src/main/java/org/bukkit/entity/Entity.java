// Stand-in for the Bukkit API, written for WitherAC's calls and the stand-in server (see README).
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.util.Vector;

public interface Entity {

    /** A copy: changing it does not move the entity. */
    Location getLocation();

    /** A copy: changing it does not change the entity's velocity. */
    Vector getVelocity();

    /** The width of its hitbox in blocks. */
    double getWidth();

    /** The height of its hitbox in blocks. */
    double getHeight();
}
