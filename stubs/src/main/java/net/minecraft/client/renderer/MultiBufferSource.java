// Stand-in for Minecraft's `MultiBufferSource` (host): only the members this mod calls.
package net.minecraft.client.renderer;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

/** Hands out a vertex consumer for each render type. */
@FunctionalInterface
public interface MultiBufferSource {
    VertexConsumer m_6299_(RenderType type); // getBuffer

    static BufferSource m_109898_(BufferBuilder builder) { // immediate
        return new BufferSource(builder, Map.of());
    }

    /** Buffers by render type; ending a batch discards what was drawn (nothing is shown). */
    class BufferSource implements MultiBufferSource {
        protected final BufferBuilder f_109904_; // builder
        protected final Map<RenderType, BufferBuilder> f_109905_; // fixedBuffers
        private final Map<RenderType, BufferBuilder> open = new LinkedHashMap<>();
        private int batchesEnded;

        protected BufferSource(BufferBuilder builder, Map<RenderType, BufferBuilder> fixed) {
            this.f_109904_ = builder;
            this.f_109905_ = fixed;
        }

        @Override
        public VertexConsumer m_6299_(RenderType type) { // getBuffer
            BufferBuilder fixed = f_109905_.get(type);
            if (fixed != null) return fixed;
            return open.computeIfAbsent(type, t -> new BufferBuilder(256));
        }

        public void m_173043_() { // endLastBatch
            batchesEnded++;
        }

        public void m_109911_() { // endBatch (all)
            batchesEnded += open.size();
            open.clear();
        }

        public void m_109912_(RenderType type) { // endBatch(type)
            if (open.remove(type) != null) batchesEnded++;
        }

        /** How many batches were ended so far. */
        public int batchesEnded() {
            return batchesEnded;
        }
    }
}
