// Stand-in for Minecraft's `ParticleOptions` (host): only the members this mod calls.
package net.minecraft.core.particles;

/** A particle with its settings (nothing is drawn here). */
public interface ParticleOptions {
    ParticleType<?> m_6012_(); // getType
}
