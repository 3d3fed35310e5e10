/*
 * Renders the solar panel's block entity each frame from its opening progress. SolarRules.stage
 * splits that progress into three values that drive the lids, the mast and the head, in that
 * order. render draws both lids, then, once the lids have started opening, the mast and a head
 * turned by the panel's horizontal and vertical angles, as petals or as a square depending on
 * round(). Every shape is built from box and quad calls in pixel units, which are divided by 16 to
 * get blocks, and textured from pixel regions divided by SHEET. Each step pushes and pops its own
 * pose, so no transform leaks into the next part.
 */
package com.teldavo.blacktech.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.teldavo.blacktech.content.SolarPanelBlockEntity;
import com.teldavo.blacktech.content.SolarRules;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Draws the solar panel: two lids that swing open, a mast that rises, and a head of cells that
 * unfolds, either as a round crown of petals or as a folding square, turned by the panel's angles.
 * All parts are cut from regions of one 64-pixel texture sheet.
 */
public class SolarPanelRenderer implements BlockEntityRenderer<SolarPanelBlockEntity> {
    private static final ResourceLocation PICTURE =
            new ResourceLocation("teldavo_black_tech", "textures/entity/solar_panel.png");
    /** Size of the texture sheet in pixels. */
    private static final float SHEET = 64f;

    /** Sheet regions in pixels, as {@code {u0, v0, u1, v1}}. */
    private static final float[] CELLS = {0, 0, 32, 32};
    private static final float[] BACK = {32, 0, 48, 16};
    private static final float[] FRAME = {48, 0, 64, 16};
    private static final float[] MAST = {32, 16, 48, 32};
    private static final float[] LID = {0, 32, 32, 48};
    /**
     * Inset in pixels from the block edge. The lids run from 1 to 15 pixels on x and z, and their
     * hinges sit at these insets.
     */
    private static final float RIM = 1f;
    /**
     * The lids are the slab from 14 pixels up to TOP, which makes them 2 pixels thick at the top
     * of the block.
     */
    private static final float LID_LOW = 14f;

    private static final float TOP = 16f;
    private static final float MAST_HALF = 1f;
    /**
     * Mast top in pixels: 2 when lowered and HEAD_HIGH, 42, when fully raised, interpolated by the
     * mast stage. A stage of 0.5 gives 22 pixels, or 1.375 blocks.
     */
    private static final float HEAD_LOW = 2f;
    private static final float HEAD_HIGH = HEAD_LOW + 40f;
    /**
     * Width of one square quarter and outer radius of the petals, both 14 pixels.
     */
    private static final float HALF_SPAN = 7f * 2f;
    /**
     * Petal thickness in pixels.
     */
    private static final float THICK = 1f;
    /**
     * Inner radius of the petals in pixels; each petal starts this far from the mast axis.
     */
    private static final float RING = 3f;

    public SolarPanelRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void m_6922_(SolarPanelBlockEntity panel, float partial, PoseStack pose,
            MultiBufferSource buffers, int light, int overlay) {
        VertexConsumer buffer = buffers.m_6299_(RenderType.m_110452_(PICTURE));
        double progress = panel.progress(partial);
        // All three stage values come from one progress number, so lids, mast and head always move
        // in the order SolarRules gives them.
        float lids = (float) SolarRules.stage(progress, 0);
        float mast = (float) SolarRules.stage(progress, 1);
        float leaves = (float) SolarRules.stage(progress, 2);

        pose.m_85836_();
        lid(pose, buffer, light, overlay, lids, true);
        lid(pose, buffer, light, overlay, lids, false);
        // While the lids stage is 0, only the closed lids are drawn. The mast and head appear once
        // the lids start moving.
        if (lids > 0f) {
            float height = HEAD_LOW + (HEAD_HIGH - HEAD_LOW) * mast;
            // The mast is 2 pixels square, from 7 to 9 on x and z, and rises from the floor up to
            // height.
            box(pose, buffer, light, overlay, 7, 0, 7, 9, height, 9, MAST, MAST, MAST);
            // The head sits on top of the mast and turns by the panel's two angles.
            pose.m_85836_();
            // Moves the origin to the block centre at the top of the mast. height is in pixels, so
            // dividing by 16 gives blocks.
            pose.m_85837_(0.5, height / 16.0, 0.5);
            pose.m_252781_(Axis.f_252436_.m_252977_((float) -panel.horizontal(partial)));
            // The head turns by the horizontal angle first, then tilts by 90 minus the vertical
            // angle. A vertical angle of 90 leaves it untilted; one of 0 tilts it by the full 90.
            pose.m_252781_(Axis.f_252529_.m_252977_(
                    (float) -(90.0 - panel.vertical(partial))));
            if (panel.round()) {
                petals(pose, buffer, light, overlay, leaves);
            } else {
                square(pose, buffer, light, overlay, leaves);
            }
            pose.m_85849_();
        }
        pose.m_85849_();
    }

