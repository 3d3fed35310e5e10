/*
 * Client-only listener on the mod event bus that links the logistics menu types to their screens
 * and the pipe block entity type to ItemPipeRenderer. Each handler returns early when the
 * logistics content is missing, so get() is never called on an entry that was not registered.
 */
package com.teldavo.blacktech.client;

import com.teldavo.blacktech.content.AkashicReaderMenu;
import com.teldavo.blacktech.content.BlackTechLogistics;
import com.teldavo.blacktech.content.DigitalStorageMenu;
import com.teldavo.blacktech.content.ItemFilterMenu;
import com.teldavo.blacktech.content.LiquidStorageMenu;
import com.teldavo.blacktech.content.PipePartMenu;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

@Mod.EventBusSubscriber(modid = "teldavo_black_tech", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class LogisticsClient {
    private LogisticsClient() {
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // When the logistics content is not registered, no screens are bound.
        if (!BlackTechLogistics.registered()) {
            return;
        }
        // Screens are registered on the main thread through enqueueWork.
        event.enqueueWork(() -> {
            // Each factory receives the menu, the player inventory and the title, and passes them
            // to the matching screen constructor.
            MenuScreens.<PipePartMenu, PipePartScreen>m_96206_(BlackTechLogistics.PART_MENU.get(),
                    (menu, inventory, title) -> new PipePartScreen(menu, inventory, title));
            MenuScreens.<ItemFilterMenu, ItemFilterScreen>m_96206_(BlackTechLogistics.FILTER_MENU.get(),
                    (menu, inventory, title) -> new ItemFilterScreen(menu, inventory, title));
            MenuScreens.<DigitalStorageMenu, DigitalStorageScreen>m_96206_(BlackTechLogistics.STORE_MENU.get(),
                    (menu, inventory, title) -> new DigitalStorageScreen(menu, inventory, title));
            MenuScreens.<AkashicReaderMenu, AkashicReaderScreen>m_96206_(
                    BlackTechLogistics.READER_MENU.get(),
                    (menu, inventory, title) -> new AkashicReaderScreen(menu, inventory, title));
            MenuScreens.<LiquidStorageMenu, LiquidStorageScreen>m_96206_(
                    BlackTechLogistics.LIQUID_MENU.get(),
                    (menu, inventory, title) -> new LiquidStorageScreen(menu, inventory, title));
        });
    }

    @SubscribeEvent
    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Without the pipe block entity type there is nothing to render.
        if (!BlackTechLogistics.PIPE_TYPE.isPresent()) {
            return;
        }
        event.registerBlockEntityRenderer(BlackTechLogistics.PIPE_TYPE.get(), ItemPipeRenderer::new);
    }
}
