/*
 * Registers one item, the beast scanner, in its own deferred item register and lists it in the
 * mod's creative tab. register must be given the mod event bus, so that both the register and the
 * tab listener are attached to it.
 */
package com.teldavo.blacktech.content;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Registers the sect items: the beast scanner.
 */
public final class BlackTechSects {

    private BlackTechSects() {}

    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "teldavo_black_tech");

    public static final RegistryObject<Item> BEAST_SCANNER =
            ITEMS.register("beast_scanner", () -> new BeastScannerItem(
                    new Item.Properties().m_41487_(1).m_41497_(Rarity.UNCOMMON)));

    /** Adds the scanner to the mod's creative tab. */
    private static void fillSectsTab(BuildCreativeModeTabContentsEvent event) {
        // The event fires once per creative tab; only the mod's own tab gets the scanner.
        if (!event.getTabKey().equals(BlackTechBlocks.TAB.getKey())) return;
        event.accept(BEAST_SCANNER);
    }

    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
        modBus.addListener(BlackTechSects::fillSectsTab);
    }
}
