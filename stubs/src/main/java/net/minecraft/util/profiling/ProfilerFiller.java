// Stand-in for Minecraft's `ProfilerFiller` (host): only the members this mod calls.
package net.minecraft.util.profiling;

public class ProfilerFiller {
}
