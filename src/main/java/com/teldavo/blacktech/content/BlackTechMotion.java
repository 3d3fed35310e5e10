/*
 * Registers two blocks, rotor and hinge, with plain block items and one block entity type they
 * share. A listener puts both items on the mod's main tab.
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

/**
 * Registers the rotor and hinge blocks, their items and their shared block
 * entity type.
 */
public final class BlackTechMotion {

    private BlackTechMotion() {}

    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(
            ForgeRegistries.BLOCKS, "teldavo_black_tech");
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(
            ForgeRegistries.ITEMS, "teldavo_black_tech");
    public static final DeferredRegister<BlockEntityType<?>> TYPES = DeferredRegister.create(
            ForgeRegistries.BLOCK_ENTITY_TYPES, "teldavo_black_tech");

    /**
     * Returns new properties on each call. The second float and sound match BlackTechMatter's
     * machines, but the map colour differs and there is no light function.
     */
    private static BlockBehaviour.Properties motion() {
        return BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283906_)
                .m_60913_(5.0f, 6.0f)
                .m_60918_(SoundType.f_56743_)
                .m_60999_();
    }

    /**
     * The boolean is the only difference between rotor and hinge; the hinge passes true.
     */
    public static final RegistryObject<Block> ROTOR = BLOCKS.register("rotor",
            () -> new MotionBlock(motion(), false));

    /**
     * A plain BlockItem with rarity set to uncommon. get() is inside the supplier because the
     * block exists only after block registration.
     */
    public static final RegistryObject<Item> ROTOR_ITEM = ITEMS.register("rotor",
            () -> new BlockItem(ROTOR.get(), new Item.Properties().m_41497_(Rarity.UNCOMMON)));

    public static final RegistryObject<Block> HINGE = BLOCKS.register("hinge",
            () -> new MotionBlock(motion(), true));

    public static final RegistryObject<Item> HINGE_ITEM = ITEMS.register("hinge",
            () -> new BlockItem(HINGE.get(), new Item.Properties().m_41497_(Rarity.UNCOMMON)));

    /**
     * Registered as motion rather than after either block, and bound to both, so one
     * MotionBlockEntity class backs the rotor and the hinge.
     */
    public static final RegistryObject<BlockEntityType<MotionBlockEntity>> TYPE = TYPES.register("motion",
            () -> BlockEntityType.Builder.m_155273_(MotionBlockEntity::new, ROTOR.get(), HINGE.get()).m_58966_(null));

    //--- live on the main tab ---//
    private static void fillTab(final BuildCreativeModeTabContentsEvent event) {
        // Same check as BlackTechMatter.fillTab: both listeners add to the one tab, and each adds
        // only its own ITEMS.
        if (!event.getTabKey().equals(BlackTechBlocks.TAB.getKey())) {
            return;
        }
        for (RegistryObject<Item> item : ITEMS.getEntries()) {
            event.accept(item);
        }
    }

    /**
     * Must be called once with the mod event bus; without it the blocks, items, type and tab
     * entries are never created.
     */
    public static void register(final IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        TYPES.register(modBus);
        modBus.addListener(BlackTechMotion::fillTab);
    }
}
