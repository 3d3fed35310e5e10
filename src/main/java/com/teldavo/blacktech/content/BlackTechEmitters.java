/*
 * Registers a power emitter block and item for every current in EmitterRules.CURRENTS and every
 * grade below MachineGrades.count(). One block entity type and one menu type serve all of them.
 * The static block fills EMITTER_BLOCKS, keyed by current with an unmodifiable list per grade, and
 * fills EMITTER_ITEMS in the same order. block() reads that map, and EMITTER_TYPE resolves every
 * block from it. register attaches the four registers and the tab listener, and registered()
 * reports whether both shared types exist.
 */
package com.teldavo.blacktech.content;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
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
 * 动力电源：按电流种类 × 品质档位注册方块与物品，共用一个方块实体类型和菜单。
 */
public final class BlackTechEmitters {
    private BlackTechEmitters() {}

    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "teldavo_black_tech");
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "teldavo_black_tech");
    public static final DeferredRegister<BlockEntityType<?>> TYPES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "teldavo_black_tech");
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(ForgeRegistries.MENU_TYPES, "teldavo_black_tech");

    /**
     * Returns new Properties on each call, so no two blocks share one instance. Every emitter gets
     * strength 5 and 6 and the same sound, whatever its current or grade.
     */
    private static BlockBehaviour.Properties emitter() {
        return BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283927_)
                .m_60913_(5.0f, 6.0f)
                .m_60918_(SoundType.f_56743_)
                .m_60999_()
                .m_60953_(state -> 7); // 固定亮度 7
    }

    /**
     * Declared above the static block that fills them. If they moved below it, the block would
     * write to null fields.
     */
    private static final Map<String, List<RegistryObject<Block>>> EMITTER_BLOCKS = new LinkedHashMap<>();
    private static final List<RegistryObject<Item>> EMITTER_ITEMS = new ArrayList<>();

    static {
        for (String current : EmitterRules.CURRENTS) {
            List<RegistryObject<Block>> grades = new ArrayList<>();
            for (int grade = 0; grade < MachineGrades.count(); grade++) {
                // g is the effectively final copy that the suppliers capture. The item's rarity
                // comes from BlackTechBattlesuit.rarity for that grade.
                int g = grade;
                String name = EmitterRules.blockName(current, grade);
                RegistryObject<Block> block = BLOCKS.register(name,
                        () -> new PowerEmitterBlock(emitter(), current, g));
                grades.add(block);
                EMITTER_ITEMS.add(ITEMS.register(name, () -> new PowerEmitterItem(
                        block.get(), current, g, new Item.Properties()
                        .m_41497_(BlackTechBattlesuit.rarity(g)))));
            }
            // The outer map stays mutable but private, while each grade list is wrapped as
            // unmodifiable.
            EMITTER_BLOCKS.put(current, Collections.unmodifiableList(grades));
        }
    }

    public static Block block(String current, int grade) {
        // current must be one of EmitterRules.CURRENTS, since the map has no other keys. grade is
        // passed through MachineGrades.Rules.clamp, with count() as the bound, before the list is
        // indexed.
        return EMITTER_BLOCKS.get(current).get(MachineGrades.Rules.clamp(grade, MachineGrades.count())).get();
    }

    // 全部电流种类与档位共用一个方块实体类型和菜单
    public static final RegistryObject<BlockEntityType<PowerEmitterBlockEntity>> EMITTER_TYPE =
            TYPES.register("power_emitter", () -> BlockEntityType.Builder.m_155273_(
                    PowerEmitterBlockEntity::new,
                    EMITTER_BLOCKS.values().stream().flatMap(Collection::stream).map(RegistryObject::get)
                            .toArray(Block[]::new)).m_58966_(null));
    /**
     * IForgeMenuType.create takes a factory that also receives the extra data buffer sent when the
     * menu opens.
     */
    public static final RegistryObject<MenuType<PowerEmitterMenu>> EMITTER_MENU =
            MENUS.register("power_emitter", () -> IForgeMenuType.create(PowerEmitterMenu::new));

    /**
     * True only once both the block entity type and the menu type have been registered.
     */
    public static boolean registered() { return EMITTER_TYPE.isPresent() && EMITTER_MENU.isPresent(); }

    private static void fillTab(BuildCreativeModeTabContentsEvent event) {
        if (!event.getTabKey().equals(BlackTechBlocks.TAB.getKey())) return;
        // Iterates EMITTER_ITEMS, so tab order runs by current and then by grade.
        for (RegistryObject<Item> item : EMITTER_ITEMS) event.accept(item);
    }

    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        TYPES.register(modBus);
        MENUS.register(modBus);
        modBus.addListener(BlackTechEmitters::fillTab);
    }
}
