/*
 * Renders a rotor shaft's blades and, while it spins, its swirl streaks and roof steam. The blade
 * angle starts from the shaft's height and, when SPINNING is set, advances with game time scaled
 * by pace. Up to two blade items are drawn 180 degrees apart and stretched to the shaft's reach.
 * swirl() draws translucent ribbons through arc(), and steam() spawns particles from the vent
 * cells on a turbine roof, scanning for them through vents() and caching the result through the
 * shaft's ventsSeen.
 */
package com.teldavo.blacktech.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.teldavo.blacktech.content.BlackTechBlocks;
import com.teldavo.blacktech.content.RotorShaftBlock;
import com.teldavo.blacktech.content.RotorShaftBlockEntity;
import com.teldavo.blacktech.content.TurbinePart;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4f;

/**
 * The rotor shaft's blades: up to two rotor blade items on opposite sides of the shaft, sized to
 * the shaft's reach. While the shaft spins, faint streaks swirl around it, and a shaft directly
 * under a turbine part of kind 6 puffs steam from the vents on the turbine's roof.
 */
public class RotorShaftRenderer implements BlockEntityRenderer<RotorShaftBlockEntity> {

    /**
     * Spin rate in degrees per tick at pace 10.
     */
    private static final float DEGREES_AT_FULL = 40f;
    private static final float TWIST = 30f;
    /**
     * Gap from the shaft's centre to where the blade starts.
     */
    private static final float ROOT = 0.1f;
    /**
     * Extra blade length past half the reach.
     */
    private static final float OVER = 0.4f;
    private static final float SIZE = 1.4f;
    private static final float PITCH = 30f;

    private final ItemRenderer items;

    public RotorShaftRenderer(BlockEntityRendererProvider.Context context) {
        this.items = context.m_234447_();
    }

    @Override
    public void m_6922_(RotorShaftBlockEntity shaft, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light, int overlay) {
        BlockState state = shaft.m_58900_();
        int blades = RotorShaftBlock.blades(state);
        // Nothing is drawn without blades, without the rotor blade item registered, or without a
        // level.
        if (blades <= 0 || !BlackTechBlocks.ROTOR_BLADE.isPresent() || shaft.m_58904_() == null) return;
        // hasValue is checked first, because getValue would throw on a state without SPINNING.
        boolean turning = state.m_61138_(RotorShaftBlock.SPINNING)
                && state.m_61143_(RotorShaftBlock.SPINNING);

        // base angle from the shaft's height, plus spin from its pace and the game clock
        float angle = shaft.m_58899_().m_123342_() * 30f;
        if (turning) {
            // pace 10 gives 40 degrees per tick, pace 5 gives 20. The game time is taken modulo
            // 360 before the partial tick is added.
            float degreesPerTick = DEGREES_AT_FULL * shaft.pace() / 10f;
            angle += (shaft.m_58904_().m_46467_() % 360 + partialTick) * degreesPerTick;
        }

        // Blade length and centre offset, e.g. reach 6 gives length 3.4 and middle 1.8, so the
        // blade spans 0.1 to 3.5 from the shaft's centre.
        float length = shaft.reach() / 2f + OVER;
        float middle = ROOT + length / 2f;
        ItemStack blade = new ItemStack(BlackTechBlocks.ROTOR_BLADE.get());
        // at most two blades, opposite each other
        for (int i = 0; i < Math.min(blades, 2); i++) {
            // Order per blade: move to the block centre, rotate by the spin angle plus 180 degrees
            // for the second blade, move out to the blade's middle, tilt 60 degrees, then stretch
            // along the blade by length.
            pose.m_85836_();
            pose.m_252880_(0.5f, 0.5f, 0.5f);
            pose.m_252781_(Axis.f_252436_.m_252977_(angle + i * 180f));
            pose.m_252880_(middle, 0f, 0f);
            pose.m_252781_(Axis.f_252529_.m_252977_(60f));
            pose.m_85841_(length, SIZE, SIZE);
            items.m_269128_(blade, ItemDisplayContext.FIXED, light, overlay,
                    pose, buffers, shaft.m_58904_(), 0);
            pose.m_85849_();
        }
        if (!turning) return;
        // share is pace over 10, so 1 at pace 10; it drives swirl speed, swirl brightness and
        // steam rate.
        float share = shaft.pace() / 10f;
        swirl(shaft, pose, buffers, partialTick, share);
        steam(shaft, share);
    }

