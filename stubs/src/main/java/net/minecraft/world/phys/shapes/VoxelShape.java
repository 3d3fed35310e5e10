// Stand-in for Minecraft's `VoxelShape` (host): only the members this mod calls.
package net.minecraft.world.phys.shapes;

public class VoxelShape {
}
