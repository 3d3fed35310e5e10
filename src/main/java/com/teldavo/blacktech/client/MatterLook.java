/*
 * Holds the layout of one 256-pixel texture sheet and draws pieces of it for the matter screens:
 * atom icons, a halo, a rotated ring, and circuit paths made of filled rectangles with small pulse
 * sprites moving along them. Every textured draw turns blending on and sets a colour whose alpha
 * fades the piece. After drawing it restores opaque white and turns blending off, so no call
 * leaves tint or blend state behind for the next. flow is the usual entry point: it picks the
 * trace alpha from working and quiet, draws the traces, and adds pulses only while working, timed
 * from the millisecond clock and the given period.
 */
package com.teldavo.blacktech.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.math.Axis;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/**
 * The shared art of the matter screens, all cut from one sheet: atoms, halos,
 * the spinning ring, and the circuit traces with light pulsing along them.
 */
@SuppressWarnings("null")
final class MatterLook {

    private MatterLook() {
    }

    static final ResourceLocation SHEET = new ResourceLocation(
            "teldavo_black_tech", "textures/gui/matter_flow.png");
    static final int SHEET_SIZE = 256;

    /** Cells are 18: a slot's span, so an atom drops into any slot whole. */
    static final int ATOM = 18;
    /**
     * Atoms are laid out ten to a row, so element n sits at u = n % 10 * 18 and v = n / 10 * 18;
     * element 23, for example, is at u 54, v 36.
     */
    static final int ATOM_COLUMNS = 10;

    /**
     * Offsets on SHEET of the halo, the ring and the two pulse sprites; the ring and the pulses
     * share row 170, with the ring spanning u 0 to 39 and the pulses at u 60 and 70.
     */
    static final int HALO_U = 0;
    static final int HALO_V = 150;

    static final int RING_U = 0;
    static final int RING_V = 170;
    static final int RING_SIZE = 40;

    static final int PULSE = 5;
    static final int PULSE_JADE_U = 60;
    static final int PULSE_GOLD_U = 70;
    static final int PULSE_V = 170;

    /**
     * RGB only; traces put an alpha from STILL, WORKING or their quiet forms into the top byte.
     */
    static final int JADE = 0x2F9E74;
    static final int GOLD = 0xC0953A;

    /** Trace alpha at rest and at work. */
    static final int STILL = 80;
    static final int WORKING = 160;

    /** The same gradations, for panels that are drawn quietly. */
    static final int QUIET_STILL = 56;
    static final int QUIET_WORKING = 112;

    /** Ring alpha, faint and lit. */
    static final int RING_FAINT = 64;
    static final int RING_LIT = 144;

    static final int PULSES = 3;

    /** Pulses per path when drawn quietly. */
    static final int QUIET_PULSES = 1;

    /**
     * Paints the atom {@code element} as an {@link #ATOM}-square cell at {@code x},{@code y}.
     * A negative element paints nothing.
     */
    static void atom(GuiGraphics graphics, int element, int x, int y) {
        atom(graphics, element, x, y, 255);
    }

    /**
     * Paints an atom at the given alpha.
     */
    static void atom(GuiGraphics graphics, int element, int x, int y, int alpha) {
        if (element < 0) {
            return;
        }
        blend(true);
        graphics.m_280246_(1.0F, 1.0F, 1.0F, alpha / 255.0F);
        graphics.m_280163_(SHEET, x, y,
                element % ATOM_COLUMNS * ATOM, element / ATOM_COLUMNS * ATOM,
                ATOM, ATOM, SHEET_SIZE, SHEET_SIZE);
        // Restored to opaque white so that a later draw which sets no colour is not faded.
        graphics.m_280246_(1.0F, 1.0F, 1.0F, 1.0F);
        blend(false);
    }

    /**
     * A slot-sized halo at the given alpha; nothing when the alpha is not positive.
     */
    static void halo(GuiGraphics graphics, int x, int y, int alpha) {
        if (alpha <= 0) {
            return;
        }
        blend(true);
        graphics.m_280246_(1.0F, 1.0F, 1.0F, alpha / 255.0F);
        graphics.m_280163_(SHEET, x, y,
                (float) HALO_U, (float) HALO_V, ATOM, ATOM, SHEET_SIZE, SHEET_SIZE);
        graphics.m_280246_(1.0F, 1.0F, 1.0F, 1.0F);
        blend(false);
    }

