/*
 * Registers the chamber's client pieces on the mod bus, each only when its registry object is
 * present. The chamber menu gets a MachineScreen, the door block entity type gets a
 * PoweredDoorRenderer, and the seat entity gets a NoopRenderer, so it is never drawn.
 */
package com.teldavo.blacktech.client;

import com.teldavo.blacktech.content.BlackTechChamber;
import com.teldavo.blacktech.content.BlackTechDoors;
import com.teldavo.blacktech.content.MachineMenu;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Client wiring for the chamber: its menu screen, the powered door renderer and the seat's
 * empty renderer, each only when its registration is present.
 */
@Mod.EventBusSubscriber(modid = "teldavo_black_tech", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ChamberClient {

    private ChamberClient() {}

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        if (!BlackTechChamber.CHAMBER_MENU.isPresent()) {
            return;
        }
        // Screen registration is deferred with enqueueWork so it runs on the main thread, not
        // alongside the parallel setup work.
        event.enqueueWork(() -> MenuScreens.<MachineMenu, MachineScreen>m_96206_(
                BlackTechChamber.CHAMBER_MENU.get(),
                (menu, inventory, title) -> new MachineScreen(menu, inventory, title)));
    }

    @SubscribeEvent
    public static void onRegisterDoorRenderer(EntityRenderersEvent.RegisterRenderers event) {
        if (!BlackTechDoors.DOOR_TYPE.isPresent()) {
            return;
        }
        event.registerBlockEntityRenderer(BlackTechDoors.DOOR_TYPE.get(), PoweredDoorRenderer::new);
    }

    @SubscribeEvent
    public static void onRegisterSeatRenderer(EntityRenderersEvent.RegisterRenderers event) {
        if (!BlackTechChamber.SEAT.isPresent()) {
            return;
        }
        // NoopRenderer draws nothing, so the seat exists in the world without any visible model.
        event.registerEntityRenderer(BlackTechChamber.SEAT.get(), NoopRenderer::new);
    }
}
