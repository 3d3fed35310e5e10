/*
 * Shell blocks of the cultivation chamber, each carrying a grade clamped by ChamberRules.grade.
 * Casing is a plain block and Glass is an AbstractGlassBlock. Both pass their properties through
 * ImmortalBlocks.guarded with the raw grade. When replaced by a different block, both call
 * Works.nudge before the base handling runs. ChamberImage reads grade() to find the weakest shell
 * around a core.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractGlassBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
A chamber shell block carrying its grade.
*/
public interface ChamberShell {

    /**
     * Always within 0..GRADES-1, because the constructors clamp it.
     */
    int grade();

    /** Whether the block is glass. */
    boolean glass();

    /** The chamber's plain wall, one grade of it. */
    class Casing extends Block implements ChamberShell {

        private final int grade;

        public Casing(BlockBehaviour.Properties properties, int grade) {
            super(ImmortalBlocks.guarded(properties, grade));
            // The clamp stores grade 9 as 4, while guarded above received the unclamped value.
            this.grade = ChamberRules.grade(grade);
        }

        @Override
        public int grade() {
            return grade;
        }

        @Override
        public boolean glass() {
            return false;
        }

        @Override
        public void m_6810_(
                BlockState state, Level level, BlockPos pos, BlockState next, boolean moving
        ) {
            // Replaced by another block: nudge the works around it.
            if (!state.m_60713_(next.m_60734_())) {
                Works.nudge(level, pos);
            }
            super.m_6810_(state, level, pos, next, moving);
        }
    }

    /** The chamber's see-through place, one grade of it. */
    class Glass extends AbstractGlassBlock implements ChamberShell {

        private final int grade;

        public Glass(BlockBehaviour.Properties properties, int grade) {
            super(ImmortalBlocks.guarded(properties, grade));
            this.grade = ChamberRules.grade(grade);
        }

        @Override
        public int grade() {
            return grade;
        }

        @Override
        public boolean glass() {
            return true;
        }

        @Override
        public void m_6810_(
                BlockState state, Level level, BlockPos pos, BlockState next, boolean moving
        ) {
            // Replaced by another block: nudge the works around it.
            if (!state.m_60713_(next.m_60734_())) {
                Works.nudge(level, pos);
            }
            super.m_6810_(state, level, pos, next, moving);
        }
    }
}
