/*
 * Renders a detector's face as flat quads and text on its facing side, sized to the whole join
 * when the detector leads, to one block when it stands alone, and not at all when another detector
 * leads it. place sets up a y-down unit space at the face's top-left corner; glass sits at depth
 * 0, the lamp at LAYER and text at TEXT so the layers do not fight. basics draws the head and
 * returns where the fact lines start, which powered then fills; both show readings only for
 * verdicts 0 and 1. Every size is multiplied by Face.s, so a larger join scales its layout up.
 */
package com.teldavo.blacktech.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.teldavo.blacktech.content.GaugeRules;
import com.teldavo.blacktech.content.OxygenDetectorBlockEntity;
import com.teldavo.blacktech.content.OxygenRules;
import com.teldavo.blacktech.content.ScreenRules;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;

import org.joml.Matrix4f;

/**
 * Draws the oxygen detector's own screen: the verdict, the signal lamp, the oxygen reading and the fact
 * lines, over the whole joined face when the detector leads one.
 */
public class GaugeRenderer implements BlockEntityRenderer<OxygenDetectorBlockEntity> {
    /**
     * Used to build translation keys such as gauge.teldavo_black_tech.unpowered.
     */
    private static final String NS = "teldavo_black_tech";
    /** One face unit, in blocks. */
    private static final float UNIT = 0.010416667F;
    /** A one-by-one face's size in units; every scale on the face is a fraction of this. */
    private static final int FACE = ScreenRules.faceUnits(1);
    /** One block pixel. */
    private static final float FRAME = 0.0625F;
    /** How far the face stands off the block's side. */
    private static final float LIFT = 0.002F;
    /** Depth of the lamp in front of the glass. */
    private static final float LAYER = 0.20F;
    /** Depth of the text in front of the glass. */
    private static final float TEXT = 0.40F;

    private static final int LIGHT = 15728880;
    private static final int GLASS = 0xFF0A1517;
    private static final int INK = 0xFFCFE8E2;
    private static final int QUIET = 0xFF7FA39C;
    private static final int BRIGHT = 0xFFF2FFFB;
    private static final int LAMP_DARK = 0xFF1C2B2E;
    private static final int LAMP_LIT = 0xFFE6463C;
    /** The height a fact line needs to fit on the face, at scale one. */
    private static final float LINE_HEIGHT = 5.4F;
    /** The distance between fact lines, at scale one. */
    private static final float LINE_PITCH = 6.0F;
    /**
     * Taken from the renderer context and used both to measure and to draw every line.
     */
    private final Font font;

    public GaugeRenderer(final BlockEntityRendererProvider.Context context) {
        this.font = context.m_173586_();
    }

    /** The face's width and height in units, and its scale against a one-by-one face. */
    record Face(float w, float h, float s) {
        /**
         * For a one-by-one face w and h both equal FACE, so s is 1; a join's s follows its shorter
         * side, so a tall narrow join scales its text by its width.
         */
        static Face of(final int width, final int height) {
            final float w = ScreenRules.faceUnits(width);
            final float h = ScreenRules.faceUnits(height);
            return new Face(w, h, Math.min(w, h) / FACE);
        }

        float mid() {
            return w / 2f;
        }
    }

    /**
     * A leader covers joinWidth by joinHeight, a detector with no leader covers its own block, and
     * one that has a leader but does not lead draws nothing, leaving its block to the leader's
     * face.
     */
    @Override
    public void m_6922_(final OxygenDetectorBlockEntity detector, final float partialTick, final PoseStack pose,
            final MultiBufferSource buffers, final int light, final int overlay) {
        final int wide;
        final int tall;
        if (detector.leads()) {
            wide = detector.joinWidth();
            tall = detector.joinHeight();
        } else if (detector.leader() == null) {
            wide = 1;
            tall = 1;
        } else {
            return;
        }
        final var face = Face.of(wide, tall);
        // Everything after this is in place's unit space; the matching call at the end restores
        // the pose.
        pose.m_85836_();
        place(pose, detector.facing());
        quad(pose, buffers, 0, 0, face.w(), face.h(), 0.00F, GLASS);
        final var room = detector.face();
        // basics runs whether or not the detector is powered, so the verdict and lamp always show.
        final float below = basics(room, face, pose, buffers);
        if (room.powered()) {
            powered(detector, room, face, below, pose, buffers);
        } else {
            // Unpowered detectors show only this note, its top 9 units at scale one above the
            // face's lower edge.
            text(pose, buffers, Component.m_237115_("gauge." + NS + ".unpowered"),
                    face.mid(), face.h() - 9f * face.s(), 0.6f * face.s(), QUIET, face.w() - 8f * face.s());
        }
        pose.m_85849_();
    }

