// Stand-in for Minecraft's `ParticleTypes` (host): only the members this mod calls.
package net.minecraft.core.particles;

/** The vanilla particles the mod spawns (none is drawn here). */
public class ParticleTypes {
    public static final SimpleParticleType f_123744_ = new SimpleParticleType(false); // a vanilla particle
    public static final SimpleParticleType f_123747_ = new SimpleParticleType(false); // a vanilla particle
    public static final SimpleParticleType f_123748_ = new SimpleParticleType(false); // a vanilla particle
    public static final SimpleParticleType f_123755_ = new SimpleParticleType(false); // a vanilla particle
    public static final SimpleParticleType f_123762_ = new SimpleParticleType(false); // a vanilla particle
    public static final SimpleParticleType f_123783_ = new SimpleParticleType(false); // a vanilla particle
    public static final SimpleParticleType f_123796_ = new SimpleParticleType(false); // a vanilla particle
    public static final SimpleParticleType f_123800_ = new SimpleParticleType(false); // a vanilla particle
    public static final SimpleParticleType f_123809_ = new SimpleParticleType(false); // a vanilla particle
    public static final SimpleParticleType f_123810_ = new SimpleParticleType(false); // a vanilla particle
    public static final SimpleParticleType f_123812_ = new SimpleParticleType(false); // a vanilla particle
    public static final SimpleParticleType f_123813_ = new SimpleParticleType(false); // a vanilla particle
    public static final SimpleParticleType f_175821_ = new SimpleParticleType(false); // a vanilla particle
    public static final SimpleParticleType f_175830_ = new SimpleParticleType(false); // a vanilla particle
    public static final ParticleType<BlockParticleOption> f_123794_ = new ParticleType<>(false); // BLOCK
    public static final ParticleType<DustParticleOptions> f_123811_ = new ParticleType<>(false); // DUST
}
