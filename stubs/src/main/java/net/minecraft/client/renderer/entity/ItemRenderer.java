// Stand-in for Minecraft's `ItemRenderer` (host): only the members this mod calls.
package net.minecraft.client.renderer.entity;

public class ItemRenderer {
}
