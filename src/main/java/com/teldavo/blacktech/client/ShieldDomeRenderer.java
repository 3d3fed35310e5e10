/*
 * Draws a translucent sphere around each shield emitter that reports up(). Each frame it takes a
 * colour from the shield kind, an opacity from the stored share and a white flash from the last
 * hit time. It then splits the sphere into RINGS by STEPS quads and emits each quad twice with
 * opposite winding.
 */
package com.teldavo.blacktech.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.blacktech.content.ShieldEmitterBlockEntity;
import com.teldavo.blacktech.content.ShieldRules;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

/**
 * 以半透明球面画出护盾发射器的护罩，颜色按护盾种类取，被击中时短暂泛白。
 */
public class ShieldDomeRenderer implements BlockEntityRenderer<ShieldEmitterBlockEntity> {

    private static final int RINGS = 24, STEPS = 48;
    private static final float FLARE_TICKS = 10f;

    public ShieldDomeRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    public boolean m_5932_(ShieldEmitterBlockEntity be) {
        return true;
    }

    @Override
    public int m_142163_() {
        return 256;
    }

    @Override
    public void m_6922_(ShieldEmitterBlockEntity be, float partialTick, PoseStack pose,
                        MultiBufferSource buffers, int light, int overlay) {
        if (!be.up() || be.m_58904_() == null) return;

        // Colours are packed as 0xRRGGBB; 0x33CCFF unpacks to r 0.2, g 0.8, b 1.0.
        int colour = ShieldRules.COLOURS[ShieldRules.kind(be.kind())];
        float r = ((colour >> 16) & 0xFF) / 255f;
        float g = ((colour >> 8) & 0xFF) / 255f;
        float b = (colour & 0xFF) / 255f;

        // Worked in double, so the partial tick survives however long the world has run.
        double time = be.m_58904_().m_46467_() + (double) partialTick;
        // 被击中后的闪光，在 FLARE_TICKS 内逐渐消退
        float since = (float) (time - be.hitAt());
        // Long.MIN_VALUE marks no hit yet; otherwise flare falls linearly from 1 to 0 over 10
        // ticks, so it is 0.75 at 2.5 ticks after a hit, and a hit time in the future gives 0.
        float flare = be.hitAt() == Long.MIN_VALUE || since < 0 || since > FLARE_TICKS
                ? 0f : 1f - since / FLARE_TICKS;

        // 充能越满，护罩越不透明
        float full = be.share() / 1000f;
        float radius = be.radius();

        VertexConsumer out = buffers.m_6299_(RenderType.m_110502_());
        pose.m_85836_();
        // Moves the origin to the block centre so the sphere is centred on the emitter.
        pose.m_85837_(0.5D, 0.5D, 0.5D);
        Matrix4f m = pose.m_85850_().m_252922_();

        for (int i = 0; i < RINGS; i++) {
            float t0 = (float) Math.PI * i / RINGS;
            float t1 = (float) Math.PI * (i + 1) / RINGS;
            for (int j = 0; j < STEPS; j++) {
                float p0 = 2f * (float) Math.PI * j / STEPS;
                float p1 = 2f * (float) Math.PI * (j + 1) / STEPS;

                // 随时间起伏的波纹
                float ripple = 0.5f + 0.5f * Mth.m_14031_((float) (time * 0.08D % (2D * Math.PI)) + i * 0.6f + j * 0.35f);
                // Without a flare, alpha stays between 0.042 (empty, ripple 0) and 0.16 (full,
                // ripple 1); a full flare adds 0.35.
                float a = (0.06f + 0.10f * full) * (0.7f + 0.3f * ripple) + 0.35f * flare;
                // 闪光时颜色向白色靠拢
                float cr = Math.min(1f, r + flare * (1f - r));
                float cg = Math.min(1f, g + flare * (1f - g));
                float cb = Math.min(1f, b + flare * (1f - b));

                float[] v00 = point(radius, t0, p0), v01 = point(radius, t0, p1);
                float[] v11 = point(radius, t1, p1), v10 = point(radius, t1, p0);
                quad(out, m, v00, v01, v11, v10, cr, cg, cb, a);
                // 反向再画一遍，从内侧也能看见
                quad(out, m, v10, v11, v01, v00, cr, cg, cb, a);
            }
        }
        pose.m_85849_();
    }

    private static float[] point(float radius, float theta, float phi) {
        // theta 0 is the top pole, since y is radius times cos theta; phi turns around the
        // vertical axis.
        float s = Mth.m_14031_(theta);
        return new float[]{radius * s * Mth.m_14089_(phi),
                radius * Mth.m_14089_(theta),
                radius * s * Mth.m_14031_(phi)};
    }

    private static void quad(VertexConsumer out, Matrix4f m, float[] a, float[] b, float[] c,
                             float[] d, float r, float g, float blue, float alpha) {
        // Each vertex carries only a position and a colour.
        out.m_252986_(m, a[0], a[1], a[2]).m_85950_(r, g, blue, alpha).m_5752_();
        out.m_252986_(m, b[0], b[1], b[2]).m_85950_(r, g, blue, alpha).m_5752_();
        out.m_252986_(m, c[0], c[1], c[2]).m_85950_(r, g, blue, alpha).m_5752_();
        out.m_252986_(m, d[0], d[1], d[2]).m_85950_(r, g, blue, alpha).m_5752_();
    }
}
