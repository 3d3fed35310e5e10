// Stand-in for Minecraft's `ChestBlock` (host): only the members this mod calls.
package net.minecraft.world.level.block;

public class ChestBlock {
}
