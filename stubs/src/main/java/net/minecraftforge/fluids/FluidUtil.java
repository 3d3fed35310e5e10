// Stand-in for Forge's `FluidUtil` (host): only the members this mod calls.
package net.minecraftforge.fluids;

public class FluidUtil {
}
