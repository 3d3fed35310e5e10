/*
 * Every buffer request returns a fresh Faint consumer over the wrapped source's translucent
 * buffer, whatever render type was asked for. Faint forwards every vertex call unchanged except
 * the two colour calls, where it swaps in the stored alpha.
 */
package com.teldavo.blacktech.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

/**
 * Routes everything drawn through it into the translucent layer, with every
 * vertex's alpha replaced by one fixed faint alpha.
 */
final class GhostBuffers implements MultiBufferSource {
    private final MultiBufferSource buffers;
    /**
     * Clamped to 0..255 in the constructor; for example, 300 becomes 255 and -5 becomes 0.
     */
    private final int alpha;

    GhostBuffers(MultiBufferSource buffers, int alpha) {
        this.buffers = buffers;
        this.alpha = Math.max(0, Math.min(255, alpha));
    }

    @Override
    public VertexConsumer m_6299_(RenderType render) {
        // The requested render type is ignored, so solid and cutout geometry are all forced into
        // the translucent buffer, where a lowered alpha actually blends.
        return new Faint(buffers.m_6299_(RenderType.m_110466_()), alpha);
    }

    private static final class Faint implements VertexConsumer {
        private final VertexConsumer to;
        private final int alpha;

        Faint(VertexConsumer to, int alpha) {
            this.to = to;
            this.alpha = alpha;
        }

        @Override
        public VertexConsumer m_5483_(double x, double y, double z) {
            to.m_5483_(x, y, z);
            return this;
        }

        @Override
        public VertexConsumer m_6122_(int r, int g, int b, int ignored) {
            // The incoming alpha is discarded rather than scaled, so faces that were already
            // partly transparent end up at the same alpha as opaque ones.
            to.m_6122_(r, g, b, alpha);
            return this;
        }

        @Override
        public VertexConsumer m_7421_(float u, float v) {
            to.m_7421_(u, v);
            return this;
        }

        @Override
        public VertexConsumer m_7122_(int u, int v) {
            to.m_7122_(u, v);
            return this;
        }

        @Override
        public VertexConsumer m_7120_(int u, int v) {
            to.m_7120_(u, v);
            return this;
        }

        @Override
        public VertexConsumer m_5601_(float nx, float ny, float nz) {
            to.m_5601_(nx, ny, nz);
            return this;
        }

        @Override
        public void m_5752_() {
            to.m_5752_();
        }

        @Override
        public void m_7404_(int r, int g, int b, int ignored) {
            // The one-call vertex form also gets the fixed alpha, so both colour paths agree.
            to.m_7404_(r, g, b, alpha);
        }

        @Override
        public void m_141991_() {
            to.m_141991_();
        }
    }
}
