/*
 * Registers the broadband content: the Chest Adapter block with its item, block entity type and
 * menu; one module item that the creative tab lists once for each stone name; five Meridian Uplink
 * grades; and five Heavenly Ear Array items. Each uplink is created through uplink(), which
 * records its block in UPLINK_BLOCKS so that one block entity type can later be bound to every
 * grade. register() attaches the four registers, the tab listener, a common config file and a
 * server-stop listener that clears BroadbandIndex.
 */
package com.teldavo.blacktech.content;

import com.teldavo.blacktech.config.BroadbandConfig;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import org.jetbrains.annotations.Nullable;

/**
 * Broadband content: the Chest Adapter, broadband modules, the tiered Meridian Uplinks
 * and the Heavenly Ear Arrays.
 */
public final class BlackTechBroadband {
    private BlackTechBroadband() {}

    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "teldavo_black_tech");
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "teldavo_black_tech");
    public static final DeferredRegister<BlockEntityType<?>> TYPES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "teldavo_black_tech");
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(ForgeRegistries.MENU_TYPES, "teldavo_black_tech");

    /**
     * Returns new properties for each uplink block. The adapter block builds the same chain
     * inline, with one extra call, so the two never share a builder.
     */
    private static BlockBehaviour.Properties uplinkProperties() {
        return BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283906_)
                .m_60913_(3f, 6f)
                .m_60918_(SoundType.f_56743_);
    }

    // === Chest Adapter and broadband module ===

    public static final String ADAPTER = "chest_adapter";
    /**
     * These names serve as registry names in several registers at once. ADAPTER names a block, an
     * item, a block entity type and a menu, which works because each registry has its own set of
     * names.
     */
    public static final String MODULE = "broadband_module";
    public static final String UPLINK = "meridian_uplink";

    public static final RegistryObject<Block> ADAPTER_BLOCK = BLOCKS.register(ADAPTER, () -> new ChestAdapterBlock(
            BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283906_)
                    .m_60913_(3f, 6f)
                    .m_60918_(SoundType.f_56743_)
                    .m_60955_()));

    public static final RegistryObject<Item> ADAPTER_ITEM = ITEMS.register(ADAPTER, () ->
            new BlockItem(ADAPTER_BLOCK.get(), new Item.Properties()) {
                // Adds one grey, translated usage line to the tooltip, whatever the stack, level
                // or flag.
                @Override
                public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tip,
                                    TooltipFlag flag) {
                    // usage hint
                    tip.add(Component.m_237115_("tooltip.teldavo_black_tech.chest_adapter.how")
                            .m_130940_(ChatFormatting.GRAY));
                }
            });

    public static final RegistryObject<Item> MODULE_ITEM = ITEMS.register(MODULE, () ->
            new BroadbandModuleItem(new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC)));

    // === Meridian Uplink: one block and item per grade, sharing one block entity type ===
    private static final List<RegistryObject<Block>> UPLINK_BLOCKS = new ArrayList<>();

    /**
     * Registers one grade: a block and an item under the same name, both carrying the tier. Tier 4
     * and above is RARE, tier 3 is UNCOMMON and lower tiers get default properties, so
     * uplink(name, 3) yields an UNCOMMON item.
     */
    private static RegistryObject<Block> uplink(String name, int tier) {
        RegistryObject<Block> block = BLOCKS.register(name, () -> new MeridianUplinkBlock(uplinkProperties(), tier));
        // The item supplier captures the RegistryObject rather than a Block, so block.get() runs
        // only during item registration, after the blocks exist.
        ITEMS.register(name, () -> new MeridianUplinkItem(block.get(), tier,
                tier >= 4 ? new Item.Properties().m_41497_(Rarity.RARE)
                        : tier == 3 ? new Item.Properties().m_41497_(Rarity.UNCOMMON)
                        : new Item.Properties()));
        // The block is recorded at class initialisation, although it is built later; this list is
        // how UPLINK_TYPE learns every grade.
        UPLINK_BLOCKS.add(block);
        return block;
    }

    public static final RegistryObject<Block> MERIDIAN_UPLINK = uplink(UPLINK, 0);
    public static final RegistryObject<Block> MID_MERIDIAN_UPLINK = uplink("mid_meridian_uplink", 1);
    public static final RegistryObject<Block> HIGH_MERIDIAN_UPLINK = uplink("high_meridian_uplink", 2);
    public static final RegistryObject<Block> SUPREME_MERIDIAN_UPLINK = uplink("supreme_meridian_uplink", 3);
    public static final RegistryObject<Block> IMMORTAL_MERIDIAN_UPLINK = uplink("immortal_meridian_uplink", 4);

    /**
     * Takes an immutable copy after the five uplink() calls. Static fields initialise in text
     * order, so moving this line above them would leave the copy empty.
     */
    public static final List<RegistryObject<Block>> MERIDIAN_UPLINKS = List.copyOf(UPLINK_BLOCKS);

    /** The Heavenly Ear Array, one item per grade. */
    public static final String EAR = "heavenly_ear_array";
    /**
     * The rarity goes from UNCOMMON for tiers 0 and 1, to RARE for tiers 2 and 3, to EPIC for tier
     * 4. The calls to ear work here because ITEMS is already initialised.
     */
    public static final List<RegistryObject<Item>> EARS = List.of(
            ear(EAR, 0),
            ear("mid_heavenly_ear_array", 1),
            ear("high_heavenly_ear_array", 2),
            ear("supreme_heavenly_ear_array", 3),
            ear("immortal_heavenly_ear_array", 4));

    private static RegistryObject<Item> ear(String name, int tier) {
        return ITEMS.register(name, () -> new HeavenlyEarArrayItem(tier,
                new Item.Properties().m_41497_(tier >= 4 ? Rarity.EPIC : tier >= 2 ? Rarity.RARE : Rarity.UNCOMMON)));
    }

    /**
     * One type serves every uplink grade. Its supplier runs at block entity type registration,
     * after the blocks, so each entry in UPLINK_BLOCKS resolves to a built block.
     */
    public static final RegistryObject<BlockEntityType<MeridianUplinkBlockEntity>> UPLINK_TYPE =
            TYPES.register(UPLINK, () -> BlockEntityType.Builder
                    .m_155273_(MeridianUplinkBlockEntity::new,
                            UPLINK_BLOCKS.stream().map(RegistryObject::get).toArray(Block[]::new))
                    .m_58966_(null));

    public static final RegistryObject<BlockEntityType<ChestAdapterBlockEntity>> ADAPTER_TYPE = TYPES.register(ADAPTER,
            () -> BlockEntityType.Builder.m_155273_(ChestAdapterBlockEntity::new, ADAPTER_BLOCK.get()).m_58966_(null));

    public static final RegistryObject<MenuType<ChestAdapterMenu>> ADAPTER_MENU = MENUS.register(ADAPTER,
            () -> IForgeMenuType.create(ChestAdapterMenu::new));

    /**
     * Returns true only after registration has filled in both the adapter block entity type and
     * the adapter menu; before that, or if either entry is missing, it returns false.
     */
    public static boolean registered() {
        return ADAPTER_TYPE.isPresent() && ADAPTER_MENU.isPresent();
    }

    /** File the adapter, one module per stone and the uplinks into the shared teldavo_black_tech tab. */
    private static void fillTab(BuildCreativeModeTabContentsEvent event) {
        // Every tab except the shared one kept by BlackTechBlocks is skipped.
        if (!event.getTabKey().equals(BlackTechBlocks.TAB.getKey())) return;
        event.accept(ADAPTER_ITEM);
        // Adds one module stack per stone name from BroadbandRules, built by
        // BroadbandModuleItem.of and shown in both the parent tab and search. An empty stone list
        // adds no modules.
        for (String name : BroadbandRules.stones()) {
            event.m_246267_(
                    BroadbandModuleItem.of(MODULE_ITEM.get(), name),
                    CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
        }
        // Uplinks are added in grade order. The ear arrays are not added by this method.
        for (var block : MERIDIAN_UPLINKS) event.m_246326_(block.get());
    }

    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        TYPES.register(modBus);
        MENUS.register(modBus);
        modBus.addListener(BlackTechBroadband::fillTab);
        // The common config is registered under its own file name, apart from the mod's other
        // config files.
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, BroadbandConfig.SPEC,
                "teldavo_black_tech-broadband.toml");
        // clear the index when the server stops
        MinecraftForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> BroadbandIndex.clear());
    }
}
