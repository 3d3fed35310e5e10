// Stand-in for Forge's `FluidType` (host): only the members this mod calls.
package net.minecraftforge.fluids;

public class FluidType {
    public static class Properties {
    }
}
