/*
 * Registers the battlesuit's client-side pieces on the mod event bus, on the client only: two menu
 * screens, one key mapping, a block entity renderer and an entity renderer, three model layer
 * definitions, and a glow layer on every player renderer. Each handler except the layer
 * definitions returns early when its presence check fails, so absent content leaves nothing
 * half-registered. The layer definitions are always registered because the AddLayers handler bakes
 * models from them before attaching BattlesuitLayer.
 */
package com.teldavo.blacktech.client;

import com.teldavo.blacktech.content.BlackTechBattlesuit;
import com.teldavo.blacktech.content.BlackTechMachines;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * 战装的客户端登记：界面、按键、渲染器、模型层，以及挂到玩家渲染器上的战装层。
 * 战装内容没有注册时这些登记都跳过（模型层定义除外）。
 */
@Mod.EventBusSubscriber(modid = "teldavo_black_tech", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class BattlesuitClient {

    private BattlesuitClient() {}

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // Only the bay menu is checked here, and that one check gates both screen registrations.
        if (!BlackTechBattlesuit.BATTLESUIT_BAY_MENU.isPresent()) return;
        // 界面登记放到主线程上执行。
        event.enqueueWork(() -> {
            MenuScreens.m_96206_(BlackTechBattlesuit.BATTLESUIT_BAY_MENU.get(),
                    (menu, inventory, title) -> new BattlesuitBayScreen(menu, inventory, title));
            MenuScreens.m_96206_(BlackTechBattlesuit.SUIT_MENU.get(),
                    (menu, inventory, title) -> new SuitScreen(menu, inventory, title));
        });
    }

    @SubscribeEvent
    public static void onRegisterKeys(RegisterKeyMappingsEvent event) {
        if (!BlackTechBattlesuit.BATTLESUIT_BAY_MENU.isPresent()) return;
        event.register(SuitKeys.OPEN_SUIT);
    }

    @SubscribeEvent
    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // This check on the bay block entity also gates the recalled suit entity renderer.
        if (!BlackTechMachines.BATTLESUIT_BAY.isPresent()) return;
        event.registerBlockEntityRenderer(BlackTechMachines.BATTLESUIT_BAY.get(), BattlesuitBayRenderer::new);
        event.registerEntityRenderer(BlackTechBattlesuit.RECALLED_SUIT.get(), RecalledSuitRenderer::new);
    }

    @SubscribeEvent
    public static void onRegisterLayers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        event.registerLayerDefinition(BattlesuitLook.OUTER, BattlesuitLook::createLayer);
        // LINE and LINE_SLEEK come from the same builder and differ only in its boolean flag.
        event.registerLayerDefinition(BattlesuitLook.LINE, () -> BattlesuitLook.createLineLayer(false));
        event.registerLayerDefinition(BattlesuitLook.LINE_SLEEK, () -> BattlesuitLook.createLineLayer(true));
    }

    @SubscribeEvent
    public static void onAddLayers(EntityRenderersEvent.AddLayers event) {
        if (!BlackTechBattlesuit.BATTLESUIT_BAY_MENU.isPresent()) return;
        // Baking happens once, before any layer is attached, so every BattlesuitLayer added below
        // shares the same baked models.
        BattlesuitLook.bake(event.getEntityModels());
        // 每一种玩家皮肤的渲染器都挂上战装层。
        for (String skin : event.getSkins()) {
            PlayerRenderer renderer = event.getSkin(skin);
            // Skins with no renderer are skipped rather than failing.
            if (renderer != null) renderer.m_115326_(new BattlesuitLayer(renderer));
        }
    }
}
