/*
 * Registers MotionRenderer for the motion block entity type on the client during renderer
 * registration; if that type isn't present, no renderer is registered.
 */
package com.teldavo.blacktech.client;

import com.teldavo.blacktech.content.BlackTechMotion;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-only registration of the motion block entity's renderer.
 */
@Mod.EventBusSubscriber(modid = "teldavo_black_tech", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class MotionClient {
    /**
     * Holds only the static handler, so it is never instantiated.
     */
    private MotionClient() {
    }

    @SubscribeEvent
    public static void onRegisterMotionRenderers(EntityRenderersEvent.RegisterRenderers event) {
        if (BlackTechMotion.TYPE.isPresent()) {
            event.registerBlockEntityRenderer(BlackTechMotion.TYPE.get(), MotionRenderer::new);
        }
    }
}
