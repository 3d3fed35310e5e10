// Replacement for the cultivation mod's `CultivationCores`: only the members this mod calls.
package com.teldavo.cultivation.registry;

import com.teldavo.cultivation.block.CultivationCoreBlock;
import com.teldavo.cultivation.block.alchemy.AlchemyCoreBlockEntity;
import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.block.formation.StorageCoreBlockEntity;
import com.teldavo.cultivation.block.refining.RefiningCoreBlockEntity;

import java.util.function.Supplier;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * The cultivation cores Black Tech feeds, links and reads (alchemy core, refining core, formation
 * core plate, storage core): their blocks, block items and block entity types, so they can stand
 * in a world.
 */
public final class CultivationCores {
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, CultivationItems.MOD_ID);
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, CultivationItems.MOD_ID);
    public static final DeferredRegister<BlockEntityType<?>> TYPES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, CultivationItems.MOD_ID);

    public static final RegistryObject<Block> ALCHEMY_CORE = core("alchemy_core", () -> CultivationCores.ALCHEMY_CORE_TYPE.get());
    public static final RegistryObject<Block> REFINING_CORE = core("refining_core", () -> CultivationCores.REFINING_CORE_TYPE.get());
    public static final RegistryObject<Block> FORMATION_CORE_PLATE = core("formation_core_plate", () -> CultivationCores.FORMATION_CORE_PLATE_TYPE.get());
    public static final RegistryObject<Block> STORAGE_CORE = core("storage_core", () -> CultivationCores.STORAGE_CORE_TYPE.get());

    public static final RegistryObject<BlockEntityType<AlchemyCoreBlockEntity>> ALCHEMY_CORE_TYPE = TYPES.register("alchemy_core",
            () -> BlockEntityType.Builder.<AlchemyCoreBlockEntity>m_155273_( // of
                    (pos, state) -> new AlchemyCoreBlockEntity(CultivationCores.ALCHEMY_CORE_TYPE.get(), pos, state),
                    ALCHEMY_CORE.get()).m_58966_(null)); // build
    public static final RegistryObject<BlockEntityType<RefiningCoreBlockEntity>> REFINING_CORE_TYPE = TYPES.register("refining_core",
            () -> BlockEntityType.Builder.<RefiningCoreBlockEntity>m_155273_( // of
                    (pos, state) -> new RefiningCoreBlockEntity(CultivationCores.REFINING_CORE_TYPE.get(), pos, state),
                    REFINING_CORE.get()).m_58966_(null)); // build
    public static final RegistryObject<BlockEntityType<FormationCorePlateBlockEntity>> FORMATION_CORE_PLATE_TYPE = TYPES.register("formation_core_plate",
            () -> BlockEntityType.Builder.<FormationCorePlateBlockEntity>m_155273_( // of
                    (pos, state) -> new FormationCorePlateBlockEntity(CultivationCores.FORMATION_CORE_PLATE_TYPE.get(), pos, state),
                    FORMATION_CORE_PLATE.get()).m_58966_(null)); // build
    public static final RegistryObject<BlockEntityType<StorageCoreBlockEntity>> STORAGE_CORE_TYPE = TYPES.register("storage_core",
            () -> BlockEntityType.Builder.<StorageCoreBlockEntity>m_155273_( // of
                    (pos, state) -> new StorageCoreBlockEntity(CultivationCores.STORAGE_CORE_TYPE.get(), pos, state),
                    STORAGE_CORE.get()).m_58966_(null)); // build

    private CultivationCores() {
    }

    private static RegistryObject<Block> core(String path, Supplier<? extends BlockEntityType<?>> type) {
        RegistryObject<Block> block = BLOCKS.register(path,
                () -> new CultivationCoreBlock(BlockBehaviour.Properties.m_284310_().m_60913_(3.0F, 6.0F), type)); // of, strength
        ITEMS.register(path, () -> new BlockItem(block.get(), new Item.Properties()));
        return block;
    }

    /** Puts the cores' blocks, items and block entity types on the mod bus. */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        TYPES.register(modBus);
    }
}
