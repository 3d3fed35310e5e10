/*
 * Hooks Line content into client setup. Once setup work runs, every present line menu type is
 * bound to a LineScreen. Stage items get a colour handler that tints only layer 0 with
 * BlackTechLines.colourOf().
 */
package com.teldavo.blacktech.client;

import com.teldavo.blacktech.content.BlackTechLines;
import com.teldavo.blacktech.content.LineMenu;
import com.teldavo.blacktech.content.MachineMenu;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.registries.RegistryObject;

/**
 * Client setup for Lines: screen registration for every line menu and item colours for the
 * stage items.
 */
@Mod.EventBusSubscriber(modid = "teldavo_black_tech", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class LineClient {

    private LineClient() {
    }

    @SubscribeEvent
    public static void onLinesClientSetup(FMLClientSetupEvent event) {
        // Queued with enqueueWork so the screen bindings are made from the setup work queue and
        // not directly inside the event handler.
        event.enqueueWork(() -> {
            for (RegistryObject<MenuType<LineMenu>> menu : BlackTechLines.MENU_TYPES.values()) {
                // Menu types that were not registered are skipped.
                if (!menu.isPresent()) {
                    continue;
                }
                // The raw cast lets the factory accept the menu as a MachineMenu, which is what
                // LineScreen's constructor takes.
                MenuScreens.m_96206_((MenuType) menu.get(), (screenMenu, playerInventory, screenTitle) ->
                        new LineScreen((MachineMenu) screenMenu, playerInventory, screenTitle));
            }
        });
    }

    /**
     * Tints layer 0 of each stage item with its line colour; other layers stay untinted.
     */
    @SubscribeEvent
    public static void onLinesColours(RegisterColorHandlersEvent.Item event) {
        net.minecraft.world.item.Item[] stages = BlackTechLines.stageItemList()
                .toArray(new net.minecraft.world.item.Item[0]);
        // With no stage items there is nothing to register a colour handler for.
        if (stages.length == 0) {
            return;
        }
        // Layer 0 gets the line colour; every other layer gets 0xFFFFFFFF, which leaves it
        // untinted.
        event.register((stack, layer) -> layer == 0
                        ? BlackTechLines.colourOf(stack.m_41720_())
                        : 0xFFFFFFFF,
                stages);
    }
}
