// Stand-in for Minecraft's `WorldgenRandom` (host): only the members this mod calls.
package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

/** A world generation random: seeds itself from the world seed and a place. */
public class WorldgenRandom implements RandomSource {
    private final RandomSource source;

    public WorldgenRandom(RandomSource source) { this.source = source; }

    /** setLargeFeatureWithSalt: seeds from world seed, a cell and a salt. */
    public void m_190058_(long seed, int x, int z, int salt) {
        m_188584_((long) x * 341873128712L + (long) z * 132897987541L + seed + (long) salt);
    }

    @Override public int m_188503_(int bound) { return source.m_188503_(bound); }
    @Override public double m_188500_() { return source.m_188500_(); }
    @Override public float m_188501_() { return source.m_188501_(); }
    @Override public boolean m_188499_() { return source.m_188499_(); }
    @Override public void m_188584_(long seed) { source.m_188584_(seed); }
}
