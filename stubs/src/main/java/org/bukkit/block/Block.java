// Stand-in for the Bukkit API, written for WitherAC's calls and the stand-in server (see README).
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.World;

/**
 * A class here, though Bukkit's Block is an interface; it stores only world and coordinates.
 */
public class Block {

    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Material getType() {
        return world.getTypeAt(x, y, z);
    }

    public boolean isLiquid() {
        return getType() == Material.WATER || getType() == Material.LAVA;
    }

    public Block getRelative(int dx, int dy, int dz) {
        return new Block(world, x + dx, y + dy, z + dz);
    }

    public Block getRelative(BlockFace face) {
        return getRelative(face.modX, face.modY, face.modZ);
    }
}
