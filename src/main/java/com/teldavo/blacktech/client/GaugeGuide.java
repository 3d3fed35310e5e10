/*
 * Each frame, after translucent blocks, picks one oxygen detector and draws its leaks as world
 * lines: a pulsing box per vent, an arrow with moving chevrons from its display to leaks[0], and,
 * for listing grades, each way out from the searched block. chosen picks the detector, using
 * guides and holdsGuide to gate it, and every drawing helper ends in line. The camera position is
 * kept in the static eye, which the handler sets before any line is written; line subtracts it
 * from every vertex, so these helpers only place lines correctly when called during the handler.
 */
package com.teldavo.blacktech.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.blacktech.content.BlackTechScreens;
import com.teldavo.blacktech.content.BlackTechSensors;
import com.teldavo.blacktech.content.GaugeRules;
import com.teldavo.blacktech.content.OxygenDetectorBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Draws a guiding detector's leaks in the world: a box round each vent, an arrow with chevrons from the
 * detector's display to the nearest one, and, for listing grades, each way out.
 *
 * <p>Rides {@link RenderLevelStageEvent.Stage#AFTER_TRANSLUCENT_BLOCKS}, after the translucent blocks.
 */
@Mod.EventBusSubscriber(modid = "teldavo_black_tech", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class GaugeGuide {
    private GaugeGuide() {
    }

    /** Size of the arrow's head; the chevrons also stop this far short of the vent. */
    private static final double HEAD = 0.30;
    /** How far each vent's box is grown past its block. */
    private static final double OFF = 0.02;
    /** How much further the boxes swell and shrink, once every {@link #BREATH_TICKS} ticks. */
    private static final double BREATH = 0.10;
    private static final int BREATH_TICKS = 20;
    /**
     * A row of chevrons on the arrow, so the way reads by shape as well as by colour: one every
     * {@link #CHEVRON_SPACING} blocks, each {@link #CHEVRON} blocks long, moving one spacing every
     * {@link #CHEVRON_TICKS} ticks.
     */
    private static final double CHEVRON_SPACING = 0.5;
    /**
     * The row advances one spacing every 10 ticks: phase = (time % 10) / 10, so at time 13.5 the
     * phase is 0.35 and the first chevron sits 0.175 blocks from the display.
     */
    private static final int CHEVRON_TICKS = 10;
    private static final double CHEVRON = 0.2;
    /** The chevrons' colour. */
    private static final int CHEVRON_GLOW = 0xFFFFC8BE;

    /** The most chevrons drawn on one arrow. */
    private static final int MOST_CHEVRONS = 200;

    /** The colour of the vent boxes and the arrow. */
    private static final int LAMP_LIT = 0xFFE6463C;

    // The camera's position this frame; every line is drawn relative to it.
    private static Vec3 eye = Vec3.f_82478_;

    /**
     * Called for every stage the event fires; the check below keeps only the stage after
     * translucent blocks, so the lines draw over them.
     */
    @SubscribeEvent
    public static void onRenderGaugeGuide(final RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return;
        }
        final var game = Minecraft.m_91087_();
        // The first field is the level whose block entities and time are read below; the second is
        // the player that chosen passes to holdsGuide.
        if (game.f_91073_ == null || game.f_91074_ == null) {
            return;
        }
        final var face = chosen(game);
        if (face == null) {
            return;
        }
        final var leaks = face.leaks();
        // chosen only returns detectors passing guides, which needs at least one leak, and this
        // check keeps leaks[0] below valid regardless.
        if (leaks.length == 0) {
            return;
        }

        // Must be set before the first line call, since line subtracts it from every vertex.
        eye = event.getCamera().m_90583_();
        final var pose = event.getPoseStack();
        final var buffers = game.m_91269_().m_110104_();
        final var lines = buffers.m_6299_(RenderType.m_110504_());
        // Paired with the call just before the buffer is handed back at the end, so the pose stack
        // is left as it was found.
        pose.m_85836_();
        final var last = pose.m_85850_();

        final int grade = face.machineGrade();
        final int glow = GaugeRules.glow(face.colour());
        // Wrapping keeps the float small enough for the partial tick to count, and because 72,000
        // is a multiple of both 20 and 10 the breathing and chevron cycles do not jump at the
        // wrap.
        final float time = (game.f_91073_.m_46467_() % 72_000L) + event.getPartialTick();
        // breath runs from 0 to BREATH: at time 5 the sine is 1 and the box grows by 0.02 + 0.10 =
        // 0.12; at time 15 it is −1 and the box grows by only 0.02.
        final double breath = BREATH * (0.5 + 0.5 * Math.sin(
                time * 2.0 * Math.PI / BREATH_TICKS));

        // A breathing box round each vent: only the nearest, unless the grade lists them all.
        for (int i = 0; i < leaks.length; i++) {
            // Index 0 is taken as the nearest vent; the rest are drawn only when the grade lists,
            // the same rule GaugeWords.leakLines applies to the text lines.
            if (i != 0 && !GaugeRules.lists(grade)) {
                break;
            }
            final long leak = leaks[i];
            // A leak is a packed long; the box covers its whole block, corner to corner plus one
            // on each axis, before it is grown.
            final var cell = new AABB(
                    GaugeRules.x(leak), GaugeRules.y(leak), GaugeRules.z(leak),
                    GaugeRules.x(leak) + 1, GaugeRules.y(leak) + 1, GaugeRules.z(leak) + 1);
            box(lines, last, cell.m_82400_(OFF + breath), LAMP_LIT);
        }

        // An arrow from the detector's display to the centre of the nearest vent, chevrons marching along it.
        final var from = face.display().m_82399_();
        // The half-block offset aims the arrow at the vent block's centre rather than its corner.
        final var to = new Vec3(
                GaugeRules.x(leaks[0]) + 0.5, GaugeRules.y(leaks[0]) + 0.5, GaugeRules.z(leaks[0]) + 0.5);
        arrow(lines, last, from, to, LAMP_LIT);
        // Arrow and chevrons share both endpoints, so the chevrons sit on the shaft and stop 0.3
        // short, where the head begins.
        chevrons(lines, last, from, to, (time % CHEVRON_TICKS) / CHEVRON_TICKS, CHEVRON_GLOW);

        // Listing grades also draw each way out, from where the search started.
        if (GaugeRules.lists(grade)) {
            final var ways = face.ways();
            final long start = face.searchedFrom();
            // Every way starts at the same searched block and is drawn in the grade's glow colour
            // rather than the lamp red.
            for (var way : ways) {
                path(lines, last, start, way, glow);
            }
        }

        pose.m_85849_();
        buffers.m_109912_(RenderType.m_110504_());
    }

    /**
     * Whose vents to draw: the detector looked at, if it guides; else, while a guide is held, the nearest
     * guiding detector within its reach; else none. A looked-at detector answers for its lead.
     */
    static OxygenDetectorBlockEntity chosen(final Minecraft game) {
        // A looked-at detector is resolved to its lead, so looking at any block of a joined face
        // picks its leader; if that lead does not guide, the held-guide search below still runs.
        if (game.f_91077_ instanceof final BlockHitResult block && block.m_6662_() == HitResult.Type.BLOCK
                && game.f_91073_.m_7702_(block.m_82425_()) instanceof final OxygenDetectorBlockEntity looked) {
            final var lead = looked.lead();
            if (guides(lead)) {
                return lead;
            }
        }
        // Without a held guide only a looked-at detector can be chosen.
        if (!holdsGuide(game.f_91074_)) {
            return null;
        }
        OxygenDetectorBlockEntity best = null;
        double bestApart = Double.MAX_VALUE;
        for (final var one : OxygenDetectorBlockEntity.guiding()) {
            // Detectors in another level, or no longer passing guides, are skipped.
            if (one.m_58904_() != game.f_91073_ || !guides(one)) {
                continue;
            }
            final double apart = one.m_58899_().m_252807_().m_82557_(game.f_91074_.m_20182_());
            final double reach = GaugeRules.reach(one.machineGrade());
            // apart is compared with reach squared, so it is a squared distance: with a reach of
            // 16, a detector 10 blocks off gives 100 ≤ 256 and qualifies. The strict < keeps the
            // first found on a tie.
            if (apart <= reach * reach && apart < bestApart) {
                best = one;
                bestApart = apart;
            }
        }
        return best;
    }

    /** Whether a detector can have a beam: a working gauge that holds vents. */
    static boolean guides(final OxygenDetectorBlockEntity face) {
        // Null is refused first, so a detector with no lead is turned away before any call on it;
        // the leak count check is what keeps leaks[0] valid in the handler.
        return face != null && !face.m_58901_() && face.face().powered()
                && GaugeRules.guides(face.machineGrade()) && face.leaks().length > 0;
    }

    /** Whether the player holds a signal link or a ground radar in either hand. */
    static boolean holdsGuide(final LocalPlayer player) {
        if (player == null) {
            return false;
        }
        // Each item is checked for presence before get, so an absent one is skipped, and either
        // hand counts for either item.
        if (BlackTechScreens.SIGNAL_LINK.isPresent()
                && (player.m_21205_().m_150930_(BlackTechScreens.SIGNAL_LINK.get())
                        || player.m_21206_().m_150930_(BlackTechScreens.SIGNAL_LINK.get()))) {
            return true;
        }
        return BlackTechSensors.GROUND_RADAR.isPresent()
                && (player.m_21205_().m_150930_(BlackTechSensors.GROUND_RADAR.get())
                        || player.m_21206_().m_150930_(BlackTechSensors.GROUND_RADAR.get()));
    }

    /**
     * A row of small Vs pointing from {@code from} to {@code to}, shifted by {@code phase} of a spacing.
     * Skipped when the way is shorter than one spacing.
     */
    private static void chevrons(final VertexConsumer lines,
            final PoseStack.Pose pose, final Vec3 from, final Vec3 to, final double phase, final int argb) {
        final var along = to.m_82546_(from);
        final double length = along.m_82553_();
        if (length < CHEVRON_SPACING) {
            return;
        }
        // ahead is the unit direction; side is horizontal and across it, from the cross product
        // with straight up.
        final var ahead = along.m_82490_(1.0 / length);
        Vec3 side = along.m_82537_(new Vec3(0, 1, 0));
        // A vertical way is parallel to up, so the cross product vanishes and the x axis is used
        // as the sideways direction.
        if (side.m_82556_() < 1.0e-6) {
            side = new Vec3(1, 0, 0);
        }
        side = side.m_82541_().m_82490_(CHEVRON);
        // back points toward the display, so each V's arms trail behind its tip at tip + back ±
        // side.
        final var back = ahead.m_82490_(-CHEVRON);

        // Start offset by the phase so the row drifts toward the vent; stops short of the head, and at the cap.
        int drawn = 0;
        // With length 2 and phase 0.4, chevrons sit at 0.2, 0.7 and 1.2; 1.7 is not below 2 − 0.3,
        // so that space is left to the head.
        for (double at = phase * CHEVRON_SPACING; at < length - 0.3 && drawn < MOST_CHEVRONS;
                at += CHEVRON_SPACING, drawn++) {
            final var tip = from.m_82549_(ahead.m_82490_(at));
            final var left = tip.m_82549_(back).m_82549_(side);
            final var out = tip.m_82549_(back).m_82546_(side);
            line(lines, pose, tip.f_82479_, tip.f_82480_, tip.f_82481_, left.f_82479_, left.f_82480_, left.f_82481_,
                    argb);
            line(lines, pose, tip.f_82479_, tip.f_82480_, tip.f_82481_, out.f_82479_, out.f_82480_, out.f_82481_,
                    argb);
        }
    }

    /** A way drawn leg by leg, starting at the centre of the block it was searched from. */
    private static void path(final VertexConsumer lines, final PoseStack.Pose pose,
            final long start, final int[][] legs, final int argb) {
        // The walk starts at the searched block's centre; each step is added after its segment, so
        // the next leg begins where this one ended.
        double x = GaugeRules.x(start) + 0.5;
        double y = GaugeRules.y(start) + 0.5;
        double z = GaugeRules.z(start) + 0.5;
        for (var leg : legs) {
            final int[] step = GaugeRules.legStep(leg);
            line(lines, pose, x, y, z, x + step[0], y + step[1], z + step[2], argb);
            x += step[0];
            y += step[1];
            z += step[2];
        }
    }

    /**
     * A line with a head of two short barbs at its tip. The head is skipped when the line has next to no
     * length.
     */
    private static void arrow(final VertexConsumer lines, final PoseStack.Pose pose,
            final Vec3 from, final Vec3 to, final int argb) {
        line(lines, pose, from.f_82479_, from.f_82480_, from.f_82481_, to.f_82479_, to.f_82480_, to.f_82481_, argb);
        final var along = to.m_82546_(from);
        // Below 1e-6 squared length there is no direction to build the barbs from; the shaft above
        // has already been passed to line, which skips zero length.
        if (along.m_82556_() < 1.0e-6) {
            return;
        }
        // Each barb ends 0.3 back and 0.3 to one side: for a shaft along +x the barbs end at to +
        // (−0.3, 0, ±0.3).
        final var back = along.m_82541_().m_82490_(-0.30);
        Vec3 side = along.m_82537_(new Vec3(0, 1, 0));
        if (side.m_82556_() < 1.0e-6) {
            side = new Vec3(1, 0, 0);
        }
        side = side.m_82541_().m_82490_(0.30);
        final var left = to.m_82549_(back).m_82549_(side);
        final var out = to.m_82549_(back).m_82546_(side);
        line(lines, pose, to.f_82479_, to.f_82480_, to.f_82481_, left.f_82479_, left.f_82480_, left.f_82481_, argb);
        line(lines, pose, to.f_82479_, to.f_82480_, to.f_82481_, out.f_82479_, out.f_82480_, out.f_82481_, argb);
    }

    /** An axis box drawn as twelve edges: the bottom ring, the top ring and the four vertical edges. */
    private static void box(final VertexConsumer lines, final PoseStack.Pose pose,
            final AABB b, final int argb) {
        // Only each corner's x and z are used; y comes from the box's lower and upper bounds
        // directly.
        final double[][] corner = {
                {b.f_82288_, b.f_82289_, b.f_82290_}, {b.f_82291_, b.f_82289_, b.f_82290_},
                {b.f_82291_, b.f_82289_, b.f_82293_}, {b.f_82288_, b.f_82289_, b.f_82293_}};
        // Each pass draws three edges from corner i: the bottom edge to the next corner, the top
        // edge above it, and the vertical at i; (i + 1) % 4 closes the ring, giving 4 × 3 = 12.
        for (int i = 0; i < 4; i++) {
            final var a = corner[i];
            final var c = corner[(i + 1) % 4];
            line(lines, pose, a[0], b.f_82289_, a[2], c[0], b.f_82289_, c[2], argb);
            line(lines, pose, a[0], b.f_82292_, a[2], c[0], b.f_82292_, c[2], argb);
            line(lines, pose, a[0], b.f_82289_, a[2], a[0], b.f_82292_, a[2], argb);
        }
    }

    /**
     * One segment as its two line vertices, placed relative to the camera, opaque in the given colour, with
     * the segment's direction as the normal. A segment of zero length is skipped.
     */
    private static void line(final VertexConsumer lines, final PoseStack.Pose pose,
            final double x0, final double y0, final double z0, final double x1, final double y1, final double z1,
            final int argb) {
        // The direction is normalised to serve as the normal; inv holds the length, and zero
        // length returns early so the division never gives NaN.
        float dx = (float) (x1 - x0);
        float dy = (float) (y1 - y0);
        float dz = (float) (z1 - z0);
        final float inv = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (inv <= 0.0F) {
            return;
        }
        dx /= inv;
        dy /= inv;
        dz /= inv;
        // Alpha is ignored: 0xFFE6463C gives red 230/255 ≈ 0.90, green 70/255 ≈ 0.27 and blue
        // 60/255 ≈ 0.24, drawn fully opaque.
        final float red = ((argb >> 16) & 0xFF) / 255.0F;
        final float green = ((argb >> 8) & 0xFF) / 255.0F;
        final float blue = (argb & 0xFF) / 255.0F;
        // Subtracting eye in double before the float cast keeps coordinates near the camera small
        // and precise; both vertices share one normal.
        lines.m_252986_(pose.m_252922_(), (float) (x0 - eye.f_82479_), (float) (y0 - eye.f_82480_),
                (float) (z0 - eye.f_82481_)).m_85950_(red, green, blue, 1.0F)
                .m_252939_(pose.m_252943_(), dx, dy, dz).m_5752_();
        lines.m_252986_(pose.m_252922_(), (float) (x1 - eye.f_82479_), (float) (y1 - eye.f_82480_),
                (float) (z1 - eye.f_82481_)).m_85950_(red, green, blue, 1.0F)
                .m_252939_(pose.m_252943_(), dx, dy, dz).m_5752_();
    }
}
