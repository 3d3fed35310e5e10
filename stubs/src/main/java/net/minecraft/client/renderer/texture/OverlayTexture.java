// Stand-in for Minecraft's `OverlayTexture` (host): only the members this mod calls.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
}
