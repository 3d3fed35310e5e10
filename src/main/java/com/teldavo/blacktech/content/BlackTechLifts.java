/*
 * Registers the lift content: a lift_stop block with a plain block item, a platform item, a
 * single-stack remote and the lift_platform entity type. register(modBus) attaches the block, item
 * and entity registers and fills the mod's creative tab with every item here. It also hooks
 * LiftPlatform::onMount on the game event bus and registers the lifts config file.
 */
package com.teldavo.blacktech.content;

import com.teldavo.blacktech.config.LiftConfig;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** 工业电梯集合：停靠站方块、平台物品、遥控器与升降平台实体，以及电梯配置。 */
public final class BlackTechLifts {
    private BlackTechLifts() {}

    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "teldavo_black_tech");
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "teldavo_black_tech");
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "teldavo_black_tech");

    /** 平台追踪：10 区块客户端追踪范围、每 tick 同步一次。 */
    private static final int TRACKING_CHUNKS = 10;
    private static final int UPDATE_TICKS = 1;

    /**
     * The stop's light is delegated to LiftStopBlock::light.
     */
    public static final RegistryObject<Block> STOP = BLOCKS.register(
            "lift_stop", () -> new LiftStopBlock(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283906_).m_60913_(3.0F, 6.0F).m_60918_(SoundType.f_56743_)
                    .m_60999_().m_60953_(LiftStopBlock::light)));
    /**
     * The block and its item share the name lift_stop without clashing, because they live in
     * different registries. The same holds for the lift_platform item and entity.
     */
    public static final RegistryObject<Item> STOP_ITEM = ITEMS.register(
            "lift_stop", () -> new BlockItem(STOP.get(), new Item.Properties()));

    public static final RegistryObject<Item> PLATFORM_ITEM = ITEMS.register(
            "lift_platform", () -> new LiftPlatformItem(new Item.Properties().m_41497_(Rarity.UNCOMMON)));

    /** 遥控器，不可堆叠。 */
    public static final RegistryObject<Item> REMOTE = ITEMS.register(
            "lift_remote", () -> new LiftRemoteItem(new Item.Properties().m_41487_(1)));

    /**
     * Built with 3.0F and 0.5F, the tracking range and update interval defined above, and the id
     * teldavo_black_tech:lift_platform, which matches the namespace plus the registry name.
     */
    public static final RegistryObject<EntityType<LiftPlatform>> PLATFORM = ENTITIES.register(
            "lift_platform", () -> EntityType.Builder.<LiftPlatform>m_20704_(LiftPlatform::new, MobCategory.MISC)
                    .m_20699_(3.0F, 0.5F)
                    .m_20719_()
                    .m_20702_(TRACKING_CHUNKS).m_20717_(UPDATE_TICKS)
                    .m_20712_("teldavo_black_tech:lift_platform"));

    private static void fillTab(BuildCreativeModeTabContentsEvent event) {
        if (!event.getTabKey().equals(BlackTechBlocks.TAB.getKey())) {
            return;
        }
        // Items are added in registration order: lift_stop, lift_platform, lift_remote.
        for (RegistryObject<Item> item : ITEMS.getEntries()) {
            event.accept(item);
        }
    }

    /** 模组总线：注册方块、物品、实体与创造栏，挂上骑乘监听并注册电梯配置。 */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        ENTITIES.register(modBus);
        modBus.addListener(BlackTechLifts::fillTab);
        // onMount goes on the game event bus rather than the mod bus, because mounting is a
        // gameplay event, not a loading event.
        MinecraftForge.EVENT_BUS.addListener(LiftPlatform::onMount);
        ModLoadingContext.get().registerConfig(
                ModConfig.Type.COMMON, LiftConfig.SPEC, "teldavo_black_tech-lifts.toml");
    }
}
