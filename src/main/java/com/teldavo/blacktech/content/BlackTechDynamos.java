/*
 * Registers three generator blocks, their plain block items and one block entity type that all
 * three share. Each block is a DynamoBlock, told apart by the trailing int 0, 1 or 2 along with
 * its own strength, map colour and sound. The items and the block entity type resolve the blocks
 * lazily in their suppliers. So register must be called with the mod bus before any of these
 * objects is read, and fillTab then places the items in the shared tab.
 */
package com.teldavo.blacktech.content;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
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

public final class BlackTechDynamos {
    private BlackTechDynamos() {}

    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "teldavo_black_tech");
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "teldavo_black_tech");
    public static final DeferredRegister<BlockEntityType<?>> TYPES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "teldavo_black_tech");

    /** 手摇发电机 */
    public static final RegistryObject<Block> HAND_CRANK_DYNAMO = BLOCKS.register("hand_crank_dynamo",
            () -> new DynamoBlock(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283825_)
                    .m_60913_(2.0f, 3.0f)
                    .m_60918_(SoundType.f_56736_), 0));

    /** 木人桩发电机 */
    public static final RegistryObject<Block> STRIKING_DUMMY = BLOCKS.register("striking_dummy",
            () -> new DynamoBlock(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283906_)
                    .m_60913_(10.0f, 10.0f)
                    .m_60918_(SoundType.f_56743_)
                    .m_60999_(), 1));

    /** 太极发电机 */
    public static final RegistryObject<Block> TAIJI_DYNAMO = BLOCKS.register("taiji_dynamo",
            () -> new DynamoBlock(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283942_)
                    .m_60913_(3.0f, 6.0f)
                    .m_60918_(SoundType.f_56742_)
                    .m_60999_(), 2));

    /**
     * The item suppliers call get() on their block, so they depend on the blocks being registered
     * first. All three items use default Properties.
     */
    public static final RegistryObject<Item> HAND_CRANK_DYNAMO_ITEM = ITEMS.register("hand_crank_dynamo",
            () -> new BlockItem(HAND_CRANK_DYNAMO.get(), new Item.Properties()));

    public static final RegistryObject<Item> STRIKING_DUMMY_ITEM = ITEMS.register("striking_dummy",
            () -> new BlockItem(STRIKING_DUMMY.get(), new Item.Properties()));

    public static final RegistryObject<Item> TAIJI_DYNAMO_ITEM = ITEMS.register("taiji_dynamo",
            () -> new BlockItem(TAIJI_DYNAMO.get(), new Item.Properties()));

    /**
     * One type lists all three blocks, so every dynamo's block entity is a DynamoBlockEntity. A
     * further dynamo block would have to be added to this list.
     */
    public static final RegistryObject<BlockEntityType<DynamoBlockEntity>> DYNAMO_TYPE =
            TYPES.register("dynamo", () -> BlockEntityType.Builder.m_155273_(
                    DynamoBlockEntity::new,
                    HAND_CRANK_DYNAMO.get(), STRIKING_DUMMY.get(), TAIJI_DYNAMO.get()
            ).m_58966_(null));

    private static void fillTab(BuildCreativeModeTabContentsEvent event) {
        // Ignores every tab except BlackTechBlocks.TAB, then adds all three items.
        if (!event.getTabKey().equals(BlackTechBlocks.TAB.getKey())) return;
        for (RegistryObject<Item> item : ITEMS.getEntries()) event.accept(item);
    }

    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        TYPES.register(modBus);
        modBus.addListener(BlackTechDynamos::fillTab);
    }
}
