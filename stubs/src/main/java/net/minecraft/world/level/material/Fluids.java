// Stand-in for Minecraft's `Fluids` (host): only the members this mod calls.
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/** The vanilla fluids, registered under their ids. */
public class Fluids {
    public static final Fluid f_76191_ = register("empty", new Empty()); // EMPTY
    public static final FlowingFluid f_76193_ = register("water", new Vanilla(true, Items.f_42447_)); // WATER
    public static final FlowingFluid f_76192_ = register("flowing_water", new Vanilla(false, Items.f_42447_)); // FLOWING_WATER
    public static final FlowingFluid f_76195_ = register("lava", new Vanilla(true, Items.f_42448_)); // LAVA
    public static final FlowingFluid f_76194_ = register("flowing_lava", new Vanilla(false, Items.f_42448_)); // FLOWING_LAVA

    static {
        ((Vanilla) f_76193_).pair(f_76193_, f_76192_);
        ((Vanilla) f_76192_).pair(f_76193_, f_76192_);
        ((Vanilla) f_76195_).pair(f_76195_, f_76194_);
        ((Vanilla) f_76194_).pair(f_76195_, f_76194_);
    }

    private static <T extends Fluid> T register(String name, T fluid) {
        return Registry.m_122965_(BuiltInRegistries.f_257020_, new ResourceLocation("minecraft", name), fluid);
    }

    /** The empty fluid. */
    private static final class Empty extends Fluid {
        @Override
        public boolean m_6759_() { return true; }
    }

    /** Water and lava, source or flowing form. */
    private static final class Vanilla extends FlowingFluid {
        private final boolean source;
        private final Item bucket;
        private Fluid sourceForm;
        private Fluid flowingForm;

        Vanilla(boolean source, Item bucket) {
            this.source = source;
            this.bucket = bucket;
        }

        void pair(Fluid sourceForm, Fluid flowingForm) {
            this.sourceForm = sourceForm;
            this.flowingForm = flowingForm;
        }

        @Override public Fluid m_5615_() { return flowingForm; }
        @Override public Fluid m_5613_() { return sourceForm; }
        @Override public boolean m_7444_(FluidState state) { return source; }
        @Override public boolean m_6212_(Fluid other) { return other == sourceForm || other == flowingForm; }
        @Override public Item m_6859_() { return bucket; }

        @Override
        protected net.minecraft.world.level.block.state.BlockState m_5804_(FluidState state) {
            // A flowing form gives air in this stub, unlike Minecraft, which gives the water or
            // lava block with a level taken from the fluid state.
            if (!source) return net.minecraft.world.level.block.Blocks.f_50016_.m_49966_();
            return (sourceForm == f_76193_ ? net.minecraft.world.level.block.Blocks.f_49990_ : net.minecraft.world.level.block.Blocks.f_49991_).m_49966_();
        }
    }
}
