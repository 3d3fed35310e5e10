/*
 * Draws the projector's helper each frame as flat-shaded boxes in the glow render type. draw picks
 * the box table for the shown look from an array filled once at class load, and gets the eased
 * facing from turned. It then adds a breathing bob, a sine flicker and a band of extra alpha
 * sweeping upward, and emits six quads per box through box and quad. The eased facing is kept per
 * projector in a weak map, so an entry goes away once its projector object is no longer
 * referenced.
 */
package com.teldavo.blacktech.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.teldavo.blacktech.content.HelperRules;
import com.teldavo.blacktech.content.HoloHelper;
import com.teldavo.blacktech.content.HoloLookRules;
import com.teldavo.blacktech.content.HoloProjectorBlockEntity;
import com.teldavo.blacktech.content.HoloRules;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.MultiBufferSource;

import org.joml.Matrix4f;

/**
 * The helper's figure, drawn out of boxes.
 *
 * <p>Each look is a stack of cuboids read from {@link HelperRules}, seven ints
 * a box: the two corners and the tint group.
 */
final class HelperFigure {
    private static final int ALPHA = 50;

    /** How much it gutters, in percent. */
    private static final int FLICKER = 10;

    /** How fast it gutters. */
    private static final int FLICKER_SPEED = 90;

    private static final int LIFT = 20;

    /** How far it rises and falls as it stands, in units. */
    private static final int BREATH_UNITS = 1;

    /** How many ticks one breath takes. */
    private static final int BREATH_TICKS = 60;

    /** How many ticks it takes the light band to climb the helper once. */
    private static final int BAND_TICKS = 40;

    /** How much brighter the band runs than the rest, in percent. */
    private static final int BAND_ALPHA = 30;

    private HelperFigure() {
    }

    /**
     * Each face brighter or darker than the colour it already holds: top,
     * bottom, south, north, west, east, so the form reads as solid without any
     * light of its own.
     */
    private static final int[] SHADE = {100, 50, 80, 80, 60, 60};

    /** The hair's own colour. */
    private static final int HAIR_COLOUR = 0x5FA89E;

    /** Per projector, the turn the renderer has reached and the time it was reached at. */
    private static final Map<HoloProjectorBlockEntity, float[]> TURNED = new WeakHashMap<>();

    /**
     * One box array per look, indexed like HelperRules.LOOKS and filled by the static block below;
     * each array holds seven ints per box, and draw reads it in steps of seven.
     */
    private static final int[][] FIGURES = new int[HelperRules.LOOKS.length][];

    static {
        for (int look = 0; look < FIGURES.length; look++) {
            FIGURES[look] = HelperRules.figure(look);
        }
    }

    /**
     * Draw the helper standing at the projector's centre.
     *
     * <p>{@code strength} scales the figure's alpha; {@code body} is the colour
     * of the first tint group.
     *
     * <p>The figure eases toward the helper's {@code shownFacing} across several
     * ticks rather than taking it in one jump.
     */
    static void draw(HoloProjectorBlockEntity projector, float age, PoseStack pose, MultiBufferSource buffers,
            int strength, int body) {
        HoloHelper helper = projector.helper();
        int look = HelperRules.look(helper.shownLook());
        // The eased facing from turned, not the helper's target facing, feeds the rotation below.
        float standing = turned(projector, helper.shownFacing(), age);
        float lens = 0.625F;

        // breath runs from 0 to BREATH_UNITS and back over BREATH_TICKS. At age 15 the sine is 1
        // and breath is 1 unit; at age 45 the sine is -1 and breath is 0.
        float breath = (float) BREATH_UNITS * (0.5F + 0.5F * (float) Math.sin(age * 2.0 * Math.PI / BREATH_TICKS));
        // held swings between 1.0 and 1 - FLICKER/100 = 0.9, following a sine of age times 0.9.
        float held = 1F - ((float) FLICKER / 100F) * (0.5F + 0.5F * (float) Math.sin(age * FLICKER_SPEED / 100F));

        /* A band of light that climbs the figure once every BAND_TICKS. */
        float band = (age % BAND_TICKS) / BAND_TICKS * 30F;

        /* The tint groups the figure's boxes index into. */
        int[] tints = {body, HoloRules.COLOURS[HelperRules.ROBE_COLOURS[look]], HAIR_COLOUR,
                HoloRules.COLOURS[2]};

        VertexConsumer out = buffers.m_6299_(HoloLook.GLOW);

        // Pushed here and popped at the end, so the translation, rotation and scale stay local to
        // this figure.
        pose.m_85836_();
        // Centred over the projector's surface footprint, 0.02 above the 0.625 lens height.
        pose.m_85837_(projector.surfaceWidth() / 2D, lens + 0.02F, projector.surfaceDepth() / 2D);
        pose.m_252781_(Axis.f_252436_.m_252977_(standing));
        float unit = 0.05F;
        // Scaling after the rotation puts box coordinates in units of 0.05 blocks, so a box 20
        // units tall stands one block high. The breath offset that follows is in those same units.
        pose.m_85841_(unit, unit, unit);
        pose.m_85837_(0D, breath, 0D);

        // The matrix is read once after all the transforms, so every box below shares them.
        Matrix4f matrix = pose.m_85850_().m_252922_();

        int[] boxes = FIGURES[look];
        // Only whole seven-int records are read; a trailing partial record is ignored.
        for (int at = 0; at + 7 <= boxes.length; at += 7) {
            // A box is lit while the band height, which sweeps from 0 toward 30 units, lies
            // between its bottom and top y. At age 20 the band is at (20 % 40) / 40 * 30 = 15, so
            // a box spanning y 10..18 gets the extra 0.3.
            float lit = boxes[at + 1] <= band && band <= boxes[at + 4] ? (BAND_ALPHA / 100F) : 0F;
            // The base 0.5, or 0.8 under the band, is multiplied by the flicker, then passed with
            // the projector strength to HoloLookRules.strength.
            float alpha = HoloLookRules.strength((0.5F + lit) * held, strength);
            // Tint groups outside 0..3 are clamped, so a bad index draws in the body colour or the
            // last tint instead of throwing.
            int tint = Math.max(0, Math.min(tints.length - 1, boxes[at + 6]));
            box(out, matrix, boxes, at, tints[tint], alpha);
        }

        pose.m_85849_();
    }

