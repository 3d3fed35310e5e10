/*
 * Client wiring for the projector. During client setup, if BlackTechHolo reports itself
 * registered, the projector menu is bound to HoloProjectorScreen on the main thread. When block
 * entity renderers are registered, the projector's block entity type gets HoloRenderer. Each hook
 * checks its own condition, so either can run without the other.
 */
package com.teldavo.blacktech.client;

import com.teldavo.blacktech.content.BlackTechHolo;
import com.teldavo.blacktech.content.HoloProjectorBlockEntity;
import com.teldavo.blacktech.content.MachineMenu;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/** Client-only wiring for the holographic projector. */
@Mod.EventBusSubscriber(modid = "teldavo_black_tech", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class HoloClient {
    private HoloClient() {
    }

    @SubscribeEvent
    public static void onHoloClientSetup(FMLClientSetupEvent event) {
        if (!BlackTechHolo.registered()) {
            return;
        }
        event.enqueueWork(() -> MenuScreens.m_96206_(
                (MenuType<MachineMenu>) (MenuType<?>) BlackTechHolo.PROJECTOR_MENU.get(),
                (menu, inventory, title) -> new HoloProjectorScreen(menu, inventory, title)));
    }

    @SubscribeEvent
    public static void onHoloRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Checks only the block entity type entry, not BlackTechHolo.registered(), so the renderer
        // is bound whenever that one entry exists.
        if (!BlackTechHolo.PROJECTOR_TYPE.isPresent()) {
            return;
        }
        // The unchecked double cast narrows the type so that HoloRenderer::new fits as the
        // renderer provider for HoloProjectorBlockEntity.
        event.registerBlockEntityRenderer(
                (BlockEntityType<HoloProjectorBlockEntity>)
                        (BlockEntityType<?>) BlackTechHolo.PROJECTOR_TYPE.get(),
                HoloRenderer::new);
    }
}
