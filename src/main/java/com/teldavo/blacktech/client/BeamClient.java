/*
 * Registers the beam block-entity renderers on the client mod event bus: BeamRenderer.beamer for
 * the beamer type and BeamRenderer.receiver for the receiver type.
 */
package com.teldavo.blacktech.client;

import com.teldavo.blacktech.content.BlackTechBeam;

import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registers the beam renderers for the beamer and the receiver, for each
 * block-entity type that is present.
 */
@Mod.EventBusSubscriber(modid = "teldavo_black_tech", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class BeamClient {
    private BeamClient() {}

    @SubscribeEvent
    public static void onRegisterBeamRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Each type is checked with isPresent first, so a type that holds no value gets no
        // renderer instead of failing at get.
        if (BlackTechBeam.BEAMER_TYPE.isPresent()) {
            event.registerBlockEntityRenderer((BlockEntityType) BlackTechBeam.BEAMER_TYPE.get(),
                    BeamRenderer::beamer);
        }
        if (BlackTechBeam.RECEIVER_TYPE.isPresent()) {
            event.registerBlockEntityRenderer((BlockEntityType) BlackTechBeam.RECEIVER_TYPE.get(),
                    BeamRenderer::receiver);
        }
    }
}
