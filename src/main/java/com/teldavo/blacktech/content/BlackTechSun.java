/*
 * Registers the stone dump block, its item and block entity type, and one block and item per
 * SunRules.STEP_DOWNS name, all step-down blocks sharing a single block entity type. Static fields
 * are initialised in textual order. STEPS must exist before STEP_DOWNS calls stepDowns, which
 * fills it, and STEP_DOWN_TYPE's supplier reads STEPS only when that type is created, after the
 * blocks. register attaches the three registers and the tab listener to the mod bus.
 */
package com.teldavo.blacktech.content;

import java.util.ArrayList;
import java.util.List;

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

/**
 * Registers the stone dump and the step-down transformers, with their items
 * and block entity types.
 */
public final class BlackTechSun {

    private BlackTechSun() {
    }

    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "teldavo_black_tech");
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "teldavo_black_tech");
    public static final DeferredRegister<BlockEntityType<?>> TYPES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "teldavo_black_tech");

    /** Block properties shared by these machines. */
    private static BlockBehaviour.Properties reactor() {
        // Returns a new Properties object each call, so each block configures its own.
        return BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283906_).m_60913_(5.0F, 12.0F)
                .m_60918_(SoundType.f_56725_).m_60999_();
    }

    /** Gives off light while lit. */
    public static final net.minecraftforge.registries.RegistryObject<Block> DUMP =
            BLOCKS.register("stone_dump", () -> new StoneDumpBlock(
                    reactor().m_60953_(state -> state.m_61143_(StoneDumpBlock.LIT) ? 15 : 0)));

    public static final net.minecraftforge.registries.RegistryObject<Item> DUMP_ITEM =
            ITEMS.register("stone_dump",
                    () -> new net.minecraft.world.item.BlockItem(DUMP.get(),
                            new Item.Properties().m_41497_(net.minecraft.world.item.Rarity.RARE)));

    /**
     * The supplier calls DUMP.get(), so it must run only after the block has been created.
     */
    public static final net.minecraftforge.registries.RegistryObject<BlockEntityType<StoneDumpBlockEntity>> DUMP_TYPE =
            TYPES.register("stone_dump", () -> BlockEntityType.Builder
                    .m_155273_(StoneDumpBlockEntity::new, DUMP.get()).m_58966_(null));

    /** Every step-down transformer, in the order of {@code SunRules.STEP_DOWNS}. */
    private static final List<RegistryObject<Block>> STEPS = new ArrayList<>();

    public static final List<RegistryObject<Block>> STEP_DOWNS = stepDowns();

    private static List<RegistryObject<Block>> stepDowns() {
        for (int kind = 0; kind < SunRules.STEP_DOWNS.size(); kind++) {
            // A per-iteration copy lets the lambda capture the index; each StepDownBlock gets its
            // position in SunRules.STEP_DOWNS. Example: a name "a" registers block and item
            // "a_transformer".
            int k = kind;
            String name = SunRules.STEP_DOWNS.get(kind) + "_transformer";
            RegistryObject<Block> block = BLOCKS.register(name,
                    () -> new StepDownBlock(reactor(), k));
            ITEMS.register(name, () -> new net.minecraft.world.item.BlockItem(block.get(),
                    new Item.Properties().m_41497_(net.minecraft.world.item.Rarity.EPIC)));
            STEPS.add(block);
        }
        // STEP_DOWNS is a read-only view over the same list.
        return java.util.Collections.unmodifiableList(STEPS);
    }

    /**
     * One type serves every step-down block; stepBlocks is called only when the registry builds
     * this type.
     */
    public static final net.minecraftforge.registries.RegistryObject<BlockEntityType<StepDownBlockEntity>> STEP_DOWN_TYPE =
            TYPES.register("step_down_transformer", () -> BlockEntityType.Builder
                    .m_155273_(StepDownBlockEntity::new, stepBlocks()).m_58966_(null));

    /**
     * Resolves every step-down RegistryObject, so it works only after all of those blocks have
     * been created.
     */
    private static net.minecraft.world.level.block.Block[] stepBlocks() {
        net.minecraft.world.level.block.Block[] out = new net.minecraft.world.level.block.Block[STEPS.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = STEPS.get(i).get();
        }
        return out;
    }

    private static void fillTab(BuildCreativeModeTabContentsEvent event) {
        if (!event.getTabKey().equals(BlackTechBlocks.TAB.getKey())) {
            return;
        }
        // The dump item and every transformer item go into the mod's tab.
        for (RegistryObject<Item> item : ITEMS.getEntries()) {
            event.accept(item);
        }
    }

    /**
     * Call once with the mod bus; the block entity types need the blocks registered through the
     * same call.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        TYPES.register(modBus);
        modBus.addListener(BlackTechSun::fillTab);
    }
}
