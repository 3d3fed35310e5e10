// Stand-in for Minecraft's `ServerChunkCache` (host): only the members this mod calls.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;

/** The server level's chunks: every chunk is loaded (the level is kept in memory). */
public class ServerChunkCache extends ChunkSource {
    private final ServerLevel level;

    public ServerChunkCache(ServerLevel level) { this.level = level; }

    @Override
    public ChunkAccess m_7587_(int chunkX, int chunkZ, ChunkStatus status, boolean load) { return m_7131_(chunkX, chunkZ); }

    @Override
    public LevelChunk m_7131_(int chunkX, int chunkZ) { return new LevelChunk(level, new ChunkPos(chunkX, chunkZ)); }
}