    /**
     * The ring, turned by {@code degrees} around its middle.
     */
    static void ring(GuiGraphics graphics, int middleX, int middleY, float degrees, int alpha) {
        blend(true);
        // Push, translate to the middle, rotate, draw at minus half the ring size on each axis,
        // then pop; the rotation then applies only to this ring and turns it about its own centre.
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(middleX, middleY, 0);
        graphics.m_280168_().m_252781_(Axis.f_252403_
                .m_252977_(degrees));
        graphics.m_280246_(1.0F, 1.0F, 1.0F, alpha / 255.0F);
        graphics.m_280163_(SHEET, -RING_SIZE / 2, -RING_SIZE / 2,
                (float) RING_U, (float) RING_V,
                RING_SIZE, RING_SIZE, SHEET_SIZE, SHEET_SIZE);
        graphics.m_280246_(1.0F, 1.0F, 1.0F, 1.0F);
        graphics.m_280168_().m_85849_();
        blend(false);
    }

    /** The circuit itself: one trace per path, jade for the first {@code in} paths and gold for the rest. */
    static void traces(GuiGraphics graphics, int left, int top, int[][] paths,
                       int in, int strength) {
        for (int p = 0; p < paths.length; p++) {
            // Alpha sits in the top byte: strength 80 on jade gives 0x502F9E74, and the edge uses
            // a third of the strength, 26. Because / binds before <<, the division acts on the
            // alpha and not on the shifted value.
            int colour = (p < in ? JADE : GOLD) | strength << 24;
            int edge = (p < in ? JADE : GOLD) | strength / 3 << 24;
            // A path is a flat list of x, y pairs relative to left and top; a trailing odd value
            // is ignored.
            int[] path = paths[p];

            // segments first, then a dot on every point, so a bend never breaks the line
            for (int i = 2; i + 1 < path.length; i += 2) {
                int x0 = left + Math.min(path[i - 2], path[i]);
                int x1 = left + Math.max(path[i - 2], path[i]);
                int y0 = top + Math.min(path[i - 1], path[i + 1]);
                int y1 = top + Math.max(path[i - 1], path[i + 1]);
                graphics.m_280509_(x0, y0, x1 + 1, y1 + 1, colour);

                // a fainter edge beside the segment: below a level one, right of an upright one
                if (y0 == y1) {
                    graphics.m_280509_(x0, y0 + 1, x1 + 1, y1 + 2, edge);
                } else {
                    graphics.m_280509_(x0 + 1, y0, x1 + 2, y1 + 1, edge);
                }
            }
            for (int i = 0; i + 1 < path.length; i += 2) {
                int x = left + path[i];
                int y = top + path[i + 1];
                // A 3-by-3 square centred on the point covers the corner where two segments meet.
                graphics.m_280509_(x - 1, y - 1, x + 2, y + 2, colour);
            }
        }
    }

    /** Light racing along the traces, jade on the first {@code in} paths and gold on the rest. */
    static void pulses(GuiGraphics graphics, int left, int top, int[][] paths,
                       int in, int pulses, long millis, long period) {
        blend(true);
        for (int p = 0; p < paths.length; p++) {
            // FlowRules gives the path length and maps each pulse index and the time to a point on
            // the path; each sprite is centred there by subtracting PULSE / 2, which is 2.
            int length = FlowRules.length(paths[p]);
            for (int k = 0; k < pulses; k++) {
                int[] at = FlowRules.at(paths[p], FlowRules.pulse(length, pulses, k, millis, period));
                graphics.m_280163_(SHEET, left + at[0] - PULSE / 2, top + at[1] - PULSE / 2,
                        (float) (p < in ? PULSE_JADE_U : PULSE_GOLD_U), (float) PULSE_V,
                        PULSE, PULSE, SHEET_SIZE, SHEET_SIZE);
            }
        }
        blend(false);
    }

    /**
     * The whole circuit for a panel: traces always, and pulses only while the
     * machine works.
     *
     * @param quiet {@code true} for dimmer traces and a single pulse per path.
     */
    static void flow(GuiGraphics graphics, int left, int top, int[][] paths,
                     int in, boolean working, long period, boolean quiet) {
        // Quiet panels use 112 or 56 instead of 160 or 80, and one pulse per path instead of
        // three.
        int strength = quiet ? working ? QUIET_WORKING : QUIET_STILL
                : working ? WORKING : STILL;
        traces(graphics, left, top, paths, in, strength);
        if (working) {
            pulses(graphics, left, top, paths, in, quiet ? QUIET_PULSES : PULSES,
                    Util.m_137550_(), period);
        }
    }

    private static void blend(boolean on) {
        if (on) {
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
        } else {
            RenderSystem.disableBlend();
        }
    }
}
