// Stand-in for Forge's `IFluidHandlerItem` (host): a fluid handler inside an item stack (bucket, canister).
package net.minecraftforge.fluids.capability;

import net.minecraft.world.item.ItemStack;

public interface IFluidHandlerItem extends IFluidHandler {
    /** The container stack as it is after the fills and drains so far. */
    ItemStack getContainer();
}
