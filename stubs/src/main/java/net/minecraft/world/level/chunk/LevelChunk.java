// Stand-in for Minecraft's `LevelChunk` (host): only the members this mod calls.
package net.minecraft.world.level.chunk;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** A view of one chunk of a level (the level keeps the blocks). */
public class LevelChunk extends ChunkAccess {
    private final Level level;

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos);
        this.level = level;
    }


    public BlockState m_8055_(BlockPos pos) { return level.m_8055_(pos); } // getBlockState

    /** getBlockEntities: the live block entities in this chunk, by position (a snapshot). */
    @Override
    public Map<BlockPos, BlockEntity> m_62954_() { return level.blockEntitiesIn(f_187604_); }
}
