/*
 * Builds the lift platform from textured quads: a 3-by-3 grid of one-block tiles, each with a top
 * and an underside, and rims around all four edges. A second set of rims, drawn slightly further
 * out with a fixed light value, is tinted by lift.state(). quad() turns a pixel rectangle on the
 * 64-by-32 sheet into texture coordinates and writes four vertices. rims() draws one one-block
 * segment on each side.
 */
package com.teldavo.blacktech.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.blacktech.content.LiftPlatform;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Lift platform renderer: a 3x3 deck with rims, plus glowing rims whose colour shows the lift's
 * state (docked, gliding or held).
 */
public class LiftPlatformRenderer extends EntityRenderer<LiftPlatform> {

    /**
     * DECK is also what m_5478_ returns for the entity.
     */
    static final ResourceLocation DECK = new ResourceLocation("teldavo_black_tech", "textures/entity/lift_platform.png");
    static final ResourceLocation GLOW = new ResourceLocation("teldavo_black_tech", "textures/entity/lift_platform_glow.png");

    /**
     * UV arrays are {u0, v0, u1, v1} in sheet pixels. For example, RIM's 32..48 by 0..8 becomes u
     * 0.5 to 0.75 and v 0 to 0.25 after dividing by these sizes.
     */
    private static final float SHEET_W = 64.0F;
    private static final float SHEET_H = 32.0F;
    private static final float[] TOP = {0.0F, 0.0F, 16.0F, 16.0F};
    private static final float[] UNDER = {16.0F, 0.0F, 32.0F, 16.0F};
    private static final float[] RIM = {32.0F, 0.0F, 48.0F, 8.0F};

    /** Offset of the glowing rims outside the plain rims, so the two layers don't z-fight. */
    private static final float LIFT = 0.002F;

    /**
     * Lamp RGB by state: 2 selects HELD, 1 selects GLIDING, and any other value selects DOCKED.
     */
    private static final int[] DOCKED = {80, 220, 255};
    private static final int[] GLIDING = {255, 190, 70};
    private static final int[] HELD = {255, 70, 60};

    public LiftPlatformRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.0F;
    }

    @Override
    public void m_7392_(LiftPlatform lift, float yaw, float partialTicks, PoseStack pose, MultiBufferSource buffers, int light) {
        PoseStack.Pose last = pose.m_85850_();
        // A half-width of 1.5 makes the deck run from -1.5 to 1.5 on x and z, three blocks across;
        // the top sits at y 0.5 and the underside at y 0.
        float half = 1.5F;
        float deck = 0.5F;

        VertexConsumer plates = buffers.m_6299_(RenderType.m_110458_(DECK));

        // i and j pick one tile each; tile (0, 2), for example, spans x -1.5..-0.5 and z 0.5..1.5.
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                float x0 = -half + i;
                float x1 = x0 + 1.0F;
                float z0 = -half + j;
                float z1 = z0 + 1.0F;
                // The top faces up (normal +Y) and the underside faces down (-Y), with its corners
                // in reverse order.
                quad(last, plates, light, 255, 255, 255, 0.0F, 1.0F, 0.0F, TOP, x0, deck, z1, x1, deck, z1, x1, deck, z0, x0, deck, z0);
                quad(last, plates, light, 255, 255, 255, 0.0F, -1.0F, 0.0F, UNDER, x1, 0.0F, z1, x0, 0.0F, z1, x0, 0.0F, z0, x1, 0.0F, z0);
            }
            // One rims() call per i draws column i's segment on all four sides, so three calls
            // close the whole border.
            rims(last, plates, light, 255, 255, 255, half, deck, i, 0.0F);
        }

        byte state = lift.state();
        int[] lamp = state == 2 ? HELD
                : state == 1 ? GLIDING : DOCKED;
        // The glowing rims use the fixed light value 0xF000F0 in place of the entity's light, so
        // their brightness does not depend on the surroundings.
        VertexConsumer glow = buffers.m_6299_(RenderType.m_110488_(GLOW));

        for (int i = 0; i < 3; i++) {
            // Pushing the rims out by LIFT places the glow layer just outside the plain rims drawn
            // above.
            rims(last, glow, 0xF000F0, lamp[0], lamp[1], lamp[2], half, deck, i, LIFT);
        }

        super.m_7392_(lift, yaw, partialTicks, pose, buffers, light);
    }

    private static void rims(PoseStack.Pose pose, VertexConsumer out, int light, int r, int g, int b,
                             float half, float deck, int i, float push) {
        // The segment runs from a0 to a1 along each side; its faces lie at distance half + push
        // from the centre and reach from y 0 to deck.
        float a0 = -half + i;
        float a1 = a0 + 1.0F;
        float edge = half + push;
        quad(pose, out, light, r, g, b, 0.0F, 0.0F, -1.0F, RIM, a1, 0.0F, -edge, a0, 0.0F, -edge, a0, deck, -edge, a1, deck, -edge);
        quad(pose, out, light, r, g, b, 0.0F, 0.0F, 1.0F, RIM, a0, 0.0F, edge, a1, 0.0F, edge, a1, deck, edge, a0, deck, edge);
        quad(pose, out, light, r, g, b, 1.0F, 0.0F, 0.0F, RIM, edge, 0.0F, a1, edge, 0.0F, a0, edge, deck, a0, edge, deck, a1);
        quad(pose, out, light, r, g, b, -1.0F, 0.0F, 0.0F, RIM, -edge, 0.0F, a0, -edge, 0.0F, a1, -edge, deck, a1, -edge, deck, a0);
    }

    private static void quad(PoseStack.Pose pose, VertexConsumer out, int light, int r, int g, int b,
                             float nx, float ny, float nz, float[] uv,
                             float x0, float y0, float z0, float x1, float y1, float z1,
                             float x2, float y2, float z2, float x3, float y3, float z3) {
        // Corners get UVs in the order (u0,v1), (u1,v1), (u1,v0), (u0,v0). Callers pass the two
        // bottom corners first, so on the rims the texture's top row lands on the upper edge.
        Matrix4f m = pose.m_252922_();
        Matrix3f n = pose.m_252943_();
        float u0 = uv[0] / SHEET_W;
        float v0 = uv[1] / SHEET_H;
        float u1 = uv[2] / SHEET_W;
        float v1 = uv[3] / SHEET_H;
        out.m_252986_(m, x0, y0, z0).m_6122_(r, g, b, 255).m_7421_(u0, v1).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(n, nx, ny, nz).m_5752_();
        out.m_252986_(m, x1, y1, z1).m_6122_(r, g, b, 255).m_7421_(u1, v1).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(n, nx, ny, nz).m_5752_();
        out.m_252986_(m, x2, y2, z2).m_6122_(r, g, b, 255).m_7421_(u1, v0).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(n, nx, ny, nz).m_5752_();
        out.m_252986_(m, x3, y3, z3).m_6122_(r, g, b, 255).m_7421_(u0, v0).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(n, nx, ny, nz).m_5752_();
    }

    @Override
    public ResourceLocation m_5478_(LiftPlatform lift) {
        return DECK;
    }
}
