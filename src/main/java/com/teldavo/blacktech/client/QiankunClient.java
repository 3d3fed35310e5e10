/*
 * Registers, on the client mod bus, the chest and modules screens during client setup and the
 * chest block entity renderer; each step does nothing when its Qiankun content is absent.
 */
package com.teldavo.blacktech.client;

import com.teldavo.blacktech.content.BlackTechQiankun;
import com.teldavo.blacktech.content.QiankunChestMenu;
import com.teldavo.blacktech.content.QiankunModulesMenu;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

// 乾坤箱在客户端的界面和方块实体渲染登记。

@Mod.EventBusSubscriber(modid = "teldavo_black_tech", bus = Mod.EventBusSubscriber.Bus.MOD,
        value = Dist.CLIENT)
public final class QiankunClient {
    private QiankunClient() {}

    @SubscribeEvent
    public static void onQiankunClientSetup(FMLClientSetupEvent event) {
        // 乾坤箱没注册时不登记界面。
        if (!BlackTechQiankun.registered()) return;
        // Screen registration runs inside enqueueWork, so it happens on the main thread rather
        // than during the parallel setup event.
        event.enqueueWork(() -> {
            // Each factory casts the menu to the type registered for that menu.
            MenuScreens.m_96206_(BlackTechQiankun.CHEST_MENU.get(),
                    (menu, inventory, title) -> new QiankunChestScreen(
                            menu, inventory, title));
            MenuScreens.m_96206_(BlackTechQiankun.MODULES_MENU.get(),
                    (menu, inventory, title) -> new QiankunModulesScreen(
                            menu, inventory, title));
        });
    }

    @SubscribeEvent
    public static void onQiankunRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Checks CHEST_TYPE itself rather than registered(), so the renderer depends only on that
        // type being present.
        if (!BlackTechQiankun.CHEST_TYPE.isPresent()) return;
        event.registerBlockEntityRenderer(BlackTechQiankun.CHEST_TYPE.get(),
                QiankunChestRenderer::new);
    }
}
