// Stand-in for Forge's `FluidStack` (host): only the members this mod calls.
package net.minecraftforge.fluids;

public class FluidStack {
}
