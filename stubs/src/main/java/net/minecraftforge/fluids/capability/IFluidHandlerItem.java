// Stand-in for Forge's `IFluidHandlerItem` (host): only the members this mod calls.
package net.minecraftforge.fluids.capability;

public class IFluidHandlerItem {
}
