// Stand-in for Minecraft's `Fluid` (host): only the members this mod calls.
package net.minecraft.world.level.material;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraftforge.fluids.FluidType;

/** A fluid type (empty, water, lava, or a mod's). Its states come from createFluidStateDefinition. */
public abstract class Fluid {
    protected final StateDefinition<Fluid, FluidState> f_76107_; // stateDefinition
    private FluidState defaultState;
    private FluidType fluidType;

    protected Fluid() {
        StateDefinition.Builder<Fluid, FluidState> builder = new StateDefinition.Builder<>(this);
        m_7180_(builder);
        this.f_76107_ = builder.m_61101_(FluidState::new);
        m_76142_(f_76107_.m_61090_());
    }

    protected void m_7180_(StateDefinition.Builder<Fluid, FluidState> builder) {} // createFluidStateDefinition

    protected final void m_76142_(FluidState state) { this.defaultState = state; } // registerDefaultState

    public final FluidState m_76145_() { return defaultState; } // defaultFluidState


    public boolean m_6212_(Fluid other) { return other == this; } // isSame

    public boolean m_205067_(TagKey<Fluid> tag) { return BuiltInRegistries.f_257020_.tagged(tag).contains(this); } // is(tag)

    public boolean m_7444_(FluidState state) { return false; } // isSource

    public boolean m_6759_() { return false; } // isEmpty (only the empty fluid says yes)

    public int m_6718_(LevelReader level) { return 5; } // getTickDelay

    /** createLegacyBlock: the block standing for this fluid state (air unless a fluid says otherwise). */
    protected net.minecraft.world.level.block.state.BlockState m_5804_(FluidState state) {
        return net.minecraft.world.level.block.Blocks.f_50016_.m_49966_();
    }

    public Item m_6859_() { return Items.f_41852_; } // getBucket

    /** Forge: the fluid's type (set by the host for vanilla fluids; Forge fluids override). */
    public FluidType getFluidType() { return fluidType; }

    /** Host side: gives a vanilla fluid its Forge type. */
    public void setFluidType(FluidType type) { this.fluidType = type; }

    @Override
    public String toString() {
        var id = BuiltInRegistries.f_257020_.m_7981_(this);
        return "Fluid{" + (id == null ? getClass().getSimpleName() : id) + "}";
    }
}
