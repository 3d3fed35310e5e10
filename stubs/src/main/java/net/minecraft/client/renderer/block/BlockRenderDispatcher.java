// Stand-in for Minecraft's `BlockRenderDispatcher` (host): only the members this mod calls.
package net.minecraft.client.renderer.block;

public class BlockRenderDispatcher {
}
