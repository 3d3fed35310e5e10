/*
 * Registers client-side renderers on the mod event bus: a block entity renderer for the solar
 * panel type and an entity renderer for the tracker dart type. The two handlers are independent,
 * so if one type is not registered, the other's renderer is still added.
 */
package com.teldavo.blacktech.client;

import com.teldavo.blacktech.content.BlackTechSensors;

import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 传感器的客户端注册：太阳能板的方块实体渲染器与追踪镖的实体渲染器。
 */
@Mod.EventBusSubscriber(modid = "teldavo_black_tech", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class SensorClient {

    private SensorClient() {}

    @SubscribeEvent
    public static void onRegisterSolarPanelRenderer(EntityRenderersEvent.RegisterRenderers event) {
        // 未注册时跳过
        if (!BlackTechSensors.SOLAR_PANEL_TYPE.isPresent()) return;
        // The method reference is the renderer factory, so a new SolarPanelRenderer is built from
        // each provider context the event hands over.
        event.registerBlockEntityRenderer(BlackTechSensors.SOLAR_PANEL_TYPE.get(),
                SolarPanelRenderer::new);
    }

    @SubscribeEvent
    public static void onRegisterTrackerDartRenderer(EntityRenderersEvent.RegisterRenderers event) {
        // 未注册时跳过
        if (!BlackTechSensors.DART_TYPE.isPresent()) return;
        // 追踪镖用普通的投掷物贴图渲染
        event.registerEntityRenderer(BlackTechSensors.DART_TYPE.get(), ThrownItemRenderer::new);
    }
}
