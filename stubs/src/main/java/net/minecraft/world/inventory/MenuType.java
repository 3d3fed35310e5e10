// Stand-in for Minecraft's `MenuType` (host): only the members this mod calls.
package net.minecraft.world.inventory;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;

/** A kind of menu: builds the client-side menu from a window id, the inventory and (Forge) extra data. */
public class MenuType<T extends AbstractContainerMenu> {
    private final MenuSupplier<T> constructor;

    public MenuType(MenuSupplier<T> constructor) {
        this.constructor = constructor;
    }

    public T m_39985_(int id, Inventory inventory) { // create
        return constructor.m_39994_(id, inventory);
    }

    /** Forge: builds the menu with the extra data the server wrote when opening it. */
    public T create(int id, Inventory inventory, FriendlyByteBuf extraData) {
        return constructor.createWithData(id, inventory, extraData);
    }

    @FunctionalInterface
    public interface MenuSupplier<T extends AbstractContainerMenu> {
        T m_39994_(int id, Inventory inventory); // create

        /** Builds the menu with the opening's extra data; factories that read it override this. */
        default T createWithData(int id, Inventory inventory, FriendlyByteBuf extraData) {
            return m_39994_(id, inventory);
        }
    }
}
