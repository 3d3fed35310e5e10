// Stand-in for Minecraft's `BlockItem` (host): only the members this mod calls.
package net.minecraft.world.item;

public class BlockItem {
}
