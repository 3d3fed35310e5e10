// Stand-in for Forge's `FluidHandlerItemStack` (host): only the members this mod calls.
package net.minecraftforge.fluids.capability.templates;

public class FluidHandlerItemStack {
}
