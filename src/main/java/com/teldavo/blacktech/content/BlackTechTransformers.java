/*
 * Registers one transformer block and item for every pair of transformer kind and machine grade,
 * one block entity type shared by all of them, and one menu type. Field initialisers run in
 * declaration order: ALL is created first, TRANSFORMERS then fills it through transformer, and the
 * block entity supplier copies it into an array when the registry builds the type. register must
 * be given the mod bus for any of the deferred entries to be registered.
 */
package com.teldavo.blacktech.content;

import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * The transformers: one block and item per (kind, grade), sharing one block entity
 * type and one menu.
 */
public final class BlackTechTransformers {

    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, "teldavo_black_tech");
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "teldavo_black_tech");
    public static final DeferredRegister<BlockEntityType<?>> TYPES = DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "teldavo_black_tech");
    public static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(ForgeRegistries.MENU_TYPES, "teldavo_black_tech");

    private BlackTechTransformers() {
    }

    private static BlockBehaviour.Properties machine() {
        return BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283927_)
                .m_60913_(5.0f, 6.0f)
                .m_60918_(SoundType.f_56743_)
                .m_60999_()
                .m_60953_(FacingMachineBlock::light);
    }

    /**
     * Grades 0 to 2 keep the default rarity, grade 3 is UNCOMMON, and grade 4 or higher is RARE.
     * The two checks never both match, so at most one setter runs.
     */
    private static Item.Properties item(int grade) {
        Item.Properties properties = new Item.Properties();
        if (grade == 3) {
            properties.m_41497_(Rarity.UNCOMMON);
        }
        if (grade >= 4) {
            properties.m_41497_(Rarity.RARE);
        }
        return properties;
    }

    /** The plain transformer name at grade 0, otherwise prefixed with the grade word. */
    public static String name(int kind, int grade) {
        // WireRules.transformer maps the kind to an index into WireRules.TRANSFORMERS. Grade 0 or
        // below gives "<entry>_transformer", and grade 1 gives MachineGrades.word(1) followed by
        // an underscore and that same name.
        String plain = WireRules.TRANSFORMERS.get(WireRules.transformer(kind)) + "_transformer";
        return grade <= 0 ? plain : MachineGrades.word(grade) + "_" + plain;
    }

    /**
     * Must be declared above TRANSFORMERS, whose initialiser adds to it; if it were declared
     * later, it would still be null when transformers() runs.
     */
    private static final java.util.List<RegistryObject<Block>> ALL = new java.util.ArrayList<>();

    private static RegistryObject<Block> transformer(int kind, int grade) {
        String name = name(kind, grade);
        RegistryObject<Block> block = BLOCKS.register(name, () -> new TransformerBlock(machine(), kind, grade));
        // The tooltip callback captures this block's kind and forwards whatever grade value
        // MachineItem passes in, together with the tooltip list, to
        // TransformerBlockEntity.gradeLines.
        ITEMS.register(name, () -> new MachineItem(block.get(), item(grade),
                (g, tooltip) -> TransformerBlockEntity.gradeLines(kind, g, tooltip)));
        ALL.add(block);
        return block;
    }

    /**
     * An unmodifiable view over ALL rather than a copy, in kind-major order (every grade of kind
     * 0, then kind 1, and so on).
     */
    public static final java.util.List<RegistryObject<Block>> TRANSFORMERS = transformers();

    private static java.util.List<RegistryObject<Block>> transformers() {
        for (int kind = 0; kind < WireRules.TRANSFORMERS.size(); kind++) {
            for (int grade = 0; grade < MachineGrades.count(); grade++) {
                transformer(kind, grade);
            }
        }
        return java.util.Collections.unmodifiableList(ALL);
    }

    /**
     * Built lazily, so blocks() runs only when the registry creates the type, after every
     * transformer block entry has been added.
     */
    public static final RegistryObject<BlockEntityType<TransformerBlockEntity>> CURRENT_TRANSFORMER =
            TYPES.register("current_transformer", () -> BlockEntityType.Builder.m_155273_(TransformerBlockEntity::new, blocks()).m_58966_(null));

    private static net.minecraft.world.level.block.Block[] blocks() {
        // Resolves each registry entry to its block at the time the supplier runs, keeping the
        // order of ALL.
        net.minecraft.world.level.block.Block[] out = new net.minecraft.world.level.block.Block[ALL.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = ALL.get(i).get();
        }
        return out;
    }

    public static final RegistryObject<MenuType<TransformerMenu>> CURRENT_TRANSFORMER_MENU =
            MENUS.register("current_transformer", () -> IForgeMenuType.create(TransformerMenu::new));

    private static void fillTab(BuildCreativeModeTabContentsEvent event) {
        if (!event.getTabKey().equals(BlackTechBlocks.TAB.getKey())) {
            return;
        }
        for (RegistryObject<Item> item : ITEMS.getEntries()) {
            event.accept(item);
        }
    }

    /**
     * All four registers and the tab listener must be attached here; a register left unattached
     * would never add its entries.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        TYPES.register(modBus);
        MENUS.register(modBus);
        modBus.addListener(BlackTechTransformers::fillTab);
    }
}
