/*
 * A facing machine block for the coal generator with a choked flag alongside facing and lit. It
 * spawns client display particles that differ for the choked and working states. It also lets
 * fluid containers exchange fluid with the block before normal use handling. The default state and
 * the state definition must both list CHOKED, or setting it on a state would fail.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.fluids.FluidUtil;

public class CoalGeneratorBlock extends FacingMachineBlock {

    public static final BooleanProperty CHOKED = BooleanProperty.m_61465_("choked");

    public CoalGeneratorBlock(BlockBehaviour.Properties properties, int grade) {
        super(properties, CoalGeneratorBlockEntity::new, grade);
        // The default state faces north, is unlit and is not choked.
        m_49959_(f_49792_.m_61090_()
                .m_61124_(FACING, Direction.NORTH)
                .m_61124_(LIT, false)
                .m_61124_(CHOKED, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING, LIT, CHOKED);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Fluid containers interact with the block's fluid handler first; anything else falls through.
        ItemStack stack = player.m_21120_(hand);
        if (!stack.m_41619_() && FluidUtil.getFluidHandler(stack).isPresent()
                && FluidUtil.interactWithFluidHandler(player, hand, level, pos, null)) {
            // This reports success on the client side and consumption on the server, so the hand
            // use is not passed on to the parent handling.
            return InteractionResult.m_19078_(level.m_5776_());
        }
        return super.m_6227_(state, level, pos, player, hand, hit);
    }

    public static boolean choked(BlockState state) {
        // Checking that the property exists first makes states without CHOKED return false instead
        // of failing the lookup.
        return state.m_61138_(CHOKED) && state.m_61143_(CHOKED);
    }

    @Override
    public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // Particles start at the block's horizontal centre, and 1.05 places them just above the
        // top face.
        double x = pos.m_123341_() + 0.5;
        double y = pos.m_123342_() + 1.05;
        double z = pos.m_123343_() + 0.5;

        // The term (random - 0.5) * 0.4 spreads each particle up to 0.2 blocks either side of
        // centre; the second starts 0.3 higher and rises slower (0.05 against 0.07).
        if (choked(state)) {
            // Choked: two particles rising from the top of the block.
            level.m_7106_(ParticleTypes.f_123755_,
                    x + (random.m_188500_() - 0.5) * 0.4, y,
                    z + (random.m_188500_() - 0.5) * 0.4, 0.0, 0.07, 0.0);
            level.m_7106_(ParticleTypes.f_123755_,
                    x + (random.m_188500_() - 0.5) * 0.4, y + 0.3,
                    z + (random.m_188500_() - 0.5) * 0.4, 0.0, 0.05, 0.0);
            return;
        }
        if (!working(state)) {
            return;
        }
        // Working: a rising particle above the block, with an occasional extra one.
        level.m_7106_(ParticleTypes.f_123762_,
                x + (random.m_188500_() - 0.5) * 0.3, y,
                z + (random.m_188500_() - 0.5) * 0.3, 0.0, 0.04, 0.0);
        // nextInt(3) == 0 gives a one-in-three chance per display tick for the extra particle,
        // which has no velocity and is spread up to 0.25 blocks.
        if (random.m_188503_(3) == 0) {
            level.m_7106_(ParticleTypes.f_123783_,
                    x + (random.m_188500_() - 0.5) * 0.5, y + 0.2,
                    z + (random.m_188500_() - 0.5) * 0.5, 0.0, 0.0, 0.0);
        }
    }
}
