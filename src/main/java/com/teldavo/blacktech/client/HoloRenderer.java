/*
 * Draws a holo projector each frame: first an optional helper figure, then, when the projector is
 * on, a glow ring and beam at the surface middle, the cached mesh's present, added and damaged
 * quads, a scan band, and line edges for missing cells and leaks. Meshes are built by HoloMesh and
 * cached per block entity in a weak map, rebuilt only when their key values change. All hologram
 * drawing happens inside one pushed pose, whose translate, spin and scale stand the mesh on footY
 * about its footprint centre. Configured strength and body colour feed every alpha through
 * HoloLookRules.strength.
 */
package com.teldavo.blacktech.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.teldavo.blacktech.config.SuitLookConfig;
import com.teldavo.blacktech.content.HoloLookRules;
import com.teldavo.blacktech.content.HoloProjectorBlockEntity;
import com.teldavo.blacktech.content.HoloRules;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/** Renders the projector's hologram: lens ring, beam, the drawn mesh, scan band and edge lines. */
public class HoloRenderer implements BlockEntityRenderer<HoloProjectorBlockEntity> {

    /**
     * One built mesh per projector; weak keys let an entry go once its block entity is no longer
     * referenced elsewhere, so removed projectors do not keep their meshes.
     */
    private final Map<HoloProjectorBlockEntity, HoloMesh> meshes = new WeakHashMap<>();

    private static final int BODY_ALPHA = 20;
    private static final int ADDED_ALPHA = 40;
    private static final int DAMAGED_ALPHA = 60;
    private static final int BREATH = 30;
    /** Breath beat in ticks: 40 ticks = 2 seconds. */
    private static final int BREATH_TICKS = 40;
    private static final int TRUE_LOOK_ALPHA = 60;
    private static final int TRUE_LOOK_LIGHT = 30;
    /** Scan sweep period in ticks: one full cycle (80 = 4 seconds). */
    private static final int BAND_TICKS = 80;
    private static final int BAND_ALPHA = 20;
    private static final int RING_SIXTEENTHS = 10;
    private static final int RING_ALPHA = 40;
    private static final int RING_SIDES = 20;
    private static final int BEAM_ALPHA = 30;
    private static final int FLICKER = 10;

    /** Unit circle for the glow ring, precomputed once. */
    private static final float[] RING_COS = new float[RING_SIDES + 1];
    private static final float[] RING_SIN = new float[RING_SIDES + 1];
    static {
        // Both tables hold RING_SIDES + 1 points so the last ring segment can read index step + 1;
        // the final point, at angle 2π, repeats the first and closes the circle.
        for (int i = 0; i <= RING_SIDES; i++) {
            double a = 2 * Math.PI * i / (double) RING_SIDES;
            RING_COS[i] = (float) Math.cos(a);
            RING_SIN[i] = (float) Math.sin(a);
        }
    }

    /**
     * Takes nothing from the context; all state lives in the mesh map and the block entity.
     */
    public HoloRenderer(BlockEntityRendererProvider.Context ctx) {}

    @Override
    public boolean m_5932_(HoloProjectorBlockEntity be) {
        // Returns true for every projector.
        return true;
    }

    @Override
    public int m_142163_() {
        // A fixed 100 for every projector, independent of config.
        return 100;
    }

    @Override
    public boolean m_142756_(HoloProjectorBlockEntity be, Vec3 cam) {
        // Answers no when holograms are off in config, or when neither the projector is on nor its
        // helper figure shown awake; otherwise the drawing's middle is tested against the camera
        // with the reach HoloRules.seenFrom gives for the drawn width sized by the configured
        // hologram size.
        if (!SuitLookConfig.showHolograms()) return false;
        if (!be.on() && !be.helper().shownAwake()) return false;
        return be.drawnMiddle()
                .m_82509_(cam, HoloRules.seenFrom(HoloLookRules.sized(be.drawnAcross(), SuitLookConfig.hologramSize())));
    }

