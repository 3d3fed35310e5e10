/*
 * Renders a turning machine from its block entity: each frame it reads the build's pieces, the
 * axis and the turn angle interpolated by partial tick. It then draws each piece's block state
 * under one shared rotation, pushing the pose once for the build and once per piece, and popping
 * in reverse.
 */
package com.teldavo.blacktech.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.teldavo.blacktech.content.MotionBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;

/**
 * Draws a turning machine's blocks, each piece of its build rotated about the block's centre
 * on the block entity's axis by its current turn angle.
 */
public class MotionRenderer implements BlockEntityRenderer<MotionBlockEntity> {
    /** How far off, in blocks, the build is still drawn. */
    static final int SEEN_FROM = 256;

    public MotionRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void m_6922_(MotionBlockEntity motion, float partialTick, PoseStack pose, MultiBufferSource buffers,
                       int light, int overlay) {
        if (motion.build().isEmpty()) return;
        BlockRenderDispatcher blocks = Minecraft.m_91087_().m_91289_();
        float degrees = (float) motion.turnAbout(partialTick);
        int axis = motion.axis();
        pose.m_85836_();
        // Moving to the centre, rotating and moving back turns the build about the block's centre;
        // axis 0 is X, 1 is Y, and any other value is Z.
        pose.m_85837_(0.5D, 0.5D, 0.5D);
        pose.m_252781_((axis == 0 ? Axis.f_252529_ : axis == 1 ? Axis.f_252436_ : Axis.f_252403_).m_252977_(degrees));
        pose.m_85837_(-0.5D, -0.5D, -0.5D);
        for (MotionBlockEntity.Piece piece : motion.build()) {
            pose.m_85836_();
            // The piece's at() offset is applied after the rotation, so it swings round the centre
            // with the rest.
            pose.m_252880_(piece.at()[0], piece.at()[1], piece.at()[2]);
            // Draws with the no-overlay texture rather than the overlay passed in.
            blocks.m_110912_(piece.state(), pose, buffers, light, OverlayTexture.f_118083_);
            pose.m_85849_();
        }
        pose.m_85849_();
    }

    @Override
    public boolean m_5932_(MotionBlockEntity motion) {
        return true;
    }

    @Override
    public int m_142163_() {
        return SEEN_FROM;
    }
}
