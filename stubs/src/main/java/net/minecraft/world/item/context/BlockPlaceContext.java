// Stand-in for Minecraft's `BlockPlaceContext` (host): only the members this mod calls.
package net.minecraft.world.item.context;

public class BlockPlaceContext {
}
