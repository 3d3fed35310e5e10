/*
 * Binds a screen to each of the mod's seventeen machine menus during client setup. The handler
 * first checks that every menu registry entry is present and binds nothing at all if even one is
 * missing; otherwise it queues all bindings in one enqueueWork task. The two condenser menus get
 * CondenserScreen and every other menu the shared MachineScreen, so a new menu needs both an entry
 * in the presence check and its own binding in the task.
 */
package com.teldavo.blacktech.client;

import com.teldavo.blacktech.content.BlackTechMenus;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Screen bindings for the machine menus.
 * <p>
 * Subscribed on the {@link Dist#CLIENT} side only, so the reference to
 * {@link net.minecraft.client.gui.screens.MenuScreens} is never resolved on a dedicated server.
 */
@Mod.EventBusSubscriber(modid = "teldavo_black_tech", bus = Mod.EventBusSubscriber.Bus.MOD,
        value = Dist.CLIENT)
public final class BlackTechClient {

    /**
     * Holds only the static event handler and is never instantiated.
     */
    private BlackTechClient() {}

    @SubscribeEvent
    public static void onClientSetup(final FMLClientSetupEvent event) {
        // Every get() in the queued task below relies on this check having passed for that same
        // entry.
        if (!BlackTechMenus.UNWINDER.isPresent() || !BlackTechMenus.CONDENSER.isPresent()
            || !BlackTechMenus.SUN_GATHERER.isPresent() || !BlackTechMenus.SPIRIT_GRINDER.isPresent()
            || !BlackTechMenus.SPIRIT_STONE_GENERATOR.isPresent() || !BlackTechMenus.QI_BATTERY.isPresent()
            || !BlackTechMenus.ENERGY_RELAY.isPresent() || !BlackTechMenus.ELECTRIC_SPIRIT_FURNACE.isPresent()
            || !BlackTechMenus.ENERGY_CUBE.isPresent() || !BlackTechMenus.QI_BOILER.isPresent()
            || !BlackTechMenus.HEAVENLY_CONDENSER.isPresent() || !BlackTechMenus.HEAVENLY_TELEPORTER.isPresent()
            || !BlackTechMenus.STAR_FORGE.isPresent() || !BlackTechMenus.CELESTIAL_FOCUS.isPresent()
            || !BlackTechMenus.QI_RELAY.isPresent() || !BlackTechMenus.SPIRIT_VEIN_ENGINE.isPresent()
            || !BlackTechMenus.VOID_GATHERER.isPresent()) {
            // Returning here skips every binding, not only the missing one, so the client then has
            // a screen for none of these menus.
            return;
        }
        // enqueueWork runs the bindings on the main thread after setup, not on the thread that
        // delivers this event.
        event.enqueueWork(() -> {
            // Each lambda builds a new screen from the menu, the player's inventory and the title
            // every time that menu opens.
            MenuScreens.m_96206_(BlackTechMenus.UNWINDER.get(),
                (menu, inventory, title) -> new MachineScreen(menu, inventory, title));
            // The condenser, like the heavenly condenser further down, uses CondenserScreen
            // instead of MachineScreen.
            MenuScreens.m_96206_(BlackTechMenus.CONDENSER.get(),
                (menu, inventory, title) -> new CondenserScreen(menu, inventory, title));
            MenuScreens.m_96206_(BlackTechMenus.SUN_GATHERER.get(),
                (menu, inventory, title) -> new MachineScreen(menu, inventory, title));
            MenuScreens.m_96206_(BlackTechMenus.SPIRIT_GRINDER.get(),
                (menu, inventory, title) -> new MachineScreen(menu, inventory, title));
            MenuScreens.m_96206_(BlackTechMenus.SPIRIT_STONE_GENERATOR.get(),
                (menu, inventory, title) -> new MachineScreen(menu, inventory, title));
            MenuScreens.m_96206_(BlackTechMenus.QI_BATTERY.get(),
                (menu, inventory, title) -> new MachineScreen(menu, inventory, title));
            MenuScreens.m_96206_(BlackTechMenus.ENERGY_RELAY.get(),
                (menu, inventory, title) -> new MachineScreen(menu, inventory, title));
            MenuScreens.m_96206_(BlackTechMenus.ELECTRIC_SPIRIT_FURNACE.get(),
                (menu, inventory, title) -> new MachineScreen(menu, inventory, title));
            MenuScreens.m_96206_(BlackTechMenus.ENERGY_CUBE.get(),
                (menu, inventory, title) -> new MachineScreen(menu, inventory, title));
            MenuScreens.m_96206_(BlackTechMenus.QI_BOILER.get(),
                (menu, inventory, title) -> new MachineScreen(menu, inventory, title));
            MenuScreens.m_96206_(BlackTechMenus.HEAVENLY_CONDENSER.get(),
                (menu, inventory, title) -> new CondenserScreen(menu, inventory, title));
            MenuScreens.m_96206_(BlackTechMenus.HEAVENLY_TELEPORTER.get(),
                (menu, inventory, title) -> new MachineScreen(menu, inventory, title));
            MenuScreens.m_96206_(BlackTechMenus.STAR_FORGE.get(),
                (menu, inventory, title) -> new MachineScreen(menu, inventory, title));
            MenuScreens.m_96206_(BlackTechMenus.CELESTIAL_FOCUS.get(),
                (menu, inventory, title) -> new MachineScreen(menu, inventory, title));
            MenuScreens.m_96206_(BlackTechMenus.QI_RELAY.get(),
                (menu, inventory, title) -> new MachineScreen(menu, inventory, title));
            MenuScreens.m_96206_(BlackTechMenus.SPIRIT_VEIN_ENGINE.get(),
                (menu, inventory, title) -> new MachineScreen(menu, inventory, title));
            MenuScreens.m_96206_(BlackTechMenus.VOID_GATHERER.get(),
                (menu, inventory, title) -> new MachineScreen(menu, inventory, title));
        });
    }
}
