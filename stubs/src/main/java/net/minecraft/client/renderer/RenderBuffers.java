// Stand-in for Minecraft's `RenderBuffers` (host): only the members this mod calls.
package net.minecraft.client.renderer;

import java.util.Map;

import com.mojang.blaze3d.vertex.BufferBuilder;

/** The client's shared buffers. */
public class RenderBuffers {
    private final MultiBufferSource.BufferSource bufferSource =
            new MultiBufferSource.BufferSource(new BufferBuilder(256), Map.of()) { };

    public MultiBufferSource.BufferSource m_110104_() { // bufferSource
        return bufferSource;
    }
}
