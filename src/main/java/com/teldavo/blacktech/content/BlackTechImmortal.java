/*
 * Registers only the immortal_catalog menu type, built from ImmortalMenu::new, and the
 * ImmortalNetwork channel. register(modBus) attaches the menu register before setting up the
 * channel.
 */
package com.teldavo.blacktech.content;

import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** 不朽编目集合：只注册编目菜单及其网络信道。 */
public final class BlackTechImmortal {
    private BlackTechImmortal() {}

    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(ForgeRegistries.MENU_TYPES, "teldavo_black_tech");

    public static final RegistryObject<MenuType<ImmortalMenu>> CATALOG = MENUS.register(
            "immortal_catalog", () -> IForgeMenuType.create(ImmortalMenu::new));

    /** 模组总线：注册菜单与网络信道。 */
    public static void register(IEventBus modBus) {
        // Without this call, the CATALOG entry is never created.
        MENUS.register(modBus);
        ImmortalNetwork.register();
    }
}
