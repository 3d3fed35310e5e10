/*
 * Registers four plain crafting items in the mod's namespace and adds every item in this class's
 * register to the shared creative tab. register must be called with the mod bus so that the items
 * are created and the tab listener is attached.
 */
package com.teldavo.blacktech.content;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** Crafting part items. */
public final class BlackTechParts {
    private BlackTechParts() {
    }

    /**
     * Separate from other item registers in the mod, so getEntries below sees only the parts
     * declared here.
     */
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(
            ForgeRegistries.ITEMS, "teldavo_black_tech");

    public static final RegistryObject<Item> SPIRIT_STEEL_BLEND = ITEMS.register(
            "spirit_steel_blend", () -> new Item(new Item.Properties()));

    public static final RegistryObject<Item> SPIRIT_STEEL_INGOT = ITEMS.register(
            "spirit_steel_ingot", () -> new Item(new Item.Properties()));

    /**
     * The bearing and the lattice differ from the steel items only in being marked
     * Rarity.UNCOMMON.
     */
    public static final RegistryObject<Item> ROTOR_BEARING = ITEMS.register(
            "rotor_bearing", () -> new Item(new Item.Properties().m_41497_(Rarity.UNCOMMON)));

    public static final RegistryObject<Item> MATTER_LATTICE = ITEMS.register(
            "matter_lattice", () -> new Item(new Item.Properties().m_41497_(Rarity.UNCOMMON)));

    private static void fillPartsTab(BuildCreativeModeTabContentsEvent event) {
        // The same tab event reaches every listener on the mod bus, so other tabs are skipped
        // here.
        if (!event.getTabKey().equals(BlackTechBlocks.TAB.getKey())) return;
        // Going through the register's entries means a newly declared part shows up in the tab
        // without editing this method.
        for (RegistryObject<Item> item : ITEMS.getEntries()) {
            event.accept(item);
        }
    }

    /**
     * Must receive the mod bus; the items do not exist until Forge fires the item registry event
     * after this call.
     */
    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
        modBus.addListener(BlackTechParts::fillPartsTab);
    }
}