    /** One lid, swung open about its own outer edge; the two open away from each other. */
    private static void lid(PoseStack pose, VertexConsumer buffer, int light, int overlay,
            float open, boolean west) {
        pose.m_85836_();
        // The hinge line runs along the top of the block, at 1 pixel on x for the west lid and 15
        // for the east one. Translating there, rotating, then translating back turns the lid about
        // that line rather than about the origin.
        float hinge = west ? RIM : TOP - RIM;
        pose.m_85837_(hinge / 16.0, 1.0, 0);
        // The opposite signs make the two lids swing away from each other. open = 1 turns each one
        // by 90, standing it upright.
        pose.m_252781_(Axis.f_252403_.m_252977_((west ? 1 : -1) * 90f * open));
        pose.m_85837_(-hinge / 16.0, -1.0, 0);
        if (west) {
            // Each lid covers half the top, west from 1 to 8 pixels and east from 8 to 15, with
            // the lid region on top and the frame below and on the sides.
            box(pose, buffer, light, overlay, RIM, LID_LOW, RIM, 8, TOP, TOP - RIM,
                    LID, FRAME, FRAME);
        } else {
            box(pose, buffer, light, overlay, 8, LID_LOW, RIM, TOP - RIM, TOP, TOP - RIM,
                    LID, FRAME, FRAME);
        }
        pose.m_85849_();
    }

    /** The square head: four quarters that unfold in two phases, first one way, then the other. */
    private static void square(PoseStack pose, VertexConsumer buffer, int light, int overlay,
            float open) {
        // The first half of the opening drives the first fold, the second half the second.
        float first = Math.max(0, Math.min(1, open * 2));
        // The opening is split at 0.5. open = 0.25 gives first 0.5 and second 0, and open = 0.75
        // gives first 1 and second 0.5. Values outside 0 to 1 are clamped.
        float second = Math.max(0, Math.min(1, open * 2 - 1));
        // 0.875 is HALF_SPAN over 16, the width of one quarter in blocks.
        float h = 0.875f;
        pose.m_85836_();
        // While folded, every quarter lies over the north-west one, which spans -0.875 to 0 on x
        // and z. Shifting by half a quarter, 0.4375, centres that stack on the mast, and each
        // axis's shift falls to 0 as its fold completes.
        pose.m_85837_((1f - first) * h / 2f, 0, (1f - second) * h / 2f);

        // North-west: never moves.
        quarter(pose, buffer, light, overlay, -HALF_SPAN, -HALF_SPAN);

        // North-east: unfolds with the first fold.
        pose.m_85836_();
        // At 180 this quarter lies flipped fully onto its neighbour. It reaches 0, flat beside it,
        // when first is 1.
        flipEast(pose, 180f * (1f - first));
        quarter(pose, buffer, light, overlay, 0, -HALF_SPAN);
        pose.m_85849_();

        // South-west: unfolds with the second fold.
        pose.m_85836_();
        flipSouth(pose, 180f * (1f - second));
        quarter(pose, buffer, light, overlay, -HALF_SPAN, 0);
        pose.m_85849_();

        // South-east: unfolds with both.
        pose.m_85836_();
        // Pose operations reach the vertices in reverse order, so this quarter is flipped south
        // first and then east, which lands it on top of the others.
        flipEast(pose, 180f * (1f - first));
        flipSouth(pose, 180f * (1f - second));
        quarter(pose, buffer, light, overlay, 0, 0);
        pose.m_85849_();

        pose.m_85849_();
    }

