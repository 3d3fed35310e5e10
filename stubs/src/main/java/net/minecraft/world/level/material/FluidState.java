// Stand-in for Minecraft's `FluidState` (host): only the members this mod calls.
package net.minecraft.world.level.material;

public class FluidState {
}
