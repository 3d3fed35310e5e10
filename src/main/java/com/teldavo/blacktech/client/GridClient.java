/*
 * Binds the Overseer's menu type to OverseerScreen during client setup, on the main thread through
 * enqueueWork. This happens only when BlackTechGrid reports its content registered; otherwise no
 * screen is bound.
 */
package com.teldavo.blacktech.client;

import com.teldavo.blacktech.content.BlackTechGrid;
import com.teldavo.blacktech.content.MachineMenu;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/** Client-only wiring for the Overseer. */
@Mod.EventBusSubscriber(modid = "teldavo_black_tech", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class GridClient {
    private GridClient() {
    }

    @SubscribeEvent
    public static void onGridClientSetup(FMLClientSetupEvent event) {
        if (!BlackTechGrid.registered()) {
            return;
        }
        // The unchecked double cast narrows the registry's menu type to MenuType<MachineMenu>, so
        // the Overseer menu must produce MachineMenu instances.
        event.enqueueWork(() -> MenuScreens.m_96206_(
                (MenuType<MachineMenu>) (MenuType<?>) BlackTechGrid.OVERSEER_MENU.get(),
                (menu, inventory, title) -> new OverseerScreen(menu, inventory, title)));
    }
}
