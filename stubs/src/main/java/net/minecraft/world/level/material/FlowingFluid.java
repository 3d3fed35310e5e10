// Stand-in for Minecraft's `FlowingFluid` (host): only the members this mod calls.
package net.minecraft.world.level.material;

/** A fluid with a source and a flowing form (no flow simulation here: fluids stay where placed). */
public abstract class FlowingFluid extends Fluid {
    public abstract Fluid m_5615_(); // getFlowing
    public abstract Fluid m_5613_(); // getSource

    public FluidState m_76068_(boolean falling) { return m_5613_().m_76145_(); } // getSource(falling)
}
