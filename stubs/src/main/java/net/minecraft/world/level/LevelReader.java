// Stand-in for Minecraft's `LevelReader` (host): only the members this mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.dimension.DimensionType;

/** A readable world. */
public interface LevelReader extends BlockAndTintGetter, SignalGetter {
    boolean m_5776_(); // isClientSide

    default boolean m_46805_(BlockPos pos) { return !m_151570_(pos); } // hasChunkAt: every chunk in build height counts as loaded

    default boolean m_7232_(int chunkX, int chunkZ) { return true; } // hasChunk

    DimensionType m_6042_(); // dimensionType

    RegistryAccess m_9598_(); // registryAccess
}
