// Stand-in for Minecraft's `Heightmap` (host): only the members this mod calls.
package net.minecraft.world.level.levelgen;

/** Column height maps. */
public class Heightmap {
    /** Which blocks count as the top of a column (all non-air here). */
    public enum Types {
        WORLD_SURFACE_WG, WORLD_SURFACE, OCEAN_FLOOR_WG, OCEAN_FLOOR, MOTION_BLOCKING, MOTION_BLOCKING_NO_LEAVES
    }
}
