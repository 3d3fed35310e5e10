// Stand-in for Minecraft's `MenuType` (host): only the members this mod calls.
package net.minecraft.world.inventory;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

/** A kind of menu: builds the client-side menu from a window id, the inventory and (Forge) extra data. */
public class MenuType<T extends AbstractContainerMenu> {
    public static final MenuType<ChestMenu> f_39959_ = register("generic_9x3", ChestMenu::m_39255_); // GENERIC_9x3
    public static final MenuType<ChestMenu> f_39962_ = register("generic_9x6", ChestMenu::m_39266_); // GENERIC_9x6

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

    /** A vanilla menu type, registered in the menu registry under its vanilla id. */
    private static <T extends AbstractContainerMenu> MenuType<T> register(String name, MenuSupplier<T> constructor) {
        return Registry.m_122965_(BuiltInRegistries.f_256818_, new ResourceLocation("minecraft", name), new MenuType<>(constructor));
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
