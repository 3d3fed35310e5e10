// Stand-in for Minecraft's `FluidState` (host): only the members this mod calls.
package net.minecraft.world.level.material;

import java.util.Map;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.StateHolder;
import net.minecraft.world.level.block.state.properties.Property;

/** One state of a fluid. */
public class FluidState extends StateHolder<Fluid, FluidState> {
    public FluidState(Fluid fluid, Map<Property<?>, Comparable<?>> values) { super(fluid, values); }

    public Fluid m_76152_() { return f_61112_; } // getType
    public boolean m_76170_() { return f_61112_.m_7444_(this); } // isSource
    public boolean m_76178_() { return f_61112_.m_6759_(); } // isEmpty
    public boolean m_205070_(TagKey<Fluid> tag) { return f_61112_.m_205067_(tag); } // is(tag)
    public net.minecraft.world.level.block.state.BlockState m_76188_() { return f_61112_.m_5804_(this); } // createLegacyBlock
}
