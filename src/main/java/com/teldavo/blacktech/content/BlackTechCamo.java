/*
 * Registers the looks menu type and the Chameleon Lens item, adds the lens to the shared creative
 * tab, and sets up CamoNetwork when register() is called with the mod bus.
 */
package com.teldavo.blacktech.content;

import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** Looks content: the looks menu and the Chameleon Lens. */
public final class BlackTechCamo {
    private BlackTechCamo() {}

    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(ForgeRegistries.MENU_TYPES, "teldavo_black_tech");
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "teldavo_black_tech");

    public static final RegistryObject<MenuType<CamoMenu>> LOOKS_MENU = MENUS.register("looks",
            () -> IForgeMenuType.create(CamoMenu::new));

    public static final RegistryObject<Item> CHAMELEON_LENS = ITEMS.register("chameleon_lens",
            () -> new ChameleonLensItem(new Item.Properties()));

    /**
     * Stays false until registration has bound both the menu and the lens, so callers can test it
     * before using either.
     */
    public static boolean registered() {
        return LOOKS_MENU.isPresent() && CHAMELEON_LENS.isPresent();
    }

    /** File the lens into the shared tab. */
    private static void fillTab(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey().equals(BlackTechBlocks.TAB.getKey())) event.accept(CHAMELEON_LENS);
    }

    public static void register(IEventBus modBus) {
        MENUS.register(modBus);
        ITEMS.register(modBus);
        modBus.addListener(BlackTechCamo::fillTab);
        // The network setup runs as part of this same call, alongside attaching the registers and
        // the tab listener.
        CamoNetwork.register();
    }
}
