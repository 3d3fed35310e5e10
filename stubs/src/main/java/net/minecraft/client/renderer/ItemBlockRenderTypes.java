// Stand-in for Minecraft's `ItemBlockRenderTypes` (host): only the members this mod calls.
package net.minecraft.client.renderer;

public class ItemBlockRenderTypes {
}
