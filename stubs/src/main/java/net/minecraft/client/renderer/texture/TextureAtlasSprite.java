// Stand-in for Minecraft's `TextureAtlasSprite` (host): only the members this mod calls.
package net.minecraft.client.renderer.texture;

public class TextureAtlasSprite {
}
