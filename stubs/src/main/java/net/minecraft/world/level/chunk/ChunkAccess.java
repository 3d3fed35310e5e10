// Stand-in for Minecraft's `ChunkAccess` (host): only the members this mod calls.
package net.minecraft.world.level.chunk;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;

/** A 16-wide column of a level. */
public abstract class ChunkAccess {
    protected final ChunkPos f_187604_; // chunkPos

    protected ChunkAccess(ChunkPos pos) { this.f_187604_ = pos; }

    public ChunkPos m_7697_() { return f_187604_; } // getPos

    public abstract Map<BlockPos, BlockEntity> m_62954_(); // getBlockEntities
}
