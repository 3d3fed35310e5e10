// Stand-in for Minecraft's `Blocks` (host): only the members this mod calls.
package net.minecraft.world.level.block;

public class Blocks {
}
