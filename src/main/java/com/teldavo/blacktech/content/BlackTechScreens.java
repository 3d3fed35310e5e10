/*
 * Builds two grids of screen blocks, ordinary and full size, with one block and one item for every
 * kind in ScreenRules.KINDS and every grade below MachineGrades.count(). Both grids are kept per
 * kind, so lookups by kind and grade, all() and the creative tab can walk them. One block-entity
 * type covers every block in both grids, and two menu types and the signal link item are
 * registered beside it. register must be given the mod event bus, and every lookup that calls
 * get() on a RegistryObject works only once Forge has filled that registry.
 */
package com.teldavo.blacktech.content;

import com.teldavo.blacktech.config.ScreenConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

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

/**
 * Registers the screens: one ordinary and one full-size block per kind and
 * grade, their items, the block-entity type they all share, the two screen
 * menus and the signal link.
 */
public final class BlackTechScreens {

    private BlackTechScreens() {}

    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "teldavo_black_tech");
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "teldavo_black_tech");
    public static final DeferredRegister<BlockEntityType<?>> TYPES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "teldavo_black_tech");
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(ForgeRegistries.MENU_TYPES, "teldavo_black_tech");

    /**
     * Builds a new properties object on every call, so each screen block's supplier gets its own
     * copy of the same settings.
     */
    private static BlockBehaviour.Properties screen() {
        return BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283927_)
                .m_60978_(1.0f)
                .m_60918_(SoundType.f_56744_)
                .m_60955_();
    }

    // Blocks per kind, indexed by grade, and their items in registration order.
    private static final Map<String, List<RegistryObject<Block>>> SCREEN_BLOCKS = new LinkedHashMap<>();
    /**
     * Filled kind by kind and, within a kind, grade by grade; fillTab hands the items to the tab
     * in exactly this order.
     */
    private static final List<RegistryObject<Item>> SCREEN_ITEMS = new ArrayList<>();
    /**
     * Same shape as SCREEN_BLOCKS, for the full-size grid; LinkedHashMap keeps the kinds in KINDS
     * order for all() and SCREEN_TYPE.
     */
    private static final Map<String, List<RegistryObject<Block>>> FULL_BLOCKS = new LinkedHashMap<>();
    private static final List<RegistryObject<Item>> FULL_ITEMS = new ArrayList<>();

    static {
        // Runs at class load, before register(modBus) can run, so every block and item is already
        // queued in BLOCKS and ITEMS when those registers are attached. The suppliers run later,
        // when Forge fills each registry.
        for (String kind : ScreenRules.KINDS) {
            List<RegistryObject<Block>> grades = new ArrayList<>();
            for (int grade = 0; grade < MachineGrades.count(); grade++) {
                final int g = grade;
                // Ordinary and full-size names come from different ScreenRules functions; if they
                // ever produced the same name, BLOCKS and ITEMS would each get a duplicate entry
                // and Forge would reject it.
                String name = ScreenRules.blockName(kind, grade);
                RegistryObject<Block> block = BLOCKS.register(name,
                        () -> new ScreenBlock(screen(), kind, g));
                grades.add(block);
                // The item supplier resolves its block with block.get(), which works because Forge
                // fills the block registry before the item registry.
                SCREEN_ITEMS.add(ITEMS.register(name,
                        () -> new ScreenItem(block.get(), kind, g,
                                new Item.Properties()
                                        .m_41497_(BlackTechBattlesuit.rarity(g)))));
            }
            // The list index equals the grade: with three grades, grades 0, 1 and 2 sit at indexes
            // 0, 1 and 2. The list cannot be changed afterwards.
            SCREEN_BLOCKS.put(kind, Collections.unmodifiableList(grades));
        }
        for (String kind : ScreenRules.KINDS) {
            List<RegistryObject<Block>> grades = new ArrayList<>();
            for (int grade = 0; grade < MachineGrades.count(); grade++) {
                final int g = grade;
                String name = ScreenRules.fullName(kind, grade);
                RegistryObject<Block> block = BLOCKS.register(name,
                        () -> new ScreenBlock(screen(), kind, g, true));
                grades.add(block);
                FULL_ITEMS.add(ITEMS.register(name,
                        () -> new ScreenItem(block.get(), kind, g,
                                new Item.Properties()
                                        .m_41497_(BlackTechBattlesuit.rarity(g)))));
            }
            FULL_BLOCKS.put(kind, Collections.unmodifiableList(grades));
        }
    }

    /**
     * One type serves every screen. When block-entity types are registered, the supplier chains
     * the ordinary grid and then the full grid, flattens the per-kind lists and resolves each
     * block.
     */
    public static final RegistryObject<BlockEntityType<ScreenBlockEntity>> SCREEN_TYPE =
            TYPES.register("screen", () -> BlockEntityType.Builder.m_155273_(
                            ScreenBlockEntity::new,
                            Stream.concat(SCREEN_BLOCKS.values().stream(),
                                            FULL_BLOCKS.values().stream())
                                    .flatMap(List::stream)
                                    .map(RegistryObject::get)
                                    .toArray(Block[]::new))
                    .m_58966_(null));

    public static final RegistryObject<MenuType<ScreenMenu>> SCREEN_MENU =
            MENUS.register("screen", () -> IForgeMenuType.create(ScreenMenu::new));

    public static final RegistryObject<MenuType<ScreenStoreMenu>> STORE_MENU =
            MENUS.register("screen_inventory", () -> IForgeMenuType.create(ScreenStoreMenu::new));

    public static final RegistryObject<Item> SIGNAL_LINK = ITEMS.register("signal_link",
            () -> new SignalLinkItem(new Item.Properties().m_41487_(1)));

    /** The ordinary screen block of a kind, with the grade clamped to the known grades. */
    public static Block block(String kind, int grade) {
        // If the kind is missing from SCREEN_BLOCKS, get(kind) returns null and this line throws
        // NullPointerException. The grade goes through MachineGrades.Rules.clamp before indexing.
        return SCREEN_BLOCKS.get(kind)
                .get(MachineGrades.Rules.clamp(grade, MachineGrades.count())).get();
    }

    /** The full-size screen block of a kind, with the grade clamped to the known grades. */
    public static Block full(String kind, int grade) {
        return FULL_BLOCKS.get(kind)
                .get(MachineGrades.Rules.clamp(grade, MachineGrades.count())).get();
    }

    /** Every screen there is, ordinary and full size. */
    public static List<Block> all() {
        // Returns a new mutable list on each call: ordinary screens by kind and then grade,
        // followed by the full-size ones in the same order.
        List<Block> out = new ArrayList<>();
        for (List<RegistryObject<Block>> grades : SCREEN_BLOCKS.values()) {
            for (RegistryObject<Block> one : grades) {
                out.add(one.get());
            }
        }
        for (List<RegistryObject<Block>> grades : FULL_BLOCKS.values()) {
            for (RegistryObject<Block> one : grades) {
                out.add(one.get());
            }
        }
        return out;
    }

    /** Whether the screen block-entity type and both menus are registered. */
    public static boolean registered() {
        // isPresent lets callers test readiness without the exception that get() would throw
        // before registration.
        return SCREEN_TYPE.isPresent() && SCREEN_MENU.isPresent() && STORE_MENU.isPresent();
    }

    /** Creative tab: the signal link first, then the ordinary screens, then the full-size ones. */
    private static void fillTab(BuildCreativeModeTabContentsEvent event) {
        // The event fires once per creative tab, and every tab other than the mod's own is left
        // untouched.
        if (!event.getTabKey().equals(BlackTechBlocks.TAB.getKey())) {
            return;
        }
        event.accept(SIGNAL_LINK);
        for (RegistryObject<Item> item : SCREEN_ITEMS) {
            event.accept(item);
        }
        for (RegistryObject<Item> item : FULL_ITEMS) {
            event.accept(item);
        }
    }

    /** Publishes the screen settings whenever their config file is loaded or reloaded. */
    private static void onConfigLoad(ModConfigEvent.Loading event) {
        // Specs are compared by identity, so configs from other files are ignored. Loading and
        // Reloading are separate event types, which is why two listeners do the same work.
        if (event.getConfig().getSpec() == ScreenConfig.SPEC) {
            ScreenConfig.publish();
        }
    }

    private static void onConfigReload(ModConfigEvent.Reloading event) {
        if (event.getConfig().getSpec() == ScreenConfig.SPEC) {
            ScreenConfig.publish();
        }
    }

    public static void register(IEventBus modBus) {
        ModLoadingContext.get().registerConfig(
                ModConfig.Type.COMMON, ScreenConfig.SPEC, "teldavo_black_tech-screens.toml");
        modBus.addListener(BlackTechScreens::onConfigLoad);
        modBus.addListener(BlackTechScreens::onConfigReload);
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        TYPES.register(modBus);
        MENUS.register(modBus);
        modBus.addListener(BlackTechScreens::fillTab);
        TerminalNetwork.register();
    }
}
