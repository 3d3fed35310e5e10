/*
 * Client-side registration for the screen, the screen store and power emitter menus, and the
 * screen block entity renderer. At client setup each menu type is bound to the window class that
 * opens for it, but only when the menu types exist. The emitter binding is also skipped when
 * emitters are not registered. Renderer registration runs on its own event and checks only that
 * the screen block entity type is present.
 */
package com.teldavo.blacktech.client;

import com.teldavo.blacktech.content.BlackTechEmitters;
import com.teldavo.blacktech.content.BlackTechScreens;
import com.teldavo.blacktech.content.MachineMenu;
import com.teldavo.blacktech.content.ScreenMenu;
import com.teldavo.blacktech.content.ScreenStoreMenu;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Client wiring for the screen, store and power emitter menus, and the screen's block entity
 * renderer. A menu type has no screen of its own until one is bound.
 */
@Mod.EventBusSubscriber(modid = "teldavo_black_tech", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ScreenClient {

    private ScreenClient() {}

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // Without registered screen menus their get() calls inside the task would have nothing to
        // return, so the whole binding is skipped.
        if (!BlackTechScreens.registered()) return;
        // The bindings run in work queued by Forge's client setup, rather than directly in the
        // event handler.
        event.enqueueWork(() -> {
            MenuScreens.m_96206_(BlackTechScreens.SCREEN_MENU.get(),
                    (ScreenMenu menu, Inventory inv, Component title) -> new ScreenWindow(menu, inv, title));
            MenuScreens.m_96206_(BlackTechScreens.STORE_MENU.get(),
                    (ScreenStoreMenu menu, Inventory inv, Component title) -> new ScreenStoreWindow(menu, inv, title));
            // Emitters have their own registration, so the emitter screen is bound only when that
            // registration succeeded too.
            if (BlackTechEmitters.registered()) {
                MenuScreens.m_96206_(BlackTechEmitters.EMITTER_MENU.get(),
                        (MachineMenu menu, Inventory inv, Component title) -> new PowerEmitterScreen(menu, inv, title));
            }
        });
    }

    @SubscribeEvent
    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // The screen renderer is registered only when the screen block entity type exists.
        if (BlackTechScreens.SCREEN_TYPE.isPresent()) {
            event.registerBlockEntityRenderer(BlackTechScreens.SCREEN_TYPE.get(), ScreenRenderer::new);
        }
    }

}