    /** A leading, joined face is drawn even when its own block is off screen. */
    @Override
    public boolean m_5932_(final OxygenDetectorBlockEntity detector) {
        return detector.leads() && detector.joined();
    }

    /** Turns to the facing and moves to the face's top-left corner, y running down, in units. */
    private static void place(final PoseStack pose, final Direction facing) {
        // Rotating about the block's centre lands the face on the facing side whatever the
        // direction.
        pose.m_252880_(0.5F, 0.5F, 0.5F);
        pose.m_252781_(Axis.f_252436_.m_252977_(-facing.m_122435_()));
        // 7/16 from the centre leaves a one-pixel frame at the left and top, and 0.502 is half a
        // block plus LIFT, so the glass sits just off the side.
        pose.m_252880_(-0.4375F, 0.4375F, 0.502F);
        // The negative y scale makes y grow downward, and one unit becomes UNIT blocks.
        pose.m_85841_(UNIT, -UNIT, UNIT);
    }

    /**
     * The verdict line and the signal lamp, then the oxygen reading whenever the verdict has one; returns the
     * y the fact lines begin at.
     */
    private float basics(final OxygenDetectorBlockEntity.Face room, final Face face,
            final PoseStack pose, final MultiBufferSource buffers) {
        // The verdict index picks both the word in the key and, through verdictGlow, the colour;
        // the room leaves 8 units at scale one on each side.
        final int verdict = room.verdict();
        text(pose, buffers,
                Component.m_237115_("gauge." + NS + ".verdict." + GaugeRules.VERDICT_WORDS.get(verdict)),
                face.mid(), 6f * face.s(), 1.2f * face.s(),
                GaugeRules.verdictGlow(verdict), face.w() - 16f * face.s());
        // The signal lamp in the head's right corner.
        final float lamp = 3f * face.s();
        // At scale one the lamp is a 6-unit square inset 4 units from the top and right edges: x
        // from w − 10 to w − 4, y from 4 to 10.
        final float inset = 4f * face.s();
        quad(pose, buffers, face.w() - inset - lamp * 2, inset, face.w() - inset, inset + lamp * 2,
                LAYER, room.signal() ? LAMP_LIT : LAMP_DARK);
        // Only verdicts 0 and 1 carry a reading.
        final boolean reads = verdict == 0 || verdict == 1;
        if (!reads) {
            // powered draws nothing for these verdicts, so this start matters only for its early
            // return.
            return 20f * face.s();
        }
        // At scale one: the oxygen figure at y 22 and size 2.4, its label at 45, the air line at
        // 56, and fact lines from 66.
        text(pose, buffers, Component.m_237110_("gauge." + NS + ".oxygen", room.oxygen()),
                face.mid(), 22f * face.s(), 2.4f * face.s(), BRIGHT, face.w() - 8f * face.s());
        text(pose, buffers, Component.m_237115_("gauge." + NS + ".oxygen.label"),
                face.mid(), 45f * face.s(), 0.7f * face.s(), QUIET, face.w() - 8f * face.s());
        final var air = Component.m_237110_("gauge." + NS + ".air."
                + (room.pressurized() ? "pressurized" : "thin"), ScreenRules.figure(room.volume()));
        text(pose, buffers, air, face.mid(), 56f * face.s(), 0.7f * face.s(), INK, face.w() - 8f * face.s());
        return 66f * face.s();
    }

