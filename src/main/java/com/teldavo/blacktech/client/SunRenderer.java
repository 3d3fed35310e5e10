/*
 * Draws a stone dump's sun each frame in the block's own frame, centred at the block's middle.
 * Nothing is drawn unless the dump is in state 5 or in a state SunRules.lit accepts. In state 5,
 * beams run from each listed laser offset into a core whose size, colour and opacity follow the
 * shown heat. In a lit state, three nested spheres and a field are sized from shownSize and
 * nearest(). All geometry goes into one buffer with one matrix, and BallBeams does the drawing.
 */
package com.teldavo.blacktech.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.blacktech.content.StoneDumpBlockEntity;
import com.teldavo.blacktech.content.SunRules;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;

import org.joml.Matrix4f;

/**
 * Draws the sun of a stone dump: laser beams feeding a growing core while it
 * ignites, then layered glowing spheres and a surrounding field once it is lit.
 */
public class SunRenderer implements BlockEntityRenderer<StoneDumpBlockEntity> {

    /** Width of an ignition laser beam. */
    private static final float BEAM = 0.08F;
    /** How much a flaring sun swells. */
    private static final float FLARE_SWELL = 1.3F;
    /** Lowest brightness factor the sun is drawn with. */
    private static final float DIMMEST = 0.25F;
    /** Radius of the sun at its smallest, in blocks. */
    private static final float LEAST_RADIUS = 0.5F;

    /** Colour by sun grade. */
    private static final int[][] COLOURS = {
            {90, 255, 190},
            {255, 240, 190},
            {255, 196, 60},
            {70, 110, 255},
            {200, 60, 255},
    };

    public SunRenderer(BlockEntityRendererProvider.Context context) {
    }

    /**
     * Every size, brightness and stage comes from the block entity's shown values, so the look
     * follows whatever it last reported; partialTick only feeds the animation clock.
     */
    @Override
    public void m_6922_(StoneDumpBlockEntity dump, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light, int overlay) {
        Level level = dump.m_58904_();
        if (level == null) return;
        int state = dump.state();
        boolean igniting = state == 5;
        if (!igniting && !SunRules.lit(state)) {
            return;
        }

        // Wrapping the game time keeps the float small enough to still hold the partial tick's
        // fraction.
        float time = level.m_46467_() % 72000L + partialTick;
        // ball is never below 4, so the largest body radius, ball - 1.5, is at least 2.5 blocks.
        int ball = Math.max(4, dump.nearest());
        int[] colour = colour(dump.sunGrade(), time);
        float cx = 0.5F;
        float cy = 0.5F;
        float cz = 0.5F;

        VertexConsumer out = buffers.m_6299_(RenderType.m_110502_());
        Matrix4f matrix = pose.m_85850_().m_252922_();
        if (igniting) {
            //ignition: lasers feed a core that grows and warms with the heat
            float heat = Mth.m_14036_(dump.heatShown() / 100.0F, 0.0F, 1.0F);
            // pulse swings between 0.5 and 1.
            float pulse = 0.75F + 0.25F * Mth.m_14031_(time * 0.9F);
            // Heat lifts the base alpha from 90 to 255 before the pulse applies: heat 0.5 with
            // pulse 1 gives 90 + 82.5 = 172.
            int alpha = Mth.m_14045_((int) ((90.0F + 165.0F * heat) * pulse), 0, 255);
            int[] as = dump.lasers();
            // lasers() is read as flat x, y, z triples of offsets from this block; one or two
            // trailing values without a full triple are skipped, and +0.5 starts each beam at the
            // middle of its block.
            for (int i = 0; i + 2 < as.length; i += 3) {
                BallBeams.beam(out, matrix,
                        as[i] + 0.5F, as[i + 1] + 0.5F, as[i + 2] + 0.5F, cx, cy, cz,
                        BEAM, colour[0], colour[1], colour[2], alpha);
            }
            // The core grows from radius 0.3 with no heat to 1.2 at full heat and warms from (255,
            // 120, 0) to (255, 200, 140), always at alpha 120.
            BallBeams.sphere(out, matrix, cx, cy, cz, 0.3F + 0.9F * heat, 255,
                    scale(200, 0.6F + 0.4F * heat), scale(140, heat), 120);
            return;
        }

        float most = ball - 1.5F;
        // The radius runs from LEAST_RADIUS up to ball - 1.5 with the shown size: ball 4 and size
        // 50 give 0.5 + 2.0 * 0.5 = 1.5.
        float radius = LEAST_RADIUS + (most - LEAST_RADIUS) * Mth.m_14036_(dump.shownSize() / 100.0F, 0.0F, 1.0F);
        boolean flaring = state == 4;
        if (flaring) {
            // A flare swells by FLARE_SWELL but stays a block inside ball: 1.5 becomes 1.95, while
            // 2.5 is held at 3.0 instead of 3.25.
            radius = Math.min(ball - 1.0F, radius * FLARE_SWELL);
        }
        // Brightness never falls under DIMMEST, so a shown brightness of 10 still draws at a
        // quarter.
        float bright = Mth.m_14036_(dump.shownBright() / 100.0F, DIMMEST, 1.0F);
        // breath moves between 0.7 and 1.0, faster at higher shown stages; it scales the core and
        // outer shell but not the middle one.
        float breath = 0.85F + 0.15F * Mth.m_14031_(time * 0.12F * (1 + dump.shownStage()));

        // A flaring body turns near white, while the field below keeps the grade colour.
        int r = flaring ? 255 : colour[0];
        int g = flaring ? 255 : colour[1];
        int b = flaring ? 240 : colour[2];

        //the body: a bright core inside two fainter shells
        BallBeams.sphere(out, matrix, cx, cy, cz, radius * 0.55F * breath,
                scale(r, bright), scale(g, bright), scale(b, bright), 230);
        BallBeams.sphere(out, matrix, cx, cy, cz, radius * 0.8F,
                scale(r, bright), scale(g, bright), scale(b, bright), 120);
        BallBeams.sphere(out, matrix, cx, cy, cz, radius * breath,
                scale(r, bright), scale(g, bright), scale(b, bright), 50);

        //the surrounding field
        BallBeams.field(out, matrix, cx, cy, cz, ball - 0.55F,
                time, colour[0], colour[1], colour[2], bright);
    }

    /** One colour channel dimmed to a 0-1 fraction. */
    private static int scale(int channel, float by) {
        // Multiplies, then clamps, so no factor can push a channel past 255: 255 at 0.25 gives 63.
        return Mth.m_14045_((int) (channel * by), 0, 255);
    }

    /**
     * Grade 4 is computed from time rather than read from COLOURS, and any grade SunRules.grade
     * rejects falls back to the first entry.
     */
    private static int[] colour(int grade, float time) {
        if (grade == 4) {
            //grade 4 cycles through the hues over time
            int rgb = Mth.m_14169_(time * 0.004F % 1.0F, 0.75F, 1.0F);
            // At 0.004 per tick the hue wraps every 250 ticks; the packed int is split into red,
            // green and blue bytes.
            return new int[] {(rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF};
        }
        return COLOURS[SunRules.grade(grade) ? grade : 0];
    }

    /** Drawn even when the block itself is off screen. */
    @Override
    public boolean m_5932_(StoneDumpBlockEntity be) {
        return true;
    }

    /**
     * A fixed render distance of 500 for this renderer, whatever the sun's size.
     */
    @Override
    public int m_142163_() {
        return 500;
    }
}
