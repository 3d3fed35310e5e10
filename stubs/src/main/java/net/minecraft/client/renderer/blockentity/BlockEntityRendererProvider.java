// Stand-in for Minecraft's `BlockEntityRendererProvider` (host): only the members this mod calls.
package net.minecraft.client.renderer.blockentity;

public class BlockEntityRendererProvider {
    public static class Context {
    }
}
