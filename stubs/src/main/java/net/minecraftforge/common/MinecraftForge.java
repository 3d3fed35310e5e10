// Stand-in for Forge's `MinecraftForge` (host): only the members this mod calls.
package net.minecraftforge.common;

public class MinecraftForge {
}
