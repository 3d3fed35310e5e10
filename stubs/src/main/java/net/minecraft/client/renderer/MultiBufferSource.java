// Stand-in for Minecraft's `MultiBufferSource` (host): only the members this mod calls.
package net.minecraft.client.renderer;

public interface MultiBufferSource {
    public static class BufferSource {
    }
}
