// Stand-in for Minecraft's `PathComputationType` (host): only the members this mod calls.
package net.minecraft.world.level.pathfinder;

/** Which kind of mob asks whether a block can be walked through. */
public enum PathComputationType {
    LAND, WATER, AIR
}
