// Stand-in for Forge's `ForgeFlowingFluid` (host): only the members this mod calls.
package net.minecraftforge.fluids;

public class ForgeFlowingFluid {
    public static class Flowing {
    }
    public static class Properties {
    }
    public static class Source {
    }
}
