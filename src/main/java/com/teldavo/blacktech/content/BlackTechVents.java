/*
 * Registers the vent family: a duct block and item for every pair of vent kind and grade 0 to 4,
 * one vent segment, five hatches, a hatch ladder block, five fans, crafting part items for each
 * grade, and a block entity type for ducts, the segment, hatches and fans. Each per-grade helper
 * registers its block and item and records the block in a private list. The matching block entity
 * type later turns that list into an array when the registry builds it. Field initialisers depend
 * on declaration order, because each private list must exist before the public field whose
 * initialiser fills it. VentItem supplies the tooltips, and ticker drives only duct entities on
 * the server.
 */
package com.teldavo.blacktech.content;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * The vent block family: ducts, the vent segment, hatches and their ladder, fans,
 * the crafting parts and their block entity types.
 */
public final class BlackTechVents {

    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, "teldavo_black_tech");
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "teldavo_black_tech");
    public static final DeferredRegister<BlockEntityType<?>> TYPES = DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "teldavo_black_tech");

    private BlackTechVents() {
    }

    /**
     * Ignores its three arguments and always answers false; its Object parameters let one method
     * reference serve the three three-argument block checks in duct(MapColor).
     */
    private static boolean never(Object state, Object level, Object pos) {
        return false;
    }

    /**
     * Duct properties: not occluding, and never a redstone conductor, suffocating,
     * view-blocking or a valid spawn.
     */
    private static BlockBehaviour.Properties duct(MapColor colour) {
        return BlockBehaviour.Properties.m_284310_()
                .m_284180_(colour)
                .m_60913_(4.0f, 6.0f)
                .m_60918_(SoundType.f_56743_)
                .m_60999_()
                .m_60955_()
                .m_60922_((state, level, pos, type) -> false)
                .m_60924_(BlackTechVents::never)
                .m_60960_(BlackTechVents::never)
                .m_60971_(BlackTechVents::never);
    }

    /**
     * Same ladder as the transformers: grades below 3 keep the default rarity, 3 is UNCOMMON, and
     * 4 and up are RARE.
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

    /**
     * Every name in this class, for ducts, hatches, fans and parts, goes through this one
     * delegate, so they all share OxygenRules' naming scheme.
     */
    public static String blockName(String kind, int grade) {
        return OxygenRules.blockName(kind, grade);
    }

    /** Block item whose tooltip describes the duct, hatch, fan or segment it places. */
    public static class VentItem extends net.minecraft.world.item.BlockItem {

        public VentItem(Block block, Item.Properties properties) {
            super(block, properties);
        }

        @Override
        public void m_7373_(ItemStack stack, Level level, java.util.List<Component> lines, TooltipFlag flag) {
            // The superclass lines come first and the vent lines are appended after them.
            // Translation keys are built as "tooltip.", the namespace, a dot, then the suffix.
            super.m_7373_(stack, level, lines, flag);
            String ns = "teldavo_black_tech";
            // The branch depends on the placed block's class. A duct of a kind named "x" in
            // VentRules.KINDS, for example, uses the key tooltip.teldavo_black_tech.x, followed
            // by its grade's line rate.
            if (m_40614_() instanceof DuctBlock duct) {
                lines.add(Component.m_237115_("tooltip." + ns + "." + VentRules.KINDS.get(duct.kind())));
                lines.add(Component.m_237110_("tooltip." + ns + ".duct.rate",
                        MachineMenu.figure(VentRules.lineRate(duct.grade()))));
                lines.add(Component.m_237115_("tooltip." + ns + ".duct.crawl"));
            } else if (m_40614_() instanceof VentHatchBlock hatch) {
                lines.add(Component.m_237115_("tooltip." + ns + ".vent_hatch"));
                lines.add(Component.m_237110_("tooltip." + ns + ".duct.rate",
                        MachineMenu.figure(VentRules.lineRate(hatch.grade()))));
                // The ladder line always shows a fixed figure of 10, whatever the hatch grade.
                lines.add(Component.m_237110_("tooltip." + ns + ".vent_hatch.ladder",
                        MachineMenu.figure(10L)));
            } else if (m_40614_() instanceof FanBlock fan) {
                lines.add(Component.m_237115_("tooltip." + ns + ".vent_fan"));
                // The fan line takes two arguments, the grade's fan rate and its draw, both
                // formatted by MachineMenu.figure.
                lines.add(Component.m_237110_("tooltip." + ns + ".vent_fan.rate",
                        MachineMenu.figure(VentRules.fanRate(fan.grade())),
                        MachineMenu.figure(VentRules.fanDraw(fan.grade()))));
                lines.add(Component.m_237115_("tooltip." + ns + ".vent_fan.wrench"));
            } else {
                // Reached by any block that is not a duct, hatch or fan; among the blocks
                // registered here, only the vent segment uses VentItem this way.
                lines.add(Component.m_237115_("tooltip." + ns + ".vent_segment"));
            }
        }
    }

    /**
     * Must be declared above DUCTS, whose initialiser fills it through duct(int, int). It stays
     * mutable and is read later by DUCT_TYPE.
     */
    private static final java.util.List<RegistryObject<Block>> DUCT_BLOCKS = new java.util.ArrayList<>();

    /** Every duct block, one per kind and grade. */
    public static final java.util.List<RegistryObject<Block>> DUCTS = ducts();

    /** One duct block and its item for a kind and grade; airtight kinds get their own map colour. */
    private static RegistryObject<Block> duct(int kind, int grade) {
        String name = blockName(VentRules.KINDS.get(kind), grade);
        // Airtight kinds get one map colour and all other kinds the base colour. The block
        // supplier then calls the duct(MapColor) overload for its properties.
        MapColor colour = VentRules.airtight(kind) ? MapColor.f_283818_ : MapColor.f_283906_;
        RegistryObject<Block> block = BLOCKS.register(name, () -> new DuctBlock(duct(colour), kind, grade));
        ITEMS.register(name, () -> new VentItem(block.get(), item(grade)));
        DUCT_BLOCKS.add(block);
        return block;
    }

    private static java.util.List<RegistryObject<Block>> ducts() {
        java.util.List<RegistryObject<Block>> out = new java.util.ArrayList<>();
        for (int kind = 0; kind < VentRules.KINDS.size(); kind++) {
            // Grades are fixed at 0 through 4 here, so each kind always gets exactly five ducts,
            // in kind-major order.
            for (int grade = 0; grade < 5; grade++) {
                out.add(duct(kind, grade));
            }
        }
        // The public list is an immutable copy, while DUCT_BLOCKS keeps the same entries in the
        // same order for the block entity type.
        return java.util.List.copyOf(out);
    }

    public static final RegistryObject<Block> VENT_SEGMENT =
            BLOCKS.register("vent_segment", () -> new VentSegmentBlock(duct(MapColor.f_283906_)));
    /**
     * Uses the grade 0 item properties, so the segment item keeps the default rarity.
     */
    public static final RegistryObject<net.minecraft.world.item.Item> VENT_SEGMENT_ITEM =
            ITEMS.register("vent_segment", () -> new VentItem(VENT_SEGMENT.get(), item(0)));

    // --- Hatches, the hatch ladder, fans and their parts -----

    private static final java.util.List<RegistryObject<Block>> HATCH_BLOCKS = new java.util.ArrayList<>();

    /** One vent hatch block and its item for a grade. */
    private static RegistryObject<Block> hatch(int grade) {
        String name = blockName("vent_hatch", grade);
        // Every hatch uses the duct properties with the base colour; only the grade varies.
        RegistryObject<Block> block = BLOCKS.register(name, () -> new VentHatchBlock(duct(MapColor.f_283906_), grade));
        ITEMS.register(name, () -> new VentItem(block.get(), item(grade)));
        HATCH_BLOCKS.add(block);
        return block;
    }

    /**
     * List.of evaluates its arguments left to right, so hatches register in grade order 0 to 4,
     * and HATCH_BLOCKS matches that order.
     */
    public static final java.util.List<RegistryObject<Block>> HATCHES =
            java.util.List.of(hatch(0), hatch(1), hatch(2), hatch(3), hatch(4));

    /** The hatch ladder: no occlusion, no collision, instantly broken, destroyed when pushed. */
    public static final RegistryObject<Block> HATCH_LADDER = BLOCKS.register("vent_hatch_ladder", () -> new VentHatchLadderBlock(
            BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283906_)
                    .m_60918_(SoundType.f_56748_)
                    .m_60955_().m_60910_()
                    .m_60966_()
                    .m_222994_()
                    .m_278166_(PushReaction.DESTROY)));

    /** Base registry name of the vent fans. */
    public static final String FAN = "vent_fan";

    /**
     * Declared above FANS for the same initialisation-order reason as the duct and hatch lists.
     */
    private static final java.util.List<RegistryObject<Block>> FAN_BLOCKS = new java.util.ArrayList<>();

    /** One fan block and its item for a grade. */
    private static RegistryObject<Block> fan(int grade) {
        String name = blockName(FAN, grade);
        RegistryObject<Block> block = BLOCKS.register(name, () -> new FanBlock(duct(MapColor.f_283906_), grade));
        ITEMS.register(name, () -> new VentItem(block.get(), item(grade)));
        FAN_BLOCKS.add(block);
        return block;
    }

    /**
     * As with hatches, fans register in grade order 0 to 4.
     */
    public static final java.util.List<RegistryObject<Block>> FANS =
            java.util.List.of(fan(0), fan(1), fan(2), fan(3), fan(4));

    /** The crafting parts, one item per grade. */
    public static final java.util.List<String> PARTS = java.util.List.of("copper_coil", "electric_motor", "fan_blade", "fan_housing");

    public static final java.util.List<RegistryObject<Item>> PART_ITEMS = parts();

    private static java.util.List<RegistryObject<Item>> parts() {
        java.util.List<RegistryObject<Item>> out = new java.util.ArrayList<>();
        for (String part : PARTS) {
            for (int grade = 0; grade < 5; grade++) {
                // The copy is needed because the item supplier captures the grade and the loop
                // variable is not effectively final.
                final int g = grade;
                // Part items go into the same ITEMS register, so fillTab also puts them into the
                // creative tab, after every block item registered above.
                out.add(ITEMS.register(blockName(part, grade), () -> new net.minecraft.world.item.Item(item(g))));
            }
        }
        return java.util.List.copyOf(out);
    }

    /** One block entity type shared by every duct block. */
    public static final RegistryObject<BlockEntityType<DuctBlockEntity>> DUCT_TYPE =
            TYPES.register("duct", () -> BlockEntityType.Builder.m_155273_(DuctBlockEntity::new, blocks(DUCT_BLOCKS)).m_58966_(null));
    public static final RegistryObject<BlockEntityType<VentSegmentBlockEntity>> SEGMENT_TYPE =
            TYPES.register("vent_segment", () -> BlockEntityType.Builder.m_155273_(VentSegmentBlockEntity::new, VENT_SEGMENT.get()).m_58966_(null));
    public static final RegistryObject<BlockEntityType<VentHatchBlockEntity>> HATCH_TYPE =
            TYPES.register("vent_hatch", () -> BlockEntityType.Builder.m_155273_(VentHatchBlockEntity::new, blocks(HATCH_BLOCKS)).m_58966_(null));
    public static final RegistryObject<BlockEntityType<FanBlockEntity>> FAN_TYPE =
            TYPES.register("vent_fan", () -> BlockEntityType.Builder.m_155273_(FanBlockEntity::new, blocks(FAN_BLOCKS)).m_58966_(null));

    /**
     * Resolves each registry entry to its block in list order at the time a type supplier runs; an
     * empty list gives an empty array.
     */
    private static Block[] blocks(java.util.List<RegistryObject<Block>> list) {
        Block[] out = new Block[list.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = list.get(i).get();
        }
        return out;
    }

    /** Server-side ticker driving duct block entities; none on the client. */
    static <T extends BlockEntity> net.minecraft.world.level.block.entity.BlockEntityTicker<T> ticker(Level level) {
        // Returns null when the level check is true, so no ticker is installed on that side.
        return level.m_5776_() ? null : (lvl, pos, st, entity) -> {
            // Only DuctBlockEntity instances are ticked; any other block entity given this ticker
            // does nothing each tick.
            if (entity instanceof DuctBlockEntity part) {
                part.serverTick();
            }
        };
    }

    private static void fillTab(BuildCreativeModeTabContentsEvent event) {
        if (!event.getTabKey().equals(BlackTechBlocks.TAB.getKey())) {
            return;
        }
        // Entries come out in registration order: ducts, segment, hatches, fans, then parts.
        for (RegistryObject<Item> item : ITEMS.getEntries()) {
            event.accept(item);
        }
    }

    /**
     * Attaching the three registers and the tab listener here is the only way the entries in this
     * class get registered.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        TYPES.register(modBus);
        modBus.addListener(BlackTechVents::fillTab);
    }
}
