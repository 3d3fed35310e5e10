/*
 * Registers the drone dock block with its item and block entity type, plus the swarm array and six
 * job core items. Each job core is a JobCoreItem carrying a job number from 1 to 6. coreItem maps
 * a job number back to its core, so the two must be kept in step when a job is added. register
 * attaches the registers and the creative tab listener to the mod bus before any of these objects
 * is read.
 */
package com.teldavo.blacktech.content;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class BlackTechFleet {
    private BlackTechFleet() {}

    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "teldavo_black_tech");
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "teldavo_black_tech");
    public static final DeferredRegister<BlockEntityType<?>> TYPES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "teldavo_black_tech");

    /** 无人机基站：LIT 时亮度 10。 */
    public static final RegistryObject<Block> DOCK = BLOCKS.register("drone_dock",
            () -> new DroneDockBlock(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283906_)
                    .m_60913_(3.0f, 6.0f)
                    .m_60918_(SoundType.f_56743_)
                    .m_60999_()
                    .m_60953_(state -> state.m_61143_(DroneDockBlock.LIT) ? 10 : 0)));
    /**
     * The item supplier resolves DOCK lazily, so it runs only after the block is registered. The
     * item is UNCOMMON.
     */
    public static final RegistryObject<Item> DOCK_ITEM = ITEMS.register("drone_dock",
            () -> new BlockItem(DOCK.get(), new Item.Properties().m_41497_(
                    Rarity.UNCOMMON)));
    /**
     * A block entity type that is valid only for the dock block.
     */
    public static final RegistryObject<BlockEntityType<DroneDockBlockEntity>> DOCK_TYPE =
            TYPES.register("drone_dock", () -> BlockEntityType.Builder.m_155273_(
                    DroneDockBlockEntity::new, DOCK.get()).m_58966_(null));

    /** 蜂群阵列。 */
    public static final RegistryObject<Item> SWARM_ARRAY = ITEMS.register("swarm_array",
            () -> new SwarmArrayItem(new Item.Properties().m_41487_(1).m_41497_(
                    Rarity.RARE)));

    /** 任务核心，任务编号 1–6。 */
    public static final RegistryObject<Item> HARVEST_CORE = ITEMS.register("harvest_core",
            () -> new JobCoreItem(new Item.Properties().m_41487_(16).m_41497_(
                    Rarity.UNCOMMON), 1));
    public static final RegistryObject<Item> FIRE_CORE = ITEMS.register("firefighting_core",
            () -> new JobCoreItem(new Item.Properties().m_41487_(16).m_41497_(
                    Rarity.UNCOMMON), 2));
    public static final RegistryObject<Item> COURIER_CORE = ITEMS.register("courier_core",
            () -> new JobCoreItem(new Item.Properties().m_41487_(16).m_41497_(
                    Rarity.UNCOMMON), 3));
    public static final RegistryObject<Item> GATE_CORE = ITEMS.register("gatekeeper_core",
            () -> new JobCoreItem(new Item.Properties().m_41487_(16).m_41497_(
                    Rarity.UNCOMMON), 4));
    public static final RegistryObject<Item> REPAIR_CORE = ITEMS.register("repair_core",
            () -> new JobCoreItem(new Item.Properties().m_41487_(16).m_41497_(
                    Rarity.UNCOMMON), 5));
    public static final RegistryObject<Item> SOW_CORE = ITEMS.register("sowing_core",
            () -> new JobCoreItem(new Item.Properties().m_41487_(16).m_41497_(
                    Rarity.UNCOMMON), 6));

    /** 任务编号 → 对应核心；未知编号回落到采收核心。 */
    public static Item coreItem(int job) {
        // Tests 3, 4, 5, 6 and 2 in turn, and any other value, including 1, 0 or 7, falls through
        // to the harvest core. For example, coreItem(5) returns REPAIR_CORE and coreItem(-1)
        // returns HARVEST_CORE.
        return job == 3 ? COURIER_CORE.get()
                : job == 4 ? GATE_CORE.get()
                : job == 5 ? REPAIR_CORE.get()
                : job == 6 ? SOW_CORE.get()
                : job == 2 ? FIRE_CORE.get() : HARVEST_CORE.get();
    }

    private static void fillTab(BuildCreativeModeTabContentsEvent event) {
        // Only for BlackTechBlocks.TAB, where it adds everything in ITEMS: the dock item, the
        // swarm array and the six cores.
        if (!event.getTabKey().equals(BlackTechBlocks.TAB.getKey())) return;
        for (RegistryObject<Item> item : ITEMS.getEntries()) event.accept(item);
    }

    public static void register(IEventBus modBus) {
        // All three registers must attach, so that DOCK_ITEM and DOCK_TYPE can resolve DOCK once
        // the block exists.
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        TYPES.register(modBus);
        modBus.addListener(BlackTechFleet::fillTab);
    }
}
