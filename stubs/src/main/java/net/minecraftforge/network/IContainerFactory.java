// Stand-in for Forge's `IContainerFactory` (host): builds a client menu from the window id, inventory and the extra data the server sent.
package net.minecraftforge.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

@FunctionalInterface
public interface IContainerFactory<T extends AbstractContainerMenu> extends MenuType.MenuSupplier<T> {
    T create(int windowId, Inventory inv, FriendlyByteBuf data);

    @Override
    default T m_39994_(int id, Inventory inventory) { // create (no extra data)
        return create(id, inventory, null);
    }

    @Override
    default T createWithData(int id, Inventory inventory, FriendlyByteBuf extraData) {
        return create(id, inventory, extraData);
    }
}
