/*
 * A name and a heard flag, alongside a block position and block state.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public interface Heard {
    String name();

    boolean heard();

    boolean m_58901_();

    BlockPos m_58899_();

    BlockState m_58900_();
}
