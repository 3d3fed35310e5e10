// Stand-in for Forge's `IFluidHandler` (host): only the members this mod calls.
package net.minecraftforge.fluids.capability;

public interface IFluidHandler {
    public static class FluidAction {
    }
}