    private static final int SWIRL_STREAKS = 10;
    private static final float SWIRL_PAST = 0.3f;      // extra radius past half the reach
    private static final float SWIRL_ARC = 0.7f;       // streak arc, radians
    private static final float SWIRL_HALF = 0.05f;     // half the ribbon's height
    // streak turn speed at no pace, and the extra added at full pace
    private static final float SWIRL_SLOWEST = 0.08f, SWIRL_FASTEST = 0.5f;
    private static final float SWIRL_STEAM_REACH = 20f;

    // faint arc ribbons circling the shaft in horizontal planes; a longer reach turns them
    // whiter and slower
    private static void swirl(RotorShaftBlockEntity shaft, PoseStack pose, MultiBufferSource buffers,
                              float partialTick, float share) {
        Level level = shaft.m_58904_();
        if (level == null) return;
        // Game time is wrapped at 72000 ticks so the float keeps precision for the partial tick.
        float time = level.m_46467_() % 72000 + partialTick;
        float reach = shaft.reach() / 2f + SWIRL_PAST;
        // Reach over 20 clamped to 0..1: reach 10 gives 0.5, so red 175 and green 215 with blue
        // 255, whiter than the 110/185 of a short reach.
        float high = Mth.m_14036_(shaft.reach() / SWIRL_STEAM_REACH, 0f, 1f);
        int red = (int) (110 + 130 * high), green = (int) (185 + 60 * high);
        // Peak alpha, 55 at no pace up to 140 at full pace.
        int bright = (int) (55 + 85 * share);
        VertexConsumer out = buffers.m_6299_(RenderType.m_110502_());
        Matrix4f m = pose.m_85850_().m_252922_();

        for (int k = 0; k < SWIRL_STREAKS; k++) {
            // golden-angle spacing around the shaft, turning faster with pace
            float turn = k * 2.39996f + time * (SWIRL_SLOWEST + SWIRL_FASTEST * share)
                    * (1.25f - 0.35f * high);
            // each streak climbs through the block and wraps back to the bottom
            float y = (k * 0.618034f + time * 0.010f * (0.3f + share)) % 1f;
            // The sine term keeps each streak between 0.44 and 1.0 of the swirl radius.
            float r = reach * (0.72f + 0.28f * Mth.m_14031_(k * 1.7f));    // radial jitter per streak
            // Each streak spans SWIRL_ARC radians ending at its current turn, centred on the
            // block's middle.
            arc(out, m, 0.5f, y, 0.5f, r, turn - SWIRL_ARC, turn, SWIRL_HALF,
                    red, green, 255, bright);
        }
    }

    // ribbon arc in the horizontal plane at height cy, in four quads; alpha fades toward the
    // start of the arc
    private static void arc(VertexConsumer out, Matrix4f m, float cx, float cy, float cz,
                            float r, float a0, float a1, float half,
                            int red, int green, int blue, int alpha) {
        // Four segments per arc; angle t maps to x = cx + r cos t and z = cz - r sin t.
        for (int i = 0; i < 4; i++) {
            float t0 = a0 + (a1 - a0) * i / 4f, t1 = a0 + (a1 - a0) * (i + 1) / 4f;
            float x0 = cx + r * Mth.m_14089_(t0), z0 = cz - r * Mth.m_14031_(t0);
            float x1 = cx + r * Mth.m_14089_(t1), z1 = cz - r * Mth.m_14031_(t1);
            // Alpha rises from 0.5125 of the given alpha on the first segment to the full value on
            // the last, e.g. 140 gives 71 then 140.
            int a = (int) (alpha * (0.35f + 0.65f * (i + 1) / 4f));
            // both faces, so the ribbon shows from either side
            out.m_252986_(m, x0, cy - half, z0).m_6122_(red, green, blue, a).m_5752_();
            out.m_252986_(m, x1, cy - half, z1).m_6122_(red, green, blue, a).m_5752_();
            out.m_252986_(m, x1, cy + half, z1).m_6122_(red, green, blue, a).m_5752_();
            out.m_252986_(m, x0, cy + half, z0).m_6122_(red, green, blue, a).m_5752_();
            out.m_252986_(m, x0, cy + half, z0).m_6122_(red, green, blue, a).m_5752_();
            out.m_252986_(m, x1, cy + half, z1).m_6122_(red, green, blue, a).m_5752_();
            out.m_252986_(m, x1, cy - half, z1).m_6122_(red, green, blue, a).m_5752_();
            out.m_252986_(m, x0, cy - half, z0).m_6122_(red, green, blue, a).m_5752_();
        }
    }

