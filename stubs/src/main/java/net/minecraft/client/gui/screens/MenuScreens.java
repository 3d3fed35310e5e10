// Stand-in for Minecraft's `MenuScreens` (host): only the members this mod calls.
package net.minecraft.client.gui.screens;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

/** The screen factory registered for each menu type; the host opens a menu's screen through it. */
public final class MenuScreens {
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new LinkedHashMap<>();

    static {
        // The host's own screens for its generic chest menus.
        m_96206_(MenuType.f_39959_, net.minecraft.client.gui.screens.inventory.ContainerScreen::new);
        m_96206_(MenuType.f_39962_, net.minecraft.client.gui.screens.inventory.ContainerScreen::new);
    }

    private MenuScreens() {
    }

    /** Registers the screen factory for a menu type (a second registration for a type is refused). */
    public static <M extends AbstractContainerMenu, U extends Screen> void m_96206_(MenuType<? extends M> type,
            ScreenConstructor<M, U> factory) { // register
        if (SCREENS.containsKey(type)) {
            throw new IllegalStateException("Duplicate attempt to register a screen for menu type " + type);
        }
        SCREENS.put(type, factory);
    }

    /** The factory registered for the type, if any. */
    @SuppressWarnings("unchecked")
    public static <T extends AbstractContainerMenu> Optional<ScreenConstructor<T, ?>> getScreenFactory(MenuType<T> type) {
        return Optional.ofNullable((ScreenConstructor<T, ?>) SCREENS.get(type));
    }

    /** Every menu type with a registered screen, in registration order. */
    public static Map<MenuType<?>, ScreenConstructor<?, ?>> registered() {
        return java.util.Collections.unmodifiableMap(SCREENS);
    }

    /**
     * Host side: builds the screen for a client menu of the given type and opens it on the
     * client. Returns the screen, or null when no factory is registered for the type.
     */
    @SuppressWarnings("unchecked")
    public static <T extends AbstractContainerMenu> Screen open(MenuType<?> type, T menu, Component title) {
        ScreenConstructor<T, ?> factory = (ScreenConstructor<T, ?>) SCREENS.get(type);
        if (factory == null) return null;
        Minecraft minecraft = Minecraft.m_91087_();
        Inventory inventory = minecraft.f_91074_ == null ? null : minecraft.f_91074_.m_150109_();
        Screen screen = factory.m_96214_(menu, inventory, title);
        if (minecraft.f_91074_ != null) minecraft.f_91074_.f_36096_ = menu;
        minecraft.m_91152_(screen);
        return screen;
    }

    /** Builds a screen from a menu, the player's inventory and a title. */
    @FunctionalInterface
    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen> {
        U m_96214_(T menu, Inventory inventory, Component title); // create
    }
}
