// Stand-in for Minecraft's `FluidTags` (host): only the members this mod calls.
package net.minecraft.tags;

public class FluidTags {
}