    /** Rotates about the Z axis through a hinge raised two pixels. */
    private static void flipEast(PoseStack pose, float degrees) {
        // The hinge heights decide where folded quarters land. A quarter flipped here lies 3 to 4
        // pixels up. One flipped by flipSouth lies 1 to 2, the doubly flipped one 2 to 3, and the
        // unmoved one 0 to 1, so the four folded layers never overlap.
        float at = 0.125f;
        pose.m_85837_(0, at, 0);
        pose.m_252781_(Axis.f_252403_.m_252977_(degrees));
        pose.m_85837_(0, -at, 0);
    }

    /** Rotates about the X axis through a hinge raised one pixel. */
    private static void flipSouth(PoseStack pose, float degrees) {
        float at = 0.0625f;
        pose.m_85837_(0, at, 0);
        pose.m_252781_(Axis.f_252529_.m_252977_(-degrees));
        pose.m_85837_(0, -at, 0);
    }

    /** One quarter of the square head, offset by {@code x} and {@code z} pixels. */
    private static void quarter(PoseStack pose, VertexConsumer buffer, int light, int overlay,
            float x, float z) {
        // The +8 pixels and the -1/2 block shift cancel out. A quarter therefore spans x to x + 14
        // and z to z + 14 pixels around the head origin and is one pixel thick, with the cells
        // facing up and the back facing down.
        box(pose, buffer, light, overlay, x + 8, 8, z + 8, x + HALF_SPAN + 8,
                9, z + HALF_SPAN + 8, CELLS, BACK, FRAME, -1f / 2f, -1f / 2f, -1f / 2f);
    }

    /** The round head: ten wedge-shaped petals around the mast that swing down flat as it opens. */
    private static void petals(PoseStack pose, VertexConsumer buffer, int light, int overlay,
            float open) {
        // A tenth of a full turn.
        double wedge = 0.6283185307179586;
        for (int i = 0; i < 10; i++) {
            pose.m_85836_();
            // Petal i is turned by i wedges around the mast, so the ten petals cover a full turn.
            pose.m_252781_(Axis.f_252436_.m_252961_((float) (wedge * i)));
            pose.m_85837_(RING / 16.0, 0, 0);
            // Each petal is moved out to the ring, then tilted about its inner edge. open = 0
            // stands it up by 90, and open = 1 lays it flat.
            pose.m_252781_(Axis.f_252403_.m_252977_(90f * (1f - open)));

            Matrix4f matrix = pose.m_85850_().m_252922_();
            Matrix3f normal = pose.m_85850_().m_252943_();
            // Each petal is a wedge, so neighbours meet edge to edge.
            float length = (HALF_SPAN - RING) / 16f;
            // The half-widths grow with the tangent of half a wedge times the radius (3 pixels
            // inside, 14 outside). Each side edge then lies on a ray from the mast axis and meets
            // the next petal's edge.
            float inner = (float) (Math.tan(wedge / 2) * RING / 16f);
            float outer = (float) (Math.tan(wedge / 2) * HALF_SPAN / 16f);
            float t = THICK / 16f;
            float u0 = CELLS[0] / SHEET;
            float v0 = CELLS[1] / SHEET;
            float u1 = CELLS[2] / SHEET;
            float v1 = CELLS[3] / SHEET;
            // Top face: the cells.
            quad(buffer, matrix, normal, light, overlay,
                    0, t, -inner, 0, t, inner, length, t, outer, length, t, -outer,
                    u0, v0, u1, v1, 0, 1, 0);
            // Bottom face: the back.
            u0 = BACK[0] / SHEET;
            v0 = BACK[1] / SHEET;
            u1 = BACK[2] / SHEET;
            v1 = BACK[3] / SHEET;
            // The bottom face lists its corners in the reverse order of the top. Petals are drawn
            // as these two faces only, with no sides.
            quad(buffer, matrix, normal, light, overlay,
                    0, 0, inner, 0, 0, -inner, length, 0, -outer, length, 0, outer,
                    u0, v0, u1, v1, 0, -1, 0);
            pose.m_85849_();
        }
    }

    /** A box given in pixels, with its own regions for top, bottom and sides. */
    private static void box(PoseStack pose, VertexConsumer buffer, int light, int overlay,
            float x0, float y0, float z0, float x1, float y1, float z1,
            float[] top, float[] bottom, float[] sides) {
        // Delegates with no shift.
        box(pose, buffer, light, overlay, x0, y0, z0, x1, y1, z1, top, bottom, sides, 0, 0, 0);
    }