    // vent cells on the turbine's roof are the only steam sources
    private static final int STEAM_A_TICK = 40, VENT_LOOK_TICKS = 20 * 5, ROOF_LOOK = 10;

    private static void steam(RotorShaftBlockEntity shaft, float share) {
        Level level = shaft.m_58904_();
        if (level == null) return;
        BlockPos pos = shaft.m_58899_();
        // only a shaft directly under a turbine part of kind 6 vents steam
        boolean turbine = level.m_8055_(pos.m_7494_()).m_60734_() instanceof TurbinePart part
                && part.turbineKind() == 6;
        if (!turbine) return;
        long now = level.m_46467_();
        // The shaft decides from the game time whether a puff is due this tick.
        if (!shaft.steamDue(now)) return;
        // Integer half-width of the vent search, e.g. reach 7 gives 5, an 11 by 11 square.
        int half = shaft.reach() / 2 + 2;
        // The roof scan is handed to the shaft's ventsSeen together with the current time and
        // VENT_LOOK_TICKS, rather than run directly every call.
        long[] vents = shaft.ventsSeen(now, VENT_LOOK_TICKS, tick -> vents(level, pos, half));
        if (vents.length == 0) return;
        RandomSource random = level.m_213780_();
        // fewer puffs per vent the more vents there are, more with pace
        float chance = Math.min(1f, 40f / vents.length) * (0.3f + 0.7f * share);
        for (long vent : vents) {
            if (random.m_188501_() >= chance) continue;
            BlockPos at = BlockPos.m_122022_(vent);
            // Each puff starts 1.05 above the vent, at a random point within 0.2..0.8 of the cell,
            // drifts up to ±0.015 sideways and rises 0.06 to 0.18 per tick with pace.
            level.m_7106_(ParticleTypes.f_123796_, at.m_123341_() + 0.2 + random.m_188500_() * 0.6,
                    at.m_123342_() + 1.05, at.m_123343_() + 0.2 + random.m_188500_() * 0.6,
                    (random.m_188500_() - 0.5) * 0.03, 0.06 + 0.12 * share,
                    (random.m_188500_() - 0.5) * 0.03);
        }
    }

    private static long[] vents(Level level, BlockPos top, int half) {
        // the roof: the first turbine part two to ROOF_LOOK blocks up that is neither kind 6 nor 7
        int roof = Integer.MIN_VALUE;
        for (int up = 2; up <= ROOF_LOOK; up++) {
            if (level.m_8055_(top.m_6630_(up)).m_60734_() instanceof TurbinePart part
                    && part.turbineKind() != 7 && part.turbineKind() != 6) {
                roof = top.m_123342_() + up;
                break;
            }
        }
        // No roof within range means no vents.
        if (roof == Integer.MIN_VALUE) return new long[0];
        List<Long> found = new ArrayList<>();
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        // Scans a square of side 2*half+1 on the roof's y level, keeping kind 4 cells as packed
        // longs; packing copies the coordinates, so reusing the mutable position is fine.
        for (int dx = -half; dx <= half; dx++)
            for (int dz = -half; dz <= half; dz++) {
                at.m_122178_(top.m_123341_() + dx, roof, top.m_123343_() + dz);
                if (level.m_8055_(at).m_60734_() instanceof TurbinePart part
                        && part.turbineKind() == 4) found.add(at.m_121878_());
            }
        long[] out = new long[found.size()];
        for (int i = 0; i < out.length; i++) out[i] = found.get(i);
        return out;
    }

    // keeps the blades drawn from far away
    @Override
    public int m_142163_() { return 128; }
}
