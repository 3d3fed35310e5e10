// Stand-in for Minecraft's `BlockModelShaper` (host): only the members this mod calls.
package net.minecraft.client.renderer.block;

public class BlockModelShaper {
}
