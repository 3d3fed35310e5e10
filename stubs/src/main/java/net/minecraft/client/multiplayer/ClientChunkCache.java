// Stand-in for Minecraft's `ClientChunkCache` (host): only the members this mod calls.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;

/** The client's chunks: views of its level's chunks (every chunk of the level is there). */
public class ClientChunkCache extends ChunkSource {
    private final ClientLevel level;

    public ClientChunkCache(ClientLevel level) {
        this.level = level;
    }

    @Override
    public LevelChunk m_7587_(int chunkX, int chunkZ, ChunkStatus status, boolean load) { // getChunk
        return level.m_6325_(chunkX, chunkZ);
    }

    @Override
    public LevelChunk m_7131_(int chunkX, int chunkZ) { // getChunkNow
        return level.m_6325_(chunkX, chunkZ);
    }
}
