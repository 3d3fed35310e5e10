/*
 * Spirit reactor block, built with a factory for its block entity and a grade. Right-clicking with
 * a fluid container exchanges fluid with the reactor, otherwise the base block handles the click;
 * while lit it sometimes shows a falling particle below it.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.fluids.FluidUtil;

/** The Spirit Reactor block. */
public class SpiritReactorBlock extends FacingMachineBlock {

    public SpiritReactorBlock(BlockBehaviour.Properties properties, int grade) {
        super(properties, SpiritReactorBlockEntity::new, grade);
    }

    /** A held fluid container exchanges fluid with the reactor. */
    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        ItemStack held = player.m_21120_(hand);
        // Only a held item with a fluid handler, and an exchange that succeeds, ends the click
        // here; the null passed is the side.
        if (!held.m_41619_() && FluidUtil.getFluidHandler(held).isPresent()
                && FluidUtil.interactWithFluidHandler(player, hand, level, pos, null)) {
            return InteractionResult.m_19078_(level.m_5776_());
        }
        return super.m_6227_(state, level, pos, player, hand, hit);
    }

    @Override
    public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // Nothing shows when the light is 0 or below, and otherwise only on one call in four.
        if (light(state) <= 0 || random.m_188503_(4) != 0) {
            return;
        }
        // A random draw of 0.5 gives an offset of 0.2 + 0.3 = 0.5, the block's centre; offsets
        // stay between 0.2 and 0.8.
        double x = pos.m_123341_() + 0.2 + random.m_188500_() * 0.6;
        double z = pos.m_123343_() + 0.2 + random.m_188500_() * 0.6;
        // The particle starts just under the block and drifts down at 0.02.
        level.m_7106_(ParticleTypes.f_175821_, x, pos.m_123342_() - 0.05, z, 0.0, -0.02, 0.0);
    }
}
