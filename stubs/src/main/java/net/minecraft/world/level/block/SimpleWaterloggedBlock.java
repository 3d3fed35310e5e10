// Stand-in for Minecraft's `SimpleWaterloggedBlock` (host): only the members this mod calls.
package net.minecraft.world.level.block;

/** A block that can hold water in its space (marker here). */
public interface SimpleWaterloggedBlock extends BucketPickup {
    @Override
    default net.minecraft.world.item.ItemStack m_142598_(net.minecraft.world.level.LevelAccessor level,
            net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        return net.minecraft.world.item.ItemStack.f_41583_;
    }
}
