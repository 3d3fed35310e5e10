// Stand-in for Minecraft's `PathComputationType` (host): only the members this mod calls.
package net.minecraft.world.level.pathfinder;

public class PathComputationType {
}