    @Override
    public void m_6922_(HoloProjectorBlockEntity be, float partial, PoseStack pose, MultiBufferSource buf, int light,
            int overlay) {
        // Draws nothing when holograms are off, when this projector does not lead, or when it has
        // no level yet, since the level clock is needed below.
        if (!SuitLookConfig.showHolograms()
                || !be.leads() || be.m_58904_() == null) return;
        // The helper figure is drawn whenever it is shown awake, even on a projector that is off;
        // the return below stops only the hologram itself.
        if (be.helper().shownAwake()) {
            float tH = be.m_58904_().m_46467_() % 72000L + partial;
            HelperFigure.draw(be, tH, pose, buf, SuitLookConfig.hologramStrength(),
                    SuitLookConfig.hologramBodyColour(0xD1F7F0));
        }
        if (!be.on()) return;

        // Rebuild the mesh when the sent data, view, shown level or height changes.
        HoloMesh m = meshes.get(be);
        int levelShown = be.levelShown();
        int drawnWidth = be.drawnWidth(), drawnHeight = be.drawnHeight(), drawnDepth = be.drawnDepth();
        // The first frame for a projector always builds, since the map has no entry for it yet.
        if (m == null || m.sent != be.sent() || m.show != be.show() || m.level != levelShown
                || m.height != drawnHeight) {
            m = HoloMesh.build(be.drawn(), be.sent(), be.show(), levelShown, drawnHeight);
            meshes.put(be, m);
        }

        // Level time wraps at 72000, a multiple of both BREATH_TICKS and BAND_TICKS, so breathing
        // and the band sweep carry on without a jump at the wrap; partial adds the fraction of
        // time between ticks.
        float tick = be.m_58904_().m_46467_() % 72000L + partial;
        // The larger surface side sizes ring and beam: a 3 by 5 surface gives 5, a ring outer
        // radius of 5 * 0.5 + 0.625 = 3.125 and a beam half-width of 1.0.
        int surface = Math.max(be.surfaceWidth(), be.surfaceDepth());
        double scale = be.seenScale();
        int perceivedStrength = SuitLookConfig.hologramStrength();
        int perceivedBody = SuitLookConfig.hologramBodyColour(0xD1F7F0);
        // Lens height: the ring lies 0.01 above it and the beam rises from it up to footY.
        float lens = 0.625f;
        float yScaled = (float) be.footY();

        VertexConsumer quads = buf.m_6299_(HoloLook.GLOW);
        // Pairs with m_85849_ at the end, so every translate, spin and scale below stays local to
        // this projector.
        pose.m_85836_();
        // Ring and beam sit at the middle of the surface.
        pose.m_85837_(be.surfaceWidth() / 2.0, 0, be.surfaceDepth() / 2.0);
        ring(quads, pose.m_85850_().m_252922_(), lens + 0.01f,
                surface * 0.5f + 0.625f, perceivedStrength);
        beam(quads, pose.m_85850_().m_252922_(), lens, yScaled,
                surface * 0.2f, perceivedBody, perceivedStrength);
        // The drawing stands on footY and is scaled about its footprint centre.
        pose.m_85837_(0, yScaled, 0);
        if (be.spin()) {
            // Spin the drawing about the vertical axis.
            pose.m_252781_(Axis.f_252436_
                    .m_252977_(tick * 10.0f / 20.0f));
        }
        // Scaling after the lift and spin makes the drawing grow about the point at footY over the
        // surface middle, not about the block corner.
        pose.m_85841_((float) scale, (float) scale, (float) scale);
        // Puts the midpoint between the low edge and the far side of the high cell on the origin
        // and the lowest layer at height zero; with low 2 and high 6 the x shift is -(2 + 6 + 1) /
        // 2 = -4.5.
        pose.m_85837_(-(HoloRules.low(drawnWidth) + HoloRules.high(drawnWidth) + 1) / 2.0, -HoloRules.low(drawnHeight),
                -(HoloRules.low(drawnDepth) + HoloRules.high(drawnDepth) + 1) / 2.0);
        // Taken after all transforms, so every layer below shares this one placement.
        Matrix4f matrix = pose.m_85850_().m_252922_();

        // Flicker moves between 0.9 and 1.0: at sin = 1 it is 1 - 0.1 * 1 = 0.9, at sin = -1 it
        // stays 1.0.
        float flicker = 1.0f - 0.1f
                * (0.5f + 0.5f * (float) Math.sin(tick * 0.7f));
        // A true-look projector that is not networked also draws HoloGhost and dims its body to
        // TRUE_LOOK_LIGHT, so the body alpha becomes 0.2 * flicker * 0.3.
        boolean ghost = be.trueLook() && !be.networked();
        if (ghost) {
            HoloGhost.draw(be, m, pose, buf, HoloLookRules.strength(0.6f, perceivedStrength));
        }
        float bodyLight = ghost ? TRUE_LOOK_LIGHT / 100.0f : 1;
        quads(quads, matrix, m.present, perceivedBody,
                HoloLookRules.strength(0.2f * flicker * bodyLight, perceivedStrength));
        quads(quads, matrix, m.added, HoloRules.COLOURS[be.addedColour()],
                HoloLookRules.strength(0.4f * flicker, perceivedStrength));
        // Breathing runs from 1.0 down to 0.7 and back once per BREATH_TICKS, so damaged quads
        // pulse between 0.6 and 0.42 before strength is applied.
        float breathe = 1.0f - 0.3f
                * (0.5f + 0.5f * (float) Math.sin(tick * 2.0 * Math.PI / BREATH_TICKS));
        quads(quads, matrix, m.damaged, HoloRules.COLOURS[be.damagedColour()],
                HoloLookRules.strength(0.6f * breathe, perceivedStrength));
        if (be.band()) {
            float yBand;
            // With levelShown 0 the band sweeps the full height once per BAND_TICKS: at tick 20
            // with height 8 it sits 8 * 20 / 80 = 2 above the low edge. Any other value pins it at
            // the bottom of that level, level 1 being the low edge.
            if (levelShown == 0) {
                yBand = HoloRules.low(drawnHeight) + drawnHeight * (tick % BAND_TICKS / (float) BAND_TICKS);
            } else {
                yBand = HoloRules.low(drawnHeight) + levelShown - 1.0f;
            }
            band(quads, matrix, yBand, drawnWidth, drawnDepth, perceivedStrength);
        }

        // The line buffer is requested only when there are missing edges to draw.
        if (m.missing.length > 0) {
            VertexConsumer lines = buf.m_6299_(RenderType.m_110504_());
            edges(lines, matrix, pose.m_85850_().m_252943_(), m.missing, HoloRules.COLOURS[be.missingColour()],
                    perceivedStrength);
        }

        // Leak edges are found within the same shown box and tick and go through the same line
        // drawing, with their own fixed colour.
        float[] leaks = HoloLeaks.edges(HoloLeaks.inBox(be, levelShown, drawnHeight), tick);
        if (leaks.length > 0) {
            VertexConsumer leakLines = buf.m_6299_(RenderType.m_110504_());
            edges(leakLines, matrix, pose.m_85850_().m_252943_(), leaks, 0xE6463C, perceivedStrength);
        }
        pose.m_85849_();
    }

