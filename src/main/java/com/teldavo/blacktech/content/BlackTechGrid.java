/*
 * Registers the grid content under the teldavo_black_tech namespace: two facing machine blocks
 * that share one OverseerBlockEntity type, their items with fixed tooltips, and the overseer menu.
 * register(modBus) is the single entry point. It registers the grid config file and hooks load and
 * reload listeners that publish GridConfig. It then attaches the four deferred registers, fills
 * the mod's creative tab and sets up GridNetwork.
 */
package com.teldavo.blacktech.content;

import com.teldavo.blacktech.config.GridConfig;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** 数字网格区域：覆盖塔核心与区域主机的方块、物品、方块实体、菜单、网格配置与创造栏登记。 */
public final class BlackTechGrid {
    private BlackTechGrid() {}

    /**
     * All four registers use the mod namespace. Their entries are only created once
     * register(modBus) attaches them and the matching registry event fires.
     */
    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "teldavo_black_tech");
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "teldavo_black_tech");
    public static final DeferredRegister<BlockEntityType<?>> TYPES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "teldavo_black_tech");
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(ForgeRegistries.MENU_TYPES, "teldavo_black_tech");

    /**
     * Builds a new Properties chain on every call, so each block supplier gets its own instance.
     * Light is delegated to FacingMachineBlock::light.
     */
    private static BlockBehaviour.Properties overseer() {
        return BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283927_)
                .m_60913_(5.0F, 6.0F).m_60918_(SoundType.f_56743_).m_60999_()
                .m_60953_(FacingMachineBlock::light);
    }

    /**
     * Appends two translated lines. The first is gray, uses the key
     * tooltip.teldavo_black_tech.<kind> and carries MachineMenu.figure(10L). The second is dark
     * gray and uses the same key plus .link. For kind overseer_core, the keys are
     * tooltip.teldavo_black_tech.overseer_core and
     * tooltip.teldavo_black_tech.overseer_core.link.
     */
    private static void lines(String kind, List<Component> tooltip) {
        tooltip.add(Component.m_237110_("tooltip.teldavo_black_tech." + kind, MachineMenu.figure(10L))
                .m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("tooltip.teldavo_black_tech." + kind + ".link")
                .m_130940_(ChatFormatting.DARK_GRAY));
    }

    /** 覆盖塔核心。 */
    public static final RegistryObject<Block> OVERSEER_CORE = BLOCKS.register(
            "overseer_core", () -> new FacingMachineBlock(overseer(), OverseerBlockEntity::new));

    /** 区域主机：与覆盖塔核心共用同一种方块实体。 */
    public static final RegistryObject<Block> NETWORK_SCREEN = BLOCKS.register(
            "network_screen", () -> new FacingMachineBlock(overseer(), OverseerBlockEntity::new));

    /**
     * Item suppliers call the block's get(), so blocks must already be registered when items are.
     * The tooltip lambda ignores its grade argument, so every stack shows the same two lines.
     */
    public static final RegistryObject<Item> OVERSEER_CORE_ITEM = ITEMS.register(
            "overseer_core", () -> new MachineItem(OVERSEER_CORE.get(), new Item.Properties(),
                    (grade, tooltip) -> lines("overseer_core", tooltip)));
    public static final RegistryObject<Item> NETWORK_SCREEN_ITEM = ITEMS.register(
            "network_screen", () -> new MachineItem(NETWORK_SCREEN.get(), new Item.Properties(),
                    (grade, tooltip) -> lines("network_screen", tooltip)));

    /**
     * Both blocks are listed as valid blocks for this one type, so an OverseerBlockEntity can sit
     * in either of them. Any other block built with OverseerBlockEntity::new must be listed here
     * as well.
     */
    public static final RegistryObject<BlockEntityType<OverseerBlockEntity>> OVERSEER_TYPE = TYPES.register(
            "overseer", () -> BlockEntityType.Builder.m_155273_(OverseerBlockEntity::new,
                    OVERSEER_CORE.get(), NETWORK_SCREEN.get()).m_58966_(null));

    public static final RegistryObject<MenuType<OverseerMenu>> OVERSEER_MENU = MENUS.register(
            "overseer", () -> IForgeMenuType.create(OverseerMenu::new));

    /** 注册期检查：方块实体类型与菜单均已注册。 */
    public static boolean registered() {
        // Stays false until the registry events for block entity types and menus have both run.
        return OVERSEER_TYPE.isPresent() && OVERSEER_MENU.isPresent();
    }

    private static void fillTab(BuildCreativeModeTabContentsEvent event) {
        // The event fires once for every creative tab, and only the mod's own tab receives these
        // items.
        if (!event.getTabKey().equals(BlackTechBlocks.TAB.getKey())) {
            return;
        }
        // Items are added in registration order: overseer_core, then network_screen.
        for (RegistryObject<Item> item : ITEMS.getEntries()) {
            event.accept(item);
        }
    }

    /** 网格配置加载/重载时发布配置值。 */
    private static void onConfigLoad(ModConfigEvent.Loading event) {
        // The spec is compared by identity because the helper and lift configs are registered by
        // the same mod, and their events reach this listener too.
        if (event.getConfig().getSpec() == GridConfig.SPEC) {
            GridConfig.publish();
        }
    }

    private static void onConfigReload(ModConfigEvent.Reloading event) {
        // Publishing again on reload keeps the published values in step with the edited file.
        if (event.getConfig().getSpec() == GridConfig.SPEC) {
            GridConfig.publish();
        }
    }

    /** 模组总线：注册网格配置、注册表、创造栏与网格网络。 */
    public static void register(IEventBus modBus) {
        // The grid config is registered before any listener or register is attached. Its own file
        // name keeps it apart from the helpers and lifts files.
        ModLoadingContext.get().registerConfig(
                ModConfig.Type.COMMON, GridConfig.SPEC, "teldavo_black_tech-grid.toml");
        modBus.addListener(BlackTechGrid::onConfigLoad);
        modBus.addListener(BlackTechGrid::onConfigReload);
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        TYPES.register(modBus);
        MENUS.register(modBus);
        modBus.addListener(BlackTechGrid::fillTab);
        GridNetwork.register();
    }
}
