/*
 * Registers, on the client mod bus, the block entity renderer for the shield emitter type,
 * building a ShieldDomeRenderer from each provider context.
 */
package com.teldavo.blacktech.client;

import com.teldavo.blacktech.content.BlackTechShields;

import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** 护盾的客户端注册：发射器的护罩渲染器。未注册时跳过。 */
@Mod.EventBusSubscriber(modid = "teldavo_black_tech", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ShieldClient {

    private ShieldClient() {}

    @SubscribeEvent
    public static void onShieldRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // EMITTER_TYPE is only read after registered() returns true.
        if (!BlackTechShields.registered()) return;
        event.registerBlockEntityRenderer(BlackTechShields.EMITTER_TYPE.get(),
                ShieldDomeRenderer::new);
    }
}
