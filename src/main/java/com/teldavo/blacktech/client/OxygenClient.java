/*
 * Connects the oxygen machines' client-side parts on the mod bus: the detector's gauge renderer,
 * the vent hatch renderer and, at client setup, a screen for each machine's menu. Each step first
 * checks that what it needs is registered, so a missing machine or hatch type leaves that part
 * unbound instead of failing.
 */
package com.teldavo.blacktech.client;

import com.teldavo.blacktech.content.BlackTechOxygen;
import com.teldavo.blacktech.content.BlackTechVents;
import com.teldavo.blacktech.content.OxygenMenu;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Client-only hookup for the oxygen machines: their menu screens and block entity renderers.
 */
@Mod.EventBusSubscriber(modid = "teldavo_black_tech", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class OxygenClient {

    private OxygenClient() {}

    /** Renderer for the oxygen detector's gauge, if the detector is registered. */
    @SubscribeEvent
    public static void onRegisterGaugeRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Only the detector is checked here; the hatch renderer is handled separately.
        if (!BlackTechOxygen.registered(BlackTechOxygen.Machine.DETECTOR)) {
        } else {
            event.registerBlockEntityRenderer((net.minecraft.world.level.block.entity.BlockEntityType) BlackTechOxygen.Machine.DETECTOR.type(), GaugeRenderer::new);
        }
    }

    /** Renderer for the vent hatches, if their block entity type is registered. */
    @SubscribeEvent
    public static void onRegisterHatchRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Without a hatch type there is nothing to bind the renderer to, so it is skipped.
        if (!BlackTechVents.HATCH_TYPE.isPresent()) {
        } else {
            event.registerBlockEntityRenderer(
                    BlackTechVents.HATCH_TYPE.get(), VentHatchRenderer::new);
        }
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // Screens are bound only when every oxygen machine is registered.
        for (BlackTechOxygen.Machine kind : BlackTechOxygen.Machine.values()) {
            if (!BlackTechOxygen.registered(kind)) {
                return;
            }
        }
        // Forge setup events can run in parallel, so the binding is queued to run on the main
        // thread.
        event.enqueueWork(() -> {
            for (BlackTechOxygen.Machine inner : BlackTechOxygen.Machine.values()) {
                // Detector and tank are checked first and get their own screens. Any other kind
                // for which OxygenMenu.keepsFour is true gets the refiner screen, and the rest
                // fall back to the plain MachineScreen.
                if (inner == BlackTechOxygen.Machine.DETECTOR) {
                    MenuScreens.m_96206_(inner.menu(), OxygenDetectorScreen::new);
                } else if (inner == BlackTechOxygen.Machine.TANK) {
                    MenuScreens.m_96206_(inner.menu(), OxygenTankScreen::new);
                } else if (OxygenMenu.keepsFour(inner)) {
                    MenuScreens.m_96206_(inner.menu(), OxygenRefinerScreen::new);
                } else {
                    MenuScreens.m_96206_(inner.menu(), MachineScreen::new);
                }
            }
        });
    }
}