    /** Quads of thirteen floats each: four corners, then the quad's own fade. */
    private static void quads(VertexConsumer lines, Matrix4f matrix, float[] boxes, int color, float alpha) {
        // Channels are unpacked from 0xRRGGBB, e.g. 0xFF8000 gives 1.0, about 0.5 and 0.0.
        float red = ((color >> 16) & 0xFF) / 255.0f, green = ((color >> 8) & 0xFF) / 255.0f,
                blue = (color & 0xFF) / 255.0f;
        // A trailing run shorter than 13 floats is skipped rather than read past the end.
        for (int i = 0; i + 13 <= boxes.length; i += 13) {
            // The quad's own fade scales the shared alpha.
            float a = alpha * boxes[i + 12];
            for (int corner = 0; corner < 4; corner++) {
                int at = i + corner * 3;
                lines.m_252986_(matrix, boxes[at], boxes[at + 1], boxes[at + 2]).m_85950_(red, green, blue, a)
                        .m_5752_();
            }
        }
    }

    /** Two endpoints per line, each carrying the line's direction as its normal. */
    private static void edges(VertexConsumer lines, Matrix4f matrix, Matrix3f normals, float[] coords, int color,
            int perceivedStrength) {
        float red = ((color >> 16) & 0xFF) / 255.0f, green = ((color >> 8) & 0xFF) / 255.0f,
                blue = (color & 0xFF) / 255.0f;
        // Lines use 0.9 before strength, stronger than any quad layer.
        float a = HoloLookRules.strength(0.9f, perceivedStrength);
        for (int i = 0; i + 6 <= coords.length; i += 6) {
            // The normal is the raw, unnormalised direction from the first endpoint to the second,
            // given to both vertices alike.
            float nx = coords[i + 3] - coords[i], ny = coords[i + 4] - coords[i + 1],
                    nz = coords[i + 5] - coords[i + 2];
            lines.m_252986_(matrix, coords[i], coords[i + 1], coords[i + 2]).m_85950_(red, green, blue, a)
                    .m_252939_(normals, nx, ny, nz).m_5752_();
            lines.m_252986_(matrix, coords[i + 3], coords[i + 4], coords[i + 5]).m_85950_(red, green, blue, a)
                    .m_252939_(normals, nx, ny, nz).m_5752_();
        }
    }