    /** A box given in pixels, shifted by {@code px}, {@code py}, {@code pz} blocks. */
    private static void box(PoseStack pose, VertexConsumer buffer, int light, int overlay,
            float x0, float y0, float z0, float x1, float y1, float z1,
            float[] top, float[] bottom, float[] sides, float px, float py, float pz) {
        Matrix4f matrix = pose.m_85850_().m_252922_();
        Matrix3f normal = pose.m_85850_().m_252943_();
        // Pixels become blocks by dividing by 16, then the shift, already in blocks, is added: 8
        // pixels with a -0.5 shift gives 0.
        float a = x0 / 16f + px;
        float b = y0 / 16f + py;
        float c = z0 / 16f + pz;
        float d = x1 / 16f + px;
        float e = y1 / 16f + py;
        float f = z1 / 16f + pz;
        // Top, bottom, then the four sides, which share one region.
        quad(buffer, matrix, normal, light, overlay, a, e, c, a, e, f, d, e, f, d, e, c,
                u(top, 0), u(top, 1), u(top, 2), u(top, 3), 0, 1, 0);
        quad(buffer, matrix, normal, light, overlay, a, b, f, a, b, c, d, b, c, d, b, f,
                u(bottom, 0), u(bottom, 1), u(bottom, 2), u(bottom, 3), 0, -1, 0);
        // All four sides take the same sides region, so one texture serves every direction.
        quad(buffer, matrix, normal, light, overlay, a, e, c, d, e, c, d, b, c, a, b, c,
                u(sides, 0), u(sides, 1), u(sides, 2), u(sides, 3), 0, 0, -1);
        quad(buffer, matrix, normal, light, overlay, d, e, f, a, e, f, a, b, f, d, b, f,
                u(sides, 0), u(sides, 1), u(sides, 2), u(sides, 3), 0, 0, 1);
        quad(buffer, matrix, normal, light, overlay, a, e, f, a, e, c, a, b, c, a, b, f,
                u(sides, 0), u(sides, 1), u(sides, 2), u(sides, 3), -1, 0, 0);
        quad(buffer, matrix, normal, light, overlay, d, e, c, d, e, f, d, b, f, d, b, c,
                u(sides, 0), u(sides, 1), u(sides, 2), u(sides, 3), 1, 0, 0);
    }

    /** One coordinate of a region, in pixels, as a texture coordinate. */
    private static float u(float[] cell, int i) {
        // Divides a pixel coordinate by SHEET, so 48 becomes 0.75.
        return cell[i] / SHEET;
    }

    private static void quad(VertexConsumer buffer, Matrix4f matrix, Matrix3f normal,
            int light, int overlay,
            float x0, float y0, float z0, float x1, float y1, float z1,
            float x2, float y2, float z2, float x3, float y3, float z3,
            float u0, float v0, float u1, float v1, float nx, float ny, float nz) {
        // Corners map to region corners in the order (u0, v0), (u0, v1), (u1, v1), (u1, v0).
        // Callers must list the four corners going round the face in that order.
        vertex(buffer, matrix, normal, light, overlay, x0, y0, z0, u0, v0, nx, ny, nz);
        vertex(buffer, matrix, normal, light, overlay, x1, y1, z1, u0, v1, nx, ny, nz);
        vertex(buffer, matrix, normal, light, overlay, x2, y2, z2, u1, v1, nx, ny, nz);
        vertex(buffer, matrix, normal, light, overlay, x3, y3, z3, u1, v0, nx, ny, nz);
    }

    private static void vertex(VertexConsumer buffer, Matrix4f matrix, Matrix3f normal,
            int light, int overlay, float x, float y, float z, float u, float v,
            float nx, float ny, float nz) {
        // Every vertex is opaque white, 255 in all four channels, so the texture's own colours
        // show. Position and normal go through the pose's matrices.
        buffer.m_252986_(matrix, x, y, z).m_6122_(255, 255, 255, 255).m_7421_(u, v)
                .m_86008_(overlay).m_85969_(light).m_252939_(normal, nx, ny, nz).m_5752_();
    }
}
