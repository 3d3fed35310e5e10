// Stand-in for Minecraft's `SimpleParticleType` (host): only the members this mod calls.
package net.minecraft.core.particles;

/** A particle kind with no settings: the kind is its own options. */
public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
    public SimpleParticleType(boolean overrideLimiter) { super(overrideLimiter); }

    @Override
    public SimpleParticleType m_6012_() { return this; } // getType
}
