/*
 * Binds each of the eight generator-family menu types to the shared MachineScreen during client
 * setup. The handler first checks that every one of those registry entries is present, and returns
 * without binding any of them if even one is missing, so the set is bound together or not at all.
 * The binding is queued with enqueueWork so it runs on the main thread after the parallel setup
 * phase, not on the thread that delivered the event.
 */
package com.teldavo.blacktech.client;

import com.teldavo.blacktech.content.BlackTechGenerators;
import com.teldavo.blacktech.content.MachineMenu;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Listens on the mod event bus and only on the physical client, so the screen classes are never
 * touched on a dedicated server.
 */
@Mod.EventBusSubscriber(modid = "teldavo_black_tech", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class GeneratorClient {
    private GeneratorClient() {
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // All eight entries must be present before any get() call below is made, so a partial
        // registration skips the whole binding.
        if (!BlackTechGenerators.COAL_GENERATOR_MENU.isPresent()
                || !BlackTechGenerators.LAVA_HEAT_ENGINE_MENU.isPresent()
                || !BlackTechGenerators.WIND_SPIRIT_MILL_MENU.isPresent()
                || !BlackTechGenerators.THUNDER_ROD_MENU.isPresent()
                || !BlackTechGenerators.SPIRIT_REACTOR_MENU.isPresent()
                || !BlackTechGenerators.COOLANT_PUMP_MENU.isPresent()
                || !BlackTechGenerators.TALISMAN_PRESS_MENU.isPresent()
                || !BlackTechGenerators.MERIDIAN_REPAIR_BAY_MENU.isPresent()) {
            return;
        }

        event.enqueueWork(() -> {
            // The double cast through MenuType<?> narrows the registry's menu type to
            // MenuType<MachineMenu> to fit the screen factory. It is unchecked, so each of these
            // menus must in fact build MachineMenu instances.
            MenuScreens.m_96206_((MenuType<MachineMenu>) (MenuType<?>) BlackTechGenerators.COAL_GENERATOR_MENU.get(),
                    (menu, inventory, title) -> new MachineScreen(menu, inventory, title));
            MenuScreens.m_96206_((MenuType<MachineMenu>) (MenuType<?>) BlackTechGenerators.LAVA_HEAT_ENGINE_MENU.get(),
                    (menu, inventory, title) -> new MachineScreen(menu, inventory, title));
            MenuScreens.m_96206_((MenuType<MachineMenu>) (MenuType<?>) BlackTechGenerators.WIND_SPIRIT_MILL_MENU.get(),
                    (menu, inventory, title) -> new MachineScreen(menu, inventory, title));
            MenuScreens.m_96206_((MenuType<MachineMenu>) (MenuType<?>) BlackTechGenerators.THUNDER_ROD_MENU.get(),
                    (menu, inventory, title) -> new MachineScreen(menu, inventory, title));
            MenuScreens.m_96206_((MenuType<MachineMenu>) (MenuType<?>) BlackTechGenerators.SPIRIT_REACTOR_MENU.get(),
                    (menu, inventory, title) -> new MachineScreen(menu, inventory, title));
            MenuScreens.m_96206_((MenuType<MachineMenu>) (MenuType<?>) BlackTechGenerators.COOLANT_PUMP_MENU.get(),
                    (menu, inventory, title) -> new MachineScreen(menu, inventory, title));
            MenuScreens.m_96206_((MenuType<MachineMenu>) (MenuType<?>) BlackTechGenerators.TALISMAN_PRESS_MENU.get(),
                    (menu, inventory, title) -> new MachineScreen(menu, inventory, title));
            MenuScreens.m_96206_((MenuType<MachineMenu>) (MenuType<?>) BlackTechGenerators.MERIDIAN_REPAIR_BAY_MENU.get(),
                    (menu, inventory, title) -> new MachineScreen(menu, inventory, title));
        });
    }
}
