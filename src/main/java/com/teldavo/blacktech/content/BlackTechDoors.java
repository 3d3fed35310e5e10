/*
 * Registers the powered door blocks, their items and one block entity type that all of them share,
 * under the teldavo_black_tech namespace. While the class initializes, building DOORS queues a
 * block and an item for every kind in PoweredDoorRules.KINDS at grades 0 to 4. DOOR_TYPE later
 * resolves those same blocks as its valid blocks. register must be called once with the mod event
 * bus so that the three registers fire and the creative tab listener is attached.
 */
package com.teldavo.blacktech.content;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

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

public final class BlackTechDoors {
    private BlackTechDoors() {}

    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "teldavo_black_tech");
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "teldavo_black_tech");
    public static final DeferredRegister<BlockEntityType<?>> TYPES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "teldavo_black_tech");

    /**
     * Maps grade to item rarity. Grade 3 gets UNCOMMON, grade 4 and above get RARE, and grades 0
     * to 2 keep the default Properties rarity. The two tests never both match, so grade 4 is set
     * only once.
     */
    private static Item.Properties item(int grade) {
        Item.Properties properties = new Item.Properties();
        if (grade == 3) properties = properties.m_41497_(Rarity.UNCOMMON);
        if (grade >= 4) properties = properties.m_41497_(Rarity.RARE);
        return properties;
    }

    /**
     * Builds new Properties on each call, so every grade gets its own hardness and blast
     * resistance from PoweredDoorRules. The four-argument spawn predicate always answers false,
     * and the push reaction is PushReaction.BLOCK.
     */
    private static BlockBehaviour.Properties door(int grade) {
        return BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283927_)
                .m_60913_(PoweredDoorRules.hardness(grade), PoweredDoorRules.blastResistance(grade))
                .m_60918_(SoundType.f_56725_)
                .m_60955_()
                .m_278166_(PushReaction.BLOCK)
                .m_60922_((state, world, pos, type) -> false)
                .m_60999_();
    }

    /**
     * Must stay below BLOCKS and ITEMS. Static fields initialize in source order, so doors() would
     * find null registers if this field moved above them.
     */
    public static final Map<String, RegistryObject<Block>> DOORS = doors();

    private static Map<String, RegistryObject<Block>> doors() {
        Map<String, RegistryObject<Block>> out = new LinkedHashMap<>();
        for (String kind : PoweredDoorRules.KINDS) {
            // Each pass registers a block and an item under the same name. For example, 2 kinds
            // give 10 entries, stored kind first and then grade because of the LinkedHashMap. A
            // repeated name would replace the earlier map entry.
            for (int grade = 0; grade < 5; grade++) {
                String name = PoweredDoorRules.name(kind, grade);
                // The suppliers capture this effectively final copy of the loop variable, so each
                // one builds its own grade.
                int g = grade;
                RegistryObject<Block> block = BLOCKS.register(name, () ->
                        new PoweredDoorBlock(door(g), kind, g));
                // block.get() is deferred inside the supplier because the block object exists only
                // once the block registry has fired.
                ITEMS.register(name, () -> new PoweredDoorItem(block.get(), item(g)));
                out.put(name, block);
            }
        }
        return Collections.unmodifiableMap(out);
    }

    /**
     * The supplier runs only when block entity types register, after the doors exist. It lists
     * every door, so one type serves all kinds and grades.
     */
    public static final RegistryObject<BlockEntityType<PoweredDoorBlockEntity>> DOOR_TYPE =
            TYPES.register("powered_door", () -> BlockEntityType.Builder.m_155273_(
                    PoweredDoorBlockEntity::new,
                    DOORS.values().stream().map(RegistryObject::get).toArray(Block[]::new)
            ).m_58966_(null));

    private static void fillTab(BuildCreativeModeTabContentsEvent event) {
        // Every tab except the shared BlackTechBlocks tab is ignored.
        if (!event.getTabKey().equals(BlackTechBlocks.TAB.getKey())) return;
        for (RegistryObject<Item> item : ITEMS.getEntries()) event.accept(item);
    }

    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        TYPES.register(modBus);
        modBus.addListener(BlackTechDoors::fillTab);
    }
}
