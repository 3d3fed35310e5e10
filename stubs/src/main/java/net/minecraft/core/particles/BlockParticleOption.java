// Stand-in for Minecraft's `BlockParticleOption` (host): only the members this mod calls.
package net.minecraft.core.particles;

public class BlockParticleOption {
}
