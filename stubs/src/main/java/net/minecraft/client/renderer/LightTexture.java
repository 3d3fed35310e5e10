// Stand-in for Minecraft's `LightTexture` (host): only the members this mod calls.
package net.minecraft.client.renderer;

public class LightTexture {
}