    /** Flat ring fading from the inner radius out to nothing at the outer radius. */
    private static void ring(VertexConsumer quads, Matrix4f matrix, float topY, float outer, int perceivedStrength) {
        int color = HoloRules.COLOURS[3];
        float red = ((color >> 16) & 0xFF) / 255.0f, green = ((color >> 8) & 0xFF) / 255.0f,
                blue = (color & 0xFF) / 255.0f;
        // Inner radius is half the outer, e.g. outer 3.125 gives inner 1.5625; inner vertices
        // carry full alpha and outer ones 0, so each segment fades outward.
        float inner = outer * 0.5f;
        float alpha = HoloLookRules.strength(0.4f, perceivedStrength);
        // Each segment goes inner at step, inner at step + 1, outer at step + 1, outer at step,
        // keeping one winding all the way round.
        for (int step = 0; step < RING_SIDES; step++) {
            float cos1 = RING_COS[step], sin1 = RING_SIN[step];
            float cos2 = RING_COS[step + 1], sin2 = RING_SIN[step + 1];
            quads.m_252986_(matrix, cos1 * inner, topY, sin1 * inner).m_85950_(red, green, blue, alpha).m_5752_();
            quads.m_252986_(matrix, cos2 * inner, topY, sin2 * inner).m_85950_(red, green, blue, alpha).m_5752_();
            quads.m_252986_(matrix, cos2 * outer, topY, sin2 * outer).m_85950_(red, green, blue, 0.0f).m_5752_();
            quads.m_252986_(matrix, cos1 * outer, topY, sin1 * outer).m_85950_(red, green, blue, 0.0f).m_5752_();
        }
    }

    /** Cross-shaped column rising from the lens, fading to nothing at the top. */
    private static void beam(VertexConsumer quads, Matrix4f matrix, float bottom, float top, float half, int color,
            int perceivedStrength) {
        float red = ((color >> 16) & 0xFF) / 255.0f, green = ((color >> 8) & 0xFF) / 255.0f,
                blue = (color & 0xFF) / 255.0f;
        // Bottom corners carry alpha and top corners 0, so both planes fade from the lens up to
        // the drawing's foot.
        float alpha = HoloLookRules.strength(0.3f, perceivedStrength);
        // East-west plane, then north-south plane.
        quads.m_252986_(matrix, -half, bottom, 0).m_85950_(red, green, blue, alpha).m_5752_();
        quads.m_252986_(matrix, half, bottom, 0).m_85950_(red, green, blue, alpha).m_5752_();
        quads.m_252986_(matrix, half, top, 0).m_85950_(red, green, blue, 0.0f).m_5752_();
        quads.m_252986_(matrix, -half, top, 0).m_85950_(red, green, blue, 0.0f).m_5752_();
        quads.m_252986_(matrix, 0, bottom, -half).m_85950_(red, green, blue, alpha).m_5752_();
        quads.m_252986_(matrix, 0, bottom, half).m_85950_(red, green, blue, alpha).m_5752_();
        quads.m_252986_(matrix, 0, top, half).m_85950_(red, green, blue, 0.0f).m_5752_();
        quads.m_252986_(matrix, 0, top, -half).m_85950_(red, green, blue, 0.0f).m_5752_();
    }

    /** Scan band: a flat wash over the whole footprint at one height. */
    private static void band(VertexConsumer quads, Matrix4f matrix, float y, int drawnWidth, int drawnDepth,
            int perceivedStrength) {
        // Edges run from low to high + 1 so the band covers the far side of the last cell, the
        // same footprint the mesh was centred on.
        float x0 = HoloRules.low(drawnWidth), x1 = HoloRules.high(drawnWidth) + 1;
        float z0 = HoloRules.low(drawnDepth), z1 = HoloRules.high(drawnDepth) + 1;
        int color = HoloRules.COLOURS[4];
        float red = ((color >> 16) & 0xFF) / 255.0f, green = ((color >> 8) & 0xFF) / 255.0f,
                blue = (color & 0xFF) / 255.0f;
        float alpha = HoloLookRules.strength(0.2f, perceivedStrength);
        quads.m_252986_(matrix, x0, y, z0).m_85950_(red, green, blue, alpha).m_5752_();
        quads.m_252986_(matrix, x1, y, z0).m_85950_(red, green, blue, alpha).m_5752_();
        quads.m_252986_(matrix, x1, y, z1).m_85950_(red, green, blue, alpha).m_5752_();
        quads.m_252986_(matrix, x0, y, z1).m_85950_(red, green, blue, alpha).m_5752_();
    }
}
