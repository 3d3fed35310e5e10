// Stand-in for Minecraft's `RenderLayerParent` (host): only the members this mod calls.
package net.minecraft.client.renderer.entity;

public class RenderLayerParent<T, U> {
}
