/*
 * Links the transformer menu to MachineScreen during client setup, so opening that menu on the
 * client shows a MachineScreen built from the menu, inventory and title.
 */
package com.teldavo.blacktech.client;

import com.teldavo.blacktech.content.BlackTechTransformers;
import com.teldavo.blacktech.content.MachineMenu;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

@Mod.EventBusSubscriber(modid = "teldavo_black_tech", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class TransformerClient {

    private TransformerClient() {}

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // With no transformer menu present there is nothing to link, and setup goes on without it.
        if (!BlackTechTransformers.CURRENT_TRANSFORMER_MENU.isPresent()) {
            return;
        }
        // enqueueWork runs the registration on the main thread after the parallel setup step,
        // rather than on a setup worker.
        event.enqueueWork(() -> MenuScreens.m_96206_(
                BlackTechTransformers.CURRENT_TRANSFORMER_MENU.get(),
                (MachineMenu menu, Inventory inventory, Component title) ->
                        new MachineScreen(menu, inventory, title)
        ));
    }
}
