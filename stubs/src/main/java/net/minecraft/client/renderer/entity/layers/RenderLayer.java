// Stand-in for Minecraft's `RenderLayer` (host): only the members this mod calls.
package net.minecraft.client.renderer.entity.layers;

public class RenderLayer<T, U> {
}
