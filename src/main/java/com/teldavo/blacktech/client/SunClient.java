/*
 * On the client's renderer-registration event, binds SunRenderer's constructor to the block-entity
 * type held in BlackTechSun.DUMP_TYPE.
 */
package com.teldavo.blacktech.client;

import com.teldavo.blacktech.content.BlackTechSun;

import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registers the sun's block-entity renderer on the client.
 */
@Mod.EventBusSubscriber(modid = "teldavo_black_tech", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class SunClient {
    private SunClient() {
    }

    @SubscribeEvent
    public static void onRegisterSunRenderer(EntityRenderersEvent.RegisterRenderers event) {
        // If DUMP_TYPE has no value, nothing is registered; get() is reached only after
        // isPresent() is true.
        if (!BlackTechSun.DUMP_TYPE.isPresent()) return;
        event.registerBlockEntityRenderer((BlockEntityType) BlackTechSun.DUMP_TYPE.get(), SunRenderer::new);
    }
}
