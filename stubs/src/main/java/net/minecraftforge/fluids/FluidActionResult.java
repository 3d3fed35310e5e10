// Stand-in for Forge's `FluidActionResult` (host): only the members this mod calls.
package net.minecraftforge.fluids;

public class FluidActionResult {
}
