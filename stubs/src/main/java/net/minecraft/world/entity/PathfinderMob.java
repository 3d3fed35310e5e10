// Stand-in for Minecraft's `PathfinderMob` (host): only the members this mod calls.
package net.minecraft.world.entity;

public class PathfinderMob {
}
