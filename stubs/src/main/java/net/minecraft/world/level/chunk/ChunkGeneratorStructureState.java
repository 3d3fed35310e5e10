// Stand-in for Minecraft's `ChunkGeneratorStructureState` (host): only the members this mod calls.
package net.minecraft.world.level.chunk;

/** What structure placement knows about the world being generated. */
public class ChunkGeneratorStructureState {
    private final long seed;

    public ChunkGeneratorStructureState(long seed) { this.seed = seed; }

    public long m_254887_() { return seed; } // getLevelSeed
}
