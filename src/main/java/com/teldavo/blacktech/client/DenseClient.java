/*
 * Attaches the coal press screen to its menu type during client setup, and does nothing when that
 * menu type is absent.
 */
package com.teldavo.blacktech.client;

import com.teldavo.blacktech.content.BlackTechDense;
import com.teldavo.blacktech.content.CoalPressMenu;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Registers the client screens for the dense machines.
 */
@Mod.EventBusSubscriber(modid = "teldavo_black_tech", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class DenseClient {
    private DenseClient() {
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // No menu registered, no screen to attach.
        if (!BlackTechDense.COAL_PRESS_MENU.isPresent()) return;
        // enqueueWork defers the registration to the main thread after parallel setup; the factory
        // casts each menu to CoalPressMenu for CoalPressScreen.
        event.enqueueWork(() -> MenuScreens.m_96206_(BlackTechDense.COAL_PRESS_MENU.get(),
                (menu, inventory, title) -> new CoalPressScreen(menu, inventory, title)));
    }
}
