// Stand-in for Minecraft's `Block` (host): only the members this mod calls.
package net.minecraft.world.level.block;

public class Block {
}
