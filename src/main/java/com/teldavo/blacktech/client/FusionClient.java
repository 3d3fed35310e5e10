/*
 * Connects the fusion reactor to the client on the mod bus. It registers renderers for the core
 * and control block entities and the screen for the control menu. Each registration is skipped
 * when its registry entry is absent.
 */
package com.teldavo.blacktech.client;

import com.teldavo.blacktech.content.BlackTechFusion;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Registers the fusion reactor's core and control renderers and its control
 * screen, each only when its registry entry exists. Client side only.
 */
@Mod.EventBusSubscriber(modid = "teldavo_black_tech", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class FusionClient {

    private FusionClient() {}

    @SubscribeEvent
    public static void onRegisterFusionRenderer(final EntityRenderersEvent.RegisterRenderers event) {
        // Returning here also skips the control renderer, so that renderer is registered only when
        // both the core type and the control type exist.
        if (!BlackTechFusion.CORE_TYPE.isPresent()) return;
        event.registerBlockEntityRenderer(BlackTechFusion.CORE_TYPE.get(), FusionCoreRenderer::new);
        if (BlackTechFusion.CONTROL_TYPE.isPresent()) {
            event.registerBlockEntityRenderer(BlackTechFusion.CONTROL_TYPE.get(), ReactorControlRenderer::new);
        }
    }

    @SubscribeEvent
    public static void onClientSetup(final FMLClientSetupEvent event) {
        if (!BlackTechFusion.CONTROL_MENU.isPresent()) return;
        // Queued through enqueueWork, in the same way as the other screen registrations.
        event.enqueueWork(() -> MenuScreens.m_96206_(BlackTechFusion.CONTROL_MENU.get(),
                (menu, inv, title) -> new ReactorControlScreen(menu, inv, title)));
    }
}
