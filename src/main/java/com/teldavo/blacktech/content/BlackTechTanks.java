/*
 * Registers one dynamic tank block and item for every pair of tank kind and machine grade, plus a
 * single block entity type that covers all of them. The static block fills the three deferred
 * registers and the TANKS list while the class initialises. The block entity supplier runs later,
 * when the registry builds it, and reads the finished list. register wires everything onto the mod
 * bus, including a listener that fills the shared creative tab.
 */
package com.teldavo.blacktech.content;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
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
 * The dynamic tanks: one block and item per (kind, grade), sharing a single block
 * entity type.
 */
public final class BlackTechTanks {

    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "teldavo_black_tech");
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "teldavo_black_tech");
    public static final DeferredRegister<BlockEntityType<?>> TYPES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "teldavo_black_tech");

    /**
     * Must be declared above the static block, so that it already exists when the loop adds to it;
     * TANK_TYPE later reads it to list every tank block.
     */
    private static final List<RegistryObject<Block>> TANKS = new ArrayList<>();

    static {
        for (int kind = 0; kind < TankRules.KINDS.size(); kind++) {
            for (int grade = 0; grade < MachineGrades.GRADES.size(); grade++) {
                // Copies of the loop counters, because the suppliers below capture them and a
                // lambda can only capture effectively final locals.
                int k = kind;
                int g = grade;
                String name = name(k, g);
                RegistryObject<Block> block = BLOCKS.register(name,
                        () -> new DynamicTankBlock(tank(), k, g));
                TANKS.add(block);
                // The cast holds because the block supplier above always builds a
                // DynamicTankBlock; grades 3 and up get RARE, lower grades UNCOMMON.
                ITEMS.register(name, () -> new TankItem((DynamicTankBlock) block.get(),
                        new Item.Properties().m_41497_(g >= 3 ? Rarity.RARE : Rarity.UNCOMMON)));
            }
        }
    }

    /**
     * The supplier runs only when the registry builds the type, after the static block has filled
     * TANKS, so the type accepts every tank block in kind-major order.
     */
    public static final RegistryObject<BlockEntityType<DynamicTankBlockEntity>> TANK_TYPE =
            TYPES.register("dynamic_tank",
                    () -> BlockEntityType.Builder.m_155273_(DynamicTankBlockEntity::new,
                            TANKS.stream().map(RegistryObject::get).toArray(Block[]::new))
                            .m_58966_(null));

    private BlackTechTanks() {
    }

    /** The bare kind name at grade 0, otherwise prefixed with the grade name. */
    public static String name(int kind, int grade) {
        String base = TankRules.KINDS.get(kind);
        // Any grade of 0 or below gives the bare kind name; grade 2, for example, gives the grade
        // name at index 2, an underscore, then the kind name.
        return grade <= 0 ? base : MachineGrades.GRADES.get(grade) + "_" + base;
    }

    private static BlockBehaviour.Properties tank() {
        return BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283906_)
                .m_60913_(3.0f, 6.0f)
                .m_60918_(SoundType.f_56743_)
                .m_278166_(PushReaction.BLOCK)
                .m_60999_();
    }

    private static void fillTab(BuildCreativeModeTabContentsEvent event) {
        // The event fires once for each creative tab, and only the shared tab from BlackTechBlocks
        // receives these items.
        if (!event.getTabKey().equals(BlackTechBlocks.TAB.getKey())) {
            return;
        }
        for (RegistryObject<Item> item : ITEMS.getEntries()) {
            event.accept(item);
        }
    }

    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        TYPES.register(modBus);
        modBus.addListener(BlackTechTanks::fillTab);
    }
}
