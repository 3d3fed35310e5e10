// Stand-in for Minecraft's `ParticleTypes` (host): only the members this mod calls.
package net.minecraft.core.particles;

public class ParticleTypes {
}
