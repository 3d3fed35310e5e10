/*
 * Registers MachineScreen as the screen for four power-machine menus during client setup. All four
 * menu registry objects must be present, or none is registered. The registration runs through
 * enqueueWork, so it happens on the main thread after the setup event instead of on the thread
 * that fired it.
 */
package com.teldavo.blacktech.client;

import com.teldavo.blacktech.content.BlackTechPower;
import com.teldavo.blacktech.content.MachineMenu;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/** Registers the screens of the power machines' menus on the client. */
@Mod.EventBusSubscriber(modid = "teldavo_black_tech", bus = Mod.EventBusSubscriber.Bus.MOD,
        value = Dist.CLIENT)
public final class PowerClient {

    private PowerClient() {
    }

    @SubscribeEvent
    public static void onPowerClientSetup(FMLClientSetupEvent event) {
        // All or nothing: if any one menu is absent, the other three get no screen either.
        if (!BlackTechPower.SE_GENERATOR_MENU.isPresent() || !BlackTechPower.FE_GENERATOR_MENU.isPresent()
                || !BlackTechPower.ISE_UNWINDER_MENU.isPresent()
                || !BlackTechPower.JOULE_CELL_MENU.isPresent()) {
            return;
        }
        event.enqueueWork(() -> {
            // The cast picks which ScreenConstructor MachineScreen::new should be read as, since
            // the constructor reference alone does not say.
            MenuScreens.m_96206_(BlackTechPower.SE_GENERATOR_MENU.get(),
                    (MenuScreens.ScreenConstructor<MachineMenu, MachineScreen>) MachineScreen::new);
            MenuScreens.m_96206_(BlackTechPower.FE_GENERATOR_MENU.get(),
                    (MenuScreens.ScreenConstructor<MachineMenu, MachineScreen>) MachineScreen::new);
            MenuScreens.m_96206_(BlackTechPower.ISE_UNWINDER_MENU.get(),
                    (MenuScreens.ScreenConstructor<MachineMenu, MachineScreen>) MachineScreen::new);
            MenuScreens.m_96206_(BlackTechPower.JOULE_CELL_MENU.get(),
                    (MenuScreens.ScreenConstructor<MachineMenu, MachineScreen>) MachineScreen::new);
        });
    }
}
