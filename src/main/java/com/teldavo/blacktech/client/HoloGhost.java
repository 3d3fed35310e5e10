/*
 * Renders the real world blocks at the projection's surface places as faint copies positioned
 * relative to the projector. draw turns each packed place from the mesh into an offset through
 * HoloRules, skipping unloaded and air positions. It renders each block's model, translated by
 * that offset, through a buffer source that wraps one translucent-sheet consumer in Ghost. Ghost
 * multiplies each vertex's alpha by the fade and passes everything else through. At most
 * MOST_BLOCKS models are drawn per call.
 */
package com.teldavo.blacktech.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.blacktech.content.HoloProjectorBlockEntity;
import com.teldavo.blacktech.content.HoloRules;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.ModelData;

/**
 * The dissolve: the real blocks at the projection's surface places, drawn
 * faintly.
 *
 * <p>The block models are drawn directly each frame into the translucent
 * sheet, through a {@link Ghost} consumer that scales every vertex's alpha.
 */
final class HoloGhost {
    /** The most models drawn in a frame, whatever the mesh holds. */
    static final int MOST_BLOCKS = 4000;

    private HoloGhost() {
    }

    /** Draw the loaded, non-air blocks at the mesh's surface places, faded by {@code alpha}. */
    static void draw(HoloProjectorBlockEntity projector, HoloMesh mesh, PoseStack pose,
            MultiBufferSource buffers, float alpha) {
        Level level = projector.m_58904_();
        // Nothing is drawn without a level, with an empty surface, or at a zero or negative fade.
        if (level == null || mesh.surface.length == 0 || alpha <= 0F) {
            return;
        }

        BlockRenderDispatcher blocks = Minecraft.m_91087_().m_91289_();
        // The same sheet type is passed to renderSingleBlock below as the render type.
        RenderType sheet = Sheets.m_110792_();
        /* Every layer the models ask for goes into the one translucent sheet buffer. */
        VertexConsumer under = buffers.m_6299_(sheet);
        // Every buffer request gets a new Ghost over the same sheet consumer, whatever render type
        // the model asks for.
        MultiBufferSource ghostly = render -> new Ghost(under, alpha);

        BlockPos origin = projector.m_58899_();
        // One mutable position is reused for every place instead of allocating one per block.
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();

        int drawn = 0;
        for (int place : mesh.surface) {
            // The cap counts only blocks actually rendered. Unloaded or air places do not use it
            // up, so a sparse surface can still reach 4000 drawn blocks further along the mesh.
            if (drawn >= MOST_BLOCKS) {
                break;
            }
            int dx = HoloRules.dx(place);
            int dy = HoloRules.dy(place);
            int dz = HoloRules.dz(place);
            // The world position and the pose translation below use the same offset, so each block
            // is read and drawn at the same place relative to the projector.
            at.m_122178_(origin.m_123341_() + dx, origin.m_123342_() + dy, origin.m_123343_() + dz);
            // Unloaded positions are skipped rather than read.
            if (!level.m_46749_(at)) {
                continue;
            }
            BlockState state = level.m_8055_(at);
            if (state.m_60795_()) {
                continue;
            }

            // Each block's translation sits inside its own push and pop, so offsets do not add up
            // from one block to the next.
            pose.m_85836_();
            pose.m_252880_(dx, dy, dz);
            /* Full brightness. */
            blocks.renderSingleBlock(state, pose, ghostly, 15728880,
                    OverlayTexture.f_118083_, ModelData.EMPTY, sheet);
            pose.m_85849_();

            // Counted after drawing, so the check at the top of the loop stops once MOST_BLOCKS
            // models have been drawn.
            drawn++;
        }
    }

    /**
     * A consumer that scales each vertex's alpha by the ghost alpha. Position
     * and everything else pass straight through.
     */
    private static final class Ghost implements VertexConsumer {
        private final VertexConsumer under;
        /**
         * The fade factor. A fade of 1.0 leaves alpha unchanged, while 0.25 turns 255 into
         * round(63.75) = 64.
         */
        private final float alpha;

        Ghost(VertexConsumer under, float alpha) {
            this.under = under;
            this.alpha = alpha;
        }

        @Override
        public VertexConsumer m_5483_(double x, double y, double z) {
            under.m_5483_(x, y, z);
            return this;
        }

        @Override
        public VertexConsumer m_6122_(int red, int green, int blue, int a) {
            // The alpha is scaled, rounded and clamped to 0..255, so a fade above 1 cannot push it
            // past 255.
            under.m_6122_(red, green, blue, Math.max(0, Math.min(255, Math.round(a * alpha))));
            return this;
        }

        @Override
        public VertexConsumer m_7421_(float u, float v) {
            under.m_7421_(u, v);
            return this;
        }

        @Override
        public VertexConsumer m_7122_(int u, int v) {
            under.m_7122_(u, v);
            return this;
        }

        @Override
        public VertexConsumer m_7120_(int u, int v) {
            under.m_7120_(u, v);
            return this;
        }

        @Override
        public VertexConsumer m_5601_(float nx, float ny, float nz) {
            under.m_5601_(nx, ny, nz);
            return this;
        }

        @Override
        public void m_5752_() {
            under.m_5752_();
        }

        @Override
        public void m_7404_(int red, int green, int blue, int a) {
            // The one-call form scales alpha the same way, so both colour paths fade equally.
            under.m_7404_(red, green, blue, Math.max(0, Math.min(255, Math.round(a * alpha))));
        }

        @Override
        public void m_141991_() {
            under.m_141991_();
        }
    }
}
