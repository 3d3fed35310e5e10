/*
 * Registers the conveyor block entity renderers and the crane and port screens on the client mod
 * bus. Each handler returns at once when BlackTechConveyors reports its content unregistered, so
 * none of the get() calls are reached in that case.
 */
package com.teldavo.blacktech.client;

import com.teldavo.blacktech.content.BlackTechConveyors;
import com.teldavo.blacktech.content.MachineMenu;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Client registration of the conveyor renderers and screens, skipped when
 * {@link BlackTechConveyors#registered()} reports the conveyor content absent.
 */
@Mod.EventBusSubscriber(modid = "teldavo_black_tech", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ConveyorClient {
    private ConveyorClient() {
    }

    @SubscribeEvent
    public static void onConveyorRenderers(EntityRenderersEvent.RegisterRenderers event) {
        if (!BlackTechConveyors.registered()) {
            return;
        }
        event.registerBlockEntityRenderer(
                BlackTechConveyors.BELT_TYPE.get(),
                ConveyorBeltRenderer::new);
        event.registerBlockEntityRenderer(BlackTechConveyors.CRANE_TYPE.get(), CraneRenderer::new);
    }

    @SubscribeEvent
    public static void onConveyorClientSetup(FMLClientSetupEvent event) {
        if (!BlackTechConveyors.registered()) {
            return;
        }
        // The screen factories are registered inside enqueueWork, which Forge runs on the main
        // thread after the parallel setup phase.
        event.enqueueWork(() -> {
            MenuScreens.m_96206_(BlackTechConveyors.CRANE_MENU.get(),
                    (menu, inventory, title) -> new CraneScreen((MachineMenu) menu, inventory, title));
            MenuScreens.m_96206_(BlackTechConveyors.PORT_MENU.get(),
                    (menu, inventory, title) -> new PortScreen((MachineMenu) menu, inventory, title));
        });
    }
}
