/*
 * Renders a fusion core block entity in one of three states read from the entity each frame: idle,
 * igniting or burning. An idle core draws only its fuel stone. While igniting, a charge from 0 to
 * 1 is derived from the shown heat and sets the spin speed, the laser alpha and the size of a
 * growing sphere. While burning, a layered sun sized by the core's radius and a plasma field just
 * inside the ball's edge are drawn. All shapes go through BallBeams into one buffer, with
 * positions relative to the block origin, so 0.5 marks the block centre.
 */
package com.teldavo.blacktech.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.teldavo.blacktech.content.FusionCoreBlockEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.joml.Matrix4f;

/**
 * The fusion core. The fuel stone turns slowly at rest; while igniting, it
 * spins faster, lasers point at it and a sphere grows with the heat; while
 * burning, a nested sun (heart, glow, corona) and a plasma field are drawn.
 * All effects are drawn at full brightness.
 */
public class FusionCoreRenderer implements BlockEntityRenderer<FusionCoreBlockEntity> {

    /** Fuel stone turn in degrees per tick, resting and lit. */
    private static final float REST_TURN = 2f;
    private static final float BURN_TURN = 12f;
    /** How much of a block the fuel stone fills. */
    private static final float STONE_SIZE = 0.5f;
    /** Laser width in blocks. */
    private static final float BEAM = 0.06f;
    /** Laser colour, a pale cyan. */
    private static final int RED = 120, GREEN = 255, BLUE = 220;
    /** The white-hot heart of the sun. */
    private static final int[] HEART = {255, 250, 235};
    /** The yellow glow around the heart. */
    private static final int[] GLOW = {255, 215, 110};
    /** The orange corona. */
    private static final int[] CORONA = {255, 150, 60};
    /** The plasma field. */
    private static final int[] FIELD = {140, 200, 255};
    /** Least sun radius, in blocks. */
    private static final float SUN_LEAST = 0.6f;
    /** Sun radius as a share of the ball radius. */
    private static final float SUN_SHARE = 0.3f;

    private final ItemRenderer items;

    public FusionCoreRenderer(BlockEntityRendererProvider.Context context) {
        this.items = context.m_234447_();
    }

    @Override
    public void m_6922_(FusionCoreBlockEntity core, float partial, PoseStack pose,
                        MultiBufferSource buffers, int light, int overlay) {
        Level level = core.m_58904_();
        if (level == null) return;
        // Game time wraps every 3600 ticks to keep the float small. At rest that is 3600 * 2 =
        // 7200 degrees and while burning 3600 * 12 = 43200 degrees, both whole turns, so the stone
        // does not jump at the wrap.
        float time = level.m_46467_() % 3600L + partial;
        boolean burning = core.burning();
        // While igniting, the shown heat drives spin, lasers and sphere.
        boolean gathering = core.igniting();
        // A heat of 50 gives a charge of 0.5; heat above 100 stays at a charge of 1, and heat
        // below 0 stays at 0.
        float charge = gathering ? Mth.m_14036_(core.heatShown() / 100f, 0f, 1f) : 0f;

        ItemStack stone = core.fuel();
        if (!stone.m_41619_()) {
            pose.m_85836_();
            pose.m_252880_(0.5f, 0.5f, 0.5f);
            // While igniting, the turn rate climbs from 2 to 12 with the charge, for example 2 +
            // 10 * 0.5 = 7 degrees per tick at half charge.
            pose.m_252781_(Axis.f_252436_.m_252977_(time
                    * (burning ? BURN_TURN : REST_TURN + (BURN_TURN - REST_TURN) * charge)));
            pose.m_85841_(STONE_SIZE, STONE_SIZE, STONE_SIZE);
            // While burning or igniting, the stone uses the fixed 15728880 light value instead of
            // the block's light.
            items.m_269128_(stone, ItemDisplayContext.FIXED,
                    burning || gathering ? 15728880 : light, overlay, pose, buffers, level, 0);
            pose.m_85849_();
        }
        // An idle core stops after drawing the stone, and no effect buffer is opened.
        if (!burning && !gathering) return;

        VertexConsumer out = buffers.m_6299_(RenderType.m_110502_());
        Matrix4f matrix = pose.m_85850_().m_252922_();

        if (gathering) {
            // The lasers run from each laser block to the core; they pulse and
            // grow brighter as the heat climbs.
            int[] lasers = core.lasers();
            float pulse = 0.75f + 0.25f * Mth.m_14031_(time * 0.9f);
            // The alpha is (80 + 175 * charge) times a pulse between 0.5 and 1. At a charge of 0.5
            // that is 167.5 * pulse, roughly 83 to 167.
            int alpha = Mth.m_14045_((int) ((80f + 175f * charge) * pulse), 0, 255);
            // lasers is a flat array of x, y, z triples; the i + 2 bound ignores a trailing
            // incomplete triple.
            for (int i = 0; i + 2 < lasers.length; i += 3) {
                BallBeams.beam(out, matrix, lasers[i] + 0.5f, lasers[i + 1] + 0.5f, lasers[i + 2] + 0.5f,
                        0.5f, 0.5f, 0.5f, BEAM, RED, GREEN, BLUE, alpha);
            }
            // A faint sphere that grows and brightens with the heat.
            BallBeams.sphere(out, matrix, 0.5f, 0.5f, 0.5f, 0.25f + 0.5f * charge,
                    255, (int) (150f + 100f * charge), (int) (80f + 160f * charge), 110);
            // Igniting ends here, so the sun and the field are never drawn together with the
            // lasers.
            return;
        }

        // The sun scales with the ball radius, kept at least SUN_LEAST and
        // 1.5 blocks inside the ball's edge.
        int ball = Math.max(4, core.radius());
        float sun = Mth.m_14036_(ball * SUN_SHARE, SUN_LEAST, ball - 1.5f);
        // breath swings between 0.8 and 1.0. The heart and the corona scale with it, while the
        // glow stays fixed at 0.8 of the sun.
        float breath = 0.9f + 0.1f * Mth.m_14031_(time * 0.15f);
        BallBeams.sphere(out, matrix, 0.5f, 0.5f, 0.5f, sun * 0.55f * breath,
                HEART[0], HEART[1], HEART[2], 230);
        BallBeams.sphere(out, matrix, 0.5f, 0.5f, 0.5f, sun * 0.8f,
                GLOW[0], GLOW[1], GLOW[2], 120);
        BallBeams.sphere(out, matrix, 0.5f, 0.5f, 0.5f, sun * breath,
                CORONA[0], CORONA[1], CORONA[2], 50);
        // The field sits 0.55 blocks inside the ball radius and moves with the same wrapped time.
        BallBeams.field(out, matrix, 0.5f, 0.5f, 0.5f, ball - 0.55f, time,
                FIELD[0], FIELD[1], FIELD[2], 1f);
    }

    @Override
    public boolean m_5932_(FusionCoreBlockEntity core) {
        return true;
    }

    @Override
    public int m_142163_() {
        // A fixed 500 for every core, whatever its radius or state.
        return 500;
    }
}
