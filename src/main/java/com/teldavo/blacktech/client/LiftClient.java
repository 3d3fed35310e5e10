/*
 * Registers LiftPlatformRenderer for the lift platform entity type when the client registers
 * entity renderers, and does nothing if that type is not present.
 */
package com.teldavo.blacktech.client;

import com.teldavo.blacktech.content.BlackTechLifts;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client setup for the lift: registers the platform renderer when the platform entity is
 * registered.
 */
@Mod.EventBusSubscriber(modid = "teldavo_black_tech", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class LiftClient {

    private LiftClient() {
    }

    @SubscribeEvent
    public static void onRegisterLiftRenderer(EntityRenderersEvent.RegisterRenderers event) {
        // Skips registration when the platform entity was not registered, instead of calling get()
        // on an absent entry.
        if (!BlackTechLifts.PLATFORM.isPresent()) {
            return;
        }
        event.registerEntityRenderer(BlackTechLifts.PLATFORM.get(), LiftPlatformRenderer::new);
    }
}
