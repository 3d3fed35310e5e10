// Stand-in for Forge's `ForgeCapabilities` (host): the handles of Forge's own capabilities.
package net.minecraftforge.common.capabilities;

import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.fluids.capability.IFluidHandlerItem;
import net.minecraftforge.items.IItemHandler;

public final class ForgeCapabilities {
    public static final Capability<IEnergyStorage> ENERGY = CapabilityManager.get(new CapabilityToken<>() {});
    public static final Capability<IFluidHandler> FLUID_HANDLER = CapabilityManager.get(new CapabilityToken<>() {});
    public static final Capability<IFluidHandlerItem> FLUID_HANDLER_ITEM = CapabilityManager.get(new CapabilityToken<>() {});
    public static final Capability<IItemHandler> ITEM_HANDLER = CapabilityManager.get(new CapabilityToken<>() {});

    static {
        // This stub registers the types when the class loads, while Forge registers them through
        // RegisterCapabilitiesEvent.
        CapabilityManager.INSTANCE.register(IEnergyStorage.class);
        CapabilityManager.INSTANCE.register(IFluidHandler.class);
        CapabilityManager.INSTANCE.register(IFluidHandlerItem.class);
        CapabilityManager.INSTANCE.register(IItemHandler.class);
    }

    private ForgeCapabilities() {
    }
}
