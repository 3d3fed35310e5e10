// Stand-in for Minecraft's `LegacyRandomSource` (host): only the members this mod calls.
package net.minecraft.world.level.levelgen;

import java.util.Random;

import net.minecraft.util.RandomSource;

/** A seeded random (java.util.Random inside). */
public class LegacyRandomSource implements RandomSource {
    private final Random random;

    public LegacyRandomSource(long seed) { this.random = new Random(seed); }

    @Override public int m_188503_(int bound) { return random.nextInt(bound); }
    @Override public double m_188500_() { return random.nextDouble(); }
    @Override public float m_188501_() { return random.nextFloat(); }
    @Override public boolean m_188499_() { return random.nextBoolean(); }
    @Override public void m_188584_(long seed) { random.setSeed(seed); }
}