    /** The readings the mode shows, one line each, on down from {@code top} while they fit the face. */
    private void powered(final OxygenDetectorBlockEntity detector, final OxygenDetectorBlockEntity.Face room,
            final Face face, final float top, final PoseStack pose, final MultiBufferSource buffers) {
        // Same verdict rule as basics: no reading, no fact lines.
        if (room.verdict() != 0 && room.verdict() != 1) {
            return;
        }
        // Mode 2 leaves out the air line, mode 1 the leak lines.
        final int shows = detector.shows();
        // The air line uses the detector's colour glow; leak lines turn lamp red once any leak is
        // counted.
        final int glow = GaugeRules.glow(detector.colour());
        final List<Component> readings = new ArrayList<>();
        // hues runs parallel to readings, one colour per line at the same index; any shows value
        // other than 1 or 2 keeps both groups.
        final List<Integer> hues = new ArrayList<>();
        if (shows != 2) {
            readings.add(Component.m_237110_("gauge." + NS + ".air_line",
                    room.co2(), OxygenRules.shareFigure(room.share())));
            hues.add(glow);
        }
        if (shows != 1) {
            for (final var line : GaugeWords.leakLines(detector, room)) {
                readings.add(line);
                hues.add(detector.leakCount() > 0 ? LAMP_LIT : glow);
            }
        }
        // Lines go down the face at a steady pitch until the next would not fit.
        float y = top;
        // With s = 1 and top 66 the lines sit at 66, 72, 78 and on; a line at y is drawn only
        // while y + 5.4 ≤ h, and the first that does not fit ends the loop.
        for (int i = 0; i < readings.size() && y + LINE_HEIGHT * face.s() <= face.h(); i++, y += LINE_PITCH * face.s()) {
            text(pose, buffers, readings.get(i), face.mid(), y, 0.6f * face.s(),
                    hues.get(i), face.w() - 8f * face.s());
        }
    }

    /**
     * One line: centred on {@code centreX}, its top at {@code y}, scaled down to fit the room if it must.
     * Drawn {@link #TEXT} in front of the glass, so it does not fight with it.
     */
    private void text(final PoseStack pose, final MultiBufferSource buffers, final Component message,
            final float centreX, final float y, final float scale, final int colour, final float room) {
        final int width = font.m_92852_(message);
        // A zero width would divide by zero below, and such a line has nothing to draw.
        if (width <= 0) {
            return;
        }
        // Only shrinks: a 100-unit line with room 80 and scale 1.2 gets fit 0.8, so it is 80 wide
        // and starts 40 left of centreX.
        final float fit = Math.min(scale, room / width);
        pose.m_85836_();
        pose.m_252880_(centreX - width * fit / 2, y, TEXT);
        pose.m_85841_(fit, fit, 1);
        font.m_272077_(message, 0, 0, colour, false, pose.m_85850_().m_252922_(), buffers,
                Font.DisplayMode.POLYGON_OFFSET, 0, LIGHT);
        pose.m_85849_();
    }

    /** A flat, fullbright quad, wound both ways round so it shows from either side. */
    static void quad(final PoseStack pose, final MultiBufferSource buffers, final float x0, final float y0,
            final float x1, final float y1, final float z, final int argb) {
        final var out = buffers.m_6299_(RenderType.m_269058_());
        final Matrix4f m = pose.m_85850_().m_252922_();
        vertex(out, m, x0, y0, z, argb);
        vertex(out, m, x0, y1, z, argb);
        vertex(out, m, x1, y1, z, argb);
        vertex(out, m, x1, y0, z, argb);
        vertex(out, m, x0, y0, z, argb); // and again, wound the other way
        vertex(out, m, x1, y0, z, argb);
        vertex(out, m, x1, y1, z, argb);
        vertex(out, m, x0, y1, z, argb);
    }

    private static void vertex(final VertexConsumer out, final Matrix4f m,
            final float x, final float y, final float z, final int argb) {
        // The ARGB int is split into red, green, blue and the top byte as alpha; every vertex gets
        // LIGHT rather than the light passed to the renderer.
        out.m_252986_(m, x, y, z).m_6122_((argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF, (argb >>> 24) & 0xFF)
                .m_85969_(LIGHT).m_5752_();
    }
}
