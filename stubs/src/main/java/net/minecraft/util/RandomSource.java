// Stand-in for Minecraft's `RandomSource` (host): only the members this mod calls.
package net.minecraft.util;

import java.util.Random;

/** A source of random numbers (backed by java.util.Random). */
public interface RandomSource {
    static RandomSource m_216327_() { return new Simple(new Random()); } // create
    static RandomSource m_216335_(long seed) { return new Simple(new Random(seed)); } // create(seed)

    int m_188503_(int bound); // nextInt(bound)
    double m_188500_(); // nextDouble
    float m_188501_(); // nextFloat
    boolean m_188499_(); // nextBoolean
    void m_188584_(long seed); // setSeed


    /** A plain implementation over java.util.Random. */
    final class Simple implements RandomSource {
        private final Random random;

        public Simple(Random random) { this.random = random; }

        @Override public int m_188503_(int bound) { return random.nextInt(bound); }
        @Override public double m_188500_() { return random.nextDouble(); }
        @Override public float m_188501_() { return random.nextFloat(); }
        @Override public boolean m_188499_() { return random.nextBoolean(); }
        @Override public void m_188584_(long seed) { random.setSeed(seed); }
    }
}
