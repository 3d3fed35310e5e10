// Stand-in for Minecraft's `ChunkSource` (host): only the members this mod calls.
package net.minecraft.world.level.chunk;

/** Hands out the chunks of a level. */
public abstract class ChunkSource {
    /** getChunk: the chunk (made on demand when load is set). */
    public abstract ChunkAccess m_7587_(int chunkX, int chunkZ, ChunkStatus status, boolean load);

    /** getChunkNow: the chunk if loaded, else null. */
    public abstract LevelChunk m_7131_(int chunkX, int chunkZ);
}