    /** The shown turn the renderer has reached, easing toward it a tick at a time. */
    private static float turned(HoloProjectorBlockEntity projector, int toward, float age) {
        // On the first call for a projector, the state starts at the target facing and the current
        // age, so a new figure appears already facing its target without turning.
        float[] held = TURNED.computeIfAbsent(projector, p -> new float[] { toward, age });
        /* Catch up on the ticks since the last frame, at most 360; one step if time ran backwards. */
        int ticks = (int) Math.max(0, Math.min(360, age - held[1]));
        // If age is behind the stored time, the clamp above gave zero; one step is forced instead,
        // and the stored time drops back to the new age.
        if (age < held[1]) {
            ticks = 1;
        }
        // Each whole tick applies one HelperRules.turn step toward the target. For example, a
        // stored age of 10.0 and an age of 12.7 give two steps.
        for (int i = 0; i < ticks; i++) {
            held[0] = HelperRules.turn(held[0], toward);
        }
        // The stored time moves only when a step was taken, so frames less than a tick apart build
        // up until a whole tick has passed.
        if (ticks > 0) {
            held[1] = age;
        }
        return held[0];
    }

    /** One cuboid, faced by the shades, coloured by its tint scaled by alpha. */
    private static void box(VertexConsumer out, Matrix4f m, int[] boxes, int at, int colour, float alpha) {
        // The first three ints are one corner and the next three the opposite corner; the faces
        // below assume x0, y0, z0 is the low corner.
        float x0 = boxes[at], y0 = boxes[at + 1], z0 = boxes[at + 2];
        float x1 = boxes[at + 3], y1 = boxes[at + 4], z1 = boxes[at + 5];
        // Only the low 24 bits of the colour are read; any high byte is ignored, and alpha comes
        // from the caller instead.
        float r = ((colour >> 16) & 0xFF) / 255F;
        float g = ((colour >> 8) & 0xFF) / 255F;
        float b = (colour & 0xFF) / 255F;

        // Faces are drawn in SHADE order: the top at full alpha, the bottom at half, the z faces
        // at 80 percent and the x faces at 60. The shade scales only alpha, not the colour.
        quad(out, m, r, g, b, alpha * SHADE[0] / 100F, x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0);
        quad(out, m, r, g, b, alpha * SHADE[1] / 100F, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1);
        quad(out, m, r, g, b, alpha * SHADE[2] / 100F, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1);
        quad(out, m, r, g, b, alpha * SHADE[3] / 100F, x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0);
        quad(out, m, r, g, b, alpha * SHADE[4] / 100F, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0);
        quad(out, m, r, g, b, alpha * SHADE[5] / 100F, x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1);
    }

    private static void quad(VertexConsumer out, Matrix4f m, float r, float g, float b, float a,
            float ax, float ay, float az, float bx, float by, float bz,
            float cx, float cy, float cz, float dx, float dy, float dz) {
        // Each vertex gets a transformed position and a float colour, then is ended; four vertices
        // make one quad.
        out.m_252986_(m, ax, ay, az).m_85950_(r, g, b, a).m_5752_();
        out.m_252986_(m, bx, by, bz).m_85950_(r, g, b, a).m_5752_();
        out.m_252986_(m, cx, cy, cz).m_85950_(r, g, b, a).m_5752_();
        out.m_252986_(m, dx, dy, dz).m_85950_(r, g, b, a).m_5752_();
    }
}
