/*
 * The plain casing of a works formation: Works.holds reads it as the '#' glyph. Placing it or
 * replacing it with another block nudges the controllers around it (Works.nudge), so a formation
 * is read again at once rather than at the controller's next rescan.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** The works casing: the wall of every works formation. */
public class WorksCasingBlock extends Block {

    public WorksCasingBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean moving) {
        super.m_6807_(state, level, pos, oldState, moving);
        // A new casing where another block stood: the works around may now be whole.
        if (!oldState.m_60713_(state.m_60734_())) {
            Works.nudge(level, pos);
        }
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState next, boolean moving) {
        // Replaced by another block: the works around it are short of a casing.
        if (!state.m_60713_(next.m_60734_())) {
            Works.nudge(level, pos);
        }
        super.m_6810_(state, level, pos, next, moving);
    }
}
