/*
 * Registers the client screens for the three fume menus during client setup: the flue pipe and the
 * refinery get their own screens, and the fume generator reuses the general MachineScreen. The
 * presence check covers all three menus together, so if any one registry entry is absent, none of
 * the screens is registered. The registration itself is queued through enqueueWork rather than run
 * directly in the event call.
 */
package com.teldavo.blacktech.client;

import com.teldavo.blacktech.content.BlackTechFumes;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/** Registers the fume chain's screens, only when all three menus exist. */
@Mod.EventBusSubscriber(modid = "teldavo_black_tech", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class FumeClient {

    private FumeClient() {}

    @SubscribeEvent
    public static void onFumeClientSetup(final FMLClientSetupEvent event) {
        if (!BlackTechFumes.FLUE_PIPE_MENU.isPresent() || !BlackTechFumes.FUME_REFINERY_MENU.isPresent()
                || !BlackTechFumes.FUME_GENERATOR_MENU.isPresent()) return;
        event.enqueueWork(() -> {
            MenuScreens.m_96206_(BlackTechFumes.FLUE_PIPE_MENU.get(),
                    (menu, inv, title) -> new FluePipeScreen(menu, inv, title));
            MenuScreens.m_96206_(BlackTechFumes.FUME_REFINERY_MENU.get(),
                    (menu, inv, title) -> new FumeRefineryScreen(menu, inv, title));
            MenuScreens.m_96206_(BlackTechFumes.FUME_GENERATOR_MENU.get(),
                    (menu, inv, title) -> new MachineScreen(menu, inv, title));
        });
    }
}
