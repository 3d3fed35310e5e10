/*
 * Links both Spirit Technology menu types to MachineScreen at client setup. Opening either menu on
 * the client then builds a MachineScreen from the menu, the player's inventory and the title.
 */
package com.teldavo.blacktech.client;

import com.teldavo.blacktech.content.BlackTechSpirit;
import com.teldavo.blacktech.content.MachineMenu;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Client screen wiring for the Spirit Technology machines. Both open the generic
 * {@link MachineScreen} over a {@link MachineMenu}; nothing is registered unless both menus are
 * present. Registered on the MOD bus, dispatched on CLIENT only.
 */
@Mod.EventBusSubscriber(modid = "teldavo_black_tech", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class SpiritClient {
    private SpiritClient() {
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // Both menus must be present; if either one is missing, neither gets a screen.
        if (!BlackTechSpirit.SPIRIT_STABILIZER_MENU.isPresent() || !BlackTechSpirit.SPIRITUAL_ENERGY_CUBE_MENU.isPresent()) {
            return;
        }

        // enqueueWork defers the registrations to the main thread after this event. The menu
        // holders are read there, after the presence check has passed.
        event.enqueueWork(() -> {
            MenuScreens.m_96206_(
                    BlackTechSpirit.SPIRIT_STABILIZER_MENU.get(),
                    (MachineMenu menu, Inventory inventory, Component title) ->
                            new MachineScreen(menu, inventory, title));
            MenuScreens.m_96206_(
                    BlackTechSpirit.SPIRITUAL_ENERGY_CUBE_MENU.get(),
                    (MachineMenu menu, Inventory inventory, Component title) ->
                            new MachineScreen(menu, inventory, title));
        });
    }
}
