/*
 * Block for the thunder rod machine. It has one fixed three-part shape for every state, makes its
 * block entity with ThunderRodBlockEntity::new at the given grade, and throws occasional sparks
 * from its top while its state counts as working.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class ThunderRodBlock extends MachineBlock {
    /** Base, mast and conductor cap. */
    public static final VoxelShape SHAPE = Shapes.m_83124_(
            Block.m_49796_(2, 0, 2, 14, 4, 14),
            Block.m_49796_(6, 4, 6, 10, 12, 10),
            Block.m_49796_(5, 12, 5, 11, 16, 11));

    public ThunderRodBlock(BlockBehaviour.Properties properties, int grade) {
        super(properties, ThunderRodBlockEntity::new, grade);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // Sparks appear only while working, and then only on draws where the bound-3 random value
        // is zero. Each spark is offset by (draw − 0.5) × 0.4 on both horizontal axes.
        if (!working(state) || random.m_188503_(3) != 0) return;
        // Occasional sparks on top while the machine is working.
        level.m_7106_(ParticleTypes.f_175830_,
                pos.m_123341_() + 0.5 + (random.m_188500_() - 0.5) * 0.4,
                pos.m_123342_() + 1.0,
                pos.m_123343_() + 0.5 + (random.m_188500_() - 0.5) * 0.4,
                0.0, 0.05, 0.0);
    }
}
