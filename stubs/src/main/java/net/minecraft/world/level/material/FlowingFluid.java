// Stand-in for Minecraft's `FlowingFluid` (host): only the members this mod calls.
package net.minecraft.world.level.material;

public class FlowingFluid {
}
