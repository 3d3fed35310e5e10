/*
 * Adds a client display effect to the lava heat engine: while the state reports it working, about
 * one random display tick in four spawns a particle just under the block.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The lava heat engine. A {@link FacingMachineBlock} that, while it is working,
 * now and then drips particles from under the block.
 */
public class LavaHeatEngineBlock extends FacingMachineBlock {
    public LavaHeatEngineBlock(BlockBehaviour.Properties props, int grade) {
        super(props, LavaHeatEngineBlockEntity::new, grade);
    }

    @Override
    public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {
        if (!working(state)) return;
        // Roughly one tick in four, a particle just below the block.
        if (random.m_188503_(4) != 0) return;
        // x and z fall in the middle 0.6 of the block, between 0.2 and 0.8, so particles never
        // appear at its edges; y sits 0.05 below the bottom face.
        double x = pos.m_123341_() + 0.2D + random.m_188500_() * 0.6D;
        double z = pos.m_123343_() + 0.2D + random.m_188500_() * 0.6D;
        level.m_7106_(ParticleTypes.f_123800_, x, pos.m_123342_() - 0.05D, z, 0.0D, 0.0D, 0.0D);
    }
}
