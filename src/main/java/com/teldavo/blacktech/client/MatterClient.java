package com.teldavo.blacktech.client;

import com.teldavo.blacktech.content.BlackTechMatter;
import com.teldavo.blacktech.content.MachineMenu;
import com.teldavo.blacktech.content.MatterCompilerMenu;
import com.teldavo.blacktech.content.MatterVesselMenu;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Binds the matter menus to their screens on client setup.
 *
 * <p>The vessel and the compiler have screens of their own; the other machines
 * use {@link MachineScreen}. Binding is skipped if any of the menus is not
 * registered.
 */
@Mod.EventBusSubscriber(modid = "teldavo_black_tech",
        bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class MatterClient {

    private MatterClient() {
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // One absent entry leaves the four present menus unbound as well.
        if (!BlackTechMatter.VESSEL_MENU.isPresent()
                || !BlackTechMatter.DECOMPILER_MENU.isPresent()
                || !BlackTechMatter.COMPILER_MENU.isPresent()
                || !BlackTechMatter.PORT_MENU.isPresent()
                || !BlackTechMatter.EXTRACTOR_MENU.isPresent()) {
            return;
        }

        event.enqueueWork(() -> {
            //noinspection unchecked
            MenuScreens.m_96206_((MenuType<MatterVesselMenu>) (MenuType<?>)
                            BlackTechMatter.VESSEL_MENU.get(),
                    (MenuScreens.ScreenConstructor<MatterVesselMenu, MatterVesselScreen>) (menu, title, inventory) -> new MatterVesselScreen(menu, title, inventory));
            MenuScreens.m_96206_((MenuType<MachineMenu>) (MenuType<?>)
                            BlackTechMatter.DECOMPILER_MENU.get(),
                    (MenuScreens.ScreenConstructor<MachineMenu, MachineScreen>) (menu, title, inventory) -> new MachineScreen(menu, title, inventory));
            MenuScreens.m_96206_((MenuType<MatterCompilerMenu>) (MenuType<?>)
                            BlackTechMatter.COMPILER_MENU.get(),
                    (MenuScreens.ScreenConstructor<MatterCompilerMenu, MatterCompilerScreen>) (menu, title, inventory) -> new MatterCompilerScreen(menu, title, inventory));
            MenuScreens.m_96206_((MenuType<MachineMenu>) (MenuType<?>)
                            BlackTechMatter.PORT_MENU.get(),
                    (MenuScreens.ScreenConstructor<MachineMenu, MachineScreen>) (menu, title, inventory) -> new MachineScreen(menu, title, inventory));
            MenuScreens.m_96206_((MenuType<MachineMenu>) (MenuType<?>)
                            BlackTechMatter.EXTRACTOR_MENU.get(),
                    (MenuScreens.ScreenConstructor<MachineMenu, MachineScreen>) (menu, title, inventory) -> new MachineScreen(menu, title, inventory));
        });
    }
}
