// Stand-in for Minecraft's `BlockGetter` (host): only the members this mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/** Something that answers block states and block entities by position (build height -64..319). */
public interface BlockGetter {
    BlockEntity m_7702_(BlockPos pos); // getBlockEntity: null when none

    BlockState m_8055_(BlockPos pos); // getBlockState

    default FluidState m_6425_(BlockPos pos) { return m_8055_(pos).m_60819_(); } // getFluidState

    default int m_141937_() { return -64; } // getMinBuildHeight
    default int m_141928_() { return 384; } // getHeight
    default int m_151558_() { return m_141937_() + m_141928_(); } // getMaxBuildHeight (exclusive)

    default boolean m_151570_(BlockPos pos) { return pos.m_123342_() < m_141937_() || pos.m_123342_() >= m_151558_(); } // isOutsideBuildHeight

    default int m_7146_(BlockPos pos) { return m_8055_(pos).m_60791_(); } // getLightEmission
}
