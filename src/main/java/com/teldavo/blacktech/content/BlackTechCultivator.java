/*
 * Registers the four items of the cultivator line in their own item register and adds them to the
 * shared BlackTechBlocks.TAB creative tab. register() must run with the mod bus before
 * registration so these items exist, and it also calls NatalFurnaceNetwork.register().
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
 * Cultivator tooling: the items of the xiuxian line.
 */
public final class BlackTechCultivator {

    private BlackTechCultivator() {
    }

    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "teldavo_black_tech");

    /**
     * The lining is the only item here that passes 16 to m_41487_; the other three pass 1. The
     * lining and the root scanner are UNCOMMON, while the furnace and the meridians are RARE.
     */
    public static final RegistryObject<Item> SPIRIT_SILK_LINING = ITEMS.register("spirit_silk_lining",
            () -> new SpiritSilkLiningItem(new Item.Properties().m_41487_(16).m_41497_(Rarity.UNCOMMON)));

    public static final RegistryObject<Item> ROOT_SCANNER = ITEMS.register("root_scanner",
            () -> new RootScannerItem(new Item.Properties().m_41487_(1).m_41497_(Rarity.UNCOMMON)));

    public static final RegistryObject<Item> NATAL_FURNACE = ITEMS.register("natal_furnace",
            () -> new NatalFurnaceItem(new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE)));

    public static final RegistryObject<Item> ARTIFICIAL_MERIDIANS = ITEMS.register("artificial_meridians",
            () -> new ArtificialMeridiansItem(new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE)));

    private static void fillCultivatorTab(final BuildCreativeModeTabContentsEvent event) {
        // Other classes add to this same tab through their own listeners, so this one adds only
        // the items from this register.
        if (!event.getTabKey().equals(BlackTechBlocks.TAB.getKey())) {
            return;
        }
        for (final RegistryObject<Item> item : ITEMS.getEntries()) {
            event.accept(item);
        }
    }

    public static void register(final IEventBus modBus) {
        ITEMS.register(modBus);
        // The tab listener must go on the mod bus, where the tab-building event is fired.
        modBus.addListener(BlackTechCultivator::fillCultivatorTab);
        NatalFurnaceNetwork.register();
    }
}
