// Stand-in for the Bukkit API, written for WitherAC's calls and the stand-in server (see README).
package org.bukkit;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.block.Block;

/** Host side: the one world of the stand-in server; every block is AIR until it is set. */
public class World {

    private final Map<String, Material> blocks = new HashMap<>();

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public Material getTypeAt(int x, int y, int z) {
        return blocks.getOrDefault(x + "," + y + "," + z, Material.AIR);
    }

    public void setTypeAt(int x, int y, int z, Material type) {
        blocks.put(x + "," + y + "," + z, type);
    }
}
