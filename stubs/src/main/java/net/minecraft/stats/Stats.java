// Stand-in for Minecraft's `Stats` (host): only the members this mod calls.
package net.minecraft.stats;

public class Stats {
}
