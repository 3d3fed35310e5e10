// Stand-in for Minecraft's `LiquidBlock` (host): only the members this mod calls.
package net.minecraft.world.level.block;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.FluidState;

/** The placed block of a fluid. A bucket takes its source away. */
public class LiquidBlock extends Block implements BucketPickup {
    private final Supplier<? extends FlowingFluid> fluid;

    /** Forge's constructor: the fluid is looked up when first needed. */
    public LiquidBlock(Supplier<? extends FlowingFluid> fluid, BlockBehaviour.Properties properties) {
        super(properties);
        this.fluid = fluid;
    }

    public FlowingFluid getFluid() { return fluid.get(); } // Forge

    @Override
    public FluidState m_5888_(BlockState state) { return fluid.get().m_76145_(); } // getFluidState

    @Override
    public RenderShape m_7514_(BlockState state) { return RenderShape.INVISIBLE; } // getRenderShape

    /** pickupBlock: takes the source away and hands its filled bucket. */
    @Override
    public ItemStack m_142598_(LevelAccessor level, BlockPos pos, BlockState state) {
        FluidState here = m_5888_(state);
        if (!here.m_76170_()) return ItemStack.f_41583_;
        level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 11);
        return new ItemStack(here.m_76152_().m_6859_());
    }
}
