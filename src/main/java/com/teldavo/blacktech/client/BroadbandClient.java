/*
 * Binds ChestAdapterScreen to the broadband adapter menu during client setup, and only when
 * BlackTechBroadband.registered() reports true, so a client without that menu binds nothing.
 */
package com.teldavo.blacktech.client;

import com.teldavo.blacktech.content.BlackTechBroadband;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * The chest adapter's window.
 *
 * <p>Bound on its own, and only when {@code BlackTechBroadband} has registered its menu.</p>
 */
@Mod.EventBusSubscriber(modid = "teldavo_black_tech", bus = Mod.EventBusSubscriber.Bus.MOD,
        value = Dist.CLIENT)
public final class BroadbandClient {

    private BroadbandClient() {}

    @SubscribeEvent
    public static void onBroadbandClientSetup(final FMLClientSetupEvent event) {
        if (!BlackTechBroadband.registered()) {
            return;
        }
        // Queued to run on the main thread; ADAPTER_MENU.get() is reached only after the check
        // above passed.
        event.enqueueWork(() -> MenuScreens.m_96206_(BlackTechBroadband.ADAPTER_MENU.get(),
            (menu, inventory, title) -> new ChestAdapterScreen(menu, inventory, title)));
    }
}
