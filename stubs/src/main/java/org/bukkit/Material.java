// Stand-in for the Bukkit API, written for WitherAC's calls and the stand-in server (see README).
package org.bukkit;

/** Air, the fluids, one plain solid block, and one block for each name part the detectors match. */
public enum Material {
    AIR(false), CAVE_AIR(false), VOID_AIR(false), WATER(false), LAVA(false), STONE(true),
    LADDER(false), VINE(false), ICE(true), FROSTED_ICE(true), SLIME_BLOCK(true), SOUL_SAND(true),
    HONEY_BLOCK(true), COBWEB(false), HAY_BLOCK(true), RED_BED(true);

    private final boolean solid;

    Material(boolean solid) {
        this.solid = solid;
    }

    public boolean isSolid() {
        return solid;
    }
}
