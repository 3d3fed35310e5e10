/*
 * Registers one holo projector block and one item for each machine grade, plus a single
 * HoloProjectorBlockEntity type and a HoloProjectorMenu shared by all grades. The static block
 * fills the private block and item lists in grade order. The block entity type later reads the
 * block list so that it accepts every grade, and fillTab reads the item list. register(modBus)
 * attaches the registers, the tab listener, HelperNetwork and the helpers config file.
 */
package com.teldavo.blacktech.content;

import com.teldavo.blacktech.config.HelperConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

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
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** 投影助手集合：各品阶的投影方块、物品，共用的方块实体与菜单，以及助手配置。 */
public final class BlackTechHolo {
    private BlackTechHolo() {}

    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "teldavo_black_tech");
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "teldavo_black_tech");
    public static final DeferredRegister<BlockEntityType<?>> TYPES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "teldavo_black_tech");
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(ForgeRegistries.MENU_TYPES, "teldavo_black_tech");

    /**
     * Returns a new Properties chain on every call. The light lambda gives 7 while
     * MachineBlock.working(state) is true and 0 otherwise, so an idle projector gives no light.
     */
    private static BlockBehaviour.Properties projector() {
        return BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283927_)
                .m_60913_(5.0F, 6.0F).m_60918_(SoundType.f_56743_).m_60999_()
                .m_60955_().m_60953_(state -> MachineBlock.working(state) ? 7 : 0);
    }

    /** 助手方块注册名：品阶词 + "_holo_projector"。 */
    public static String blockName(int grade) {
        // For a grade whose word is w, this returns w_holo_projector. The same name is used for
        // both the block and its item.
        return MachineGrades.word(grade) + "_holo_projector";
    }

    /**
     * Only the static block writes these lists. PROJECTORS exposes the block list read-only, while
     * the item list stays private and is used by fillTab.
     */
    private static final List<RegistryObject<Block>> PROJECTOR_BLOCKS = new ArrayList<>();
    private static final List<RegistryObject<Item>> PROJECTOR_ITEMS = new ArrayList<>();
    public static final List<RegistryObject<Block>> PROJECTORS;

    /** 单一助手类型：所有品阶的助手方块共用。 */
    public static final RegistryObject<BlockEntityType<HoloProjectorBlockEntity>> PROJECTOR_TYPE;

    public static final RegistryObject<MenuType<HoloProjectorMenu>> PROJECTOR_MENU;

    static {
        // 每个品阶注册一个投影方块及其物品，稀有度随品阶。
        for (int grade = 0; grade < MachineGrades.count(); grade++) {
            // A copy of the loop variable, because the suppliers below capture it and need an
            // effectively final value.
            int g = grade;
            String name = blockName(grade);
            RegistryObject<Block> block = BLOCKS.register(
                    name, () -> new HoloProjectorBlock(projector(), g));
            PROJECTOR_BLOCKS.add(block);
            // The item's rarity comes from BlackTechBattlesuit.rarity(g). Its tooltip comes from
            // HoloProjectorMenu::gradeLines.
            PROJECTOR_ITEMS.add(ITEMS.register(name, () -> new MachineItem(block.get(),
                    new Item.Properties().m_41497_(BlackTechBattlesuit.rarity(g)),
                    HoloProjectorMenu::gradeLines)));
        }
        // An unmodifiable view over PROJECTOR_BLOCKS, assigned after the loop so that it holds
        // every grade.
        PROJECTORS = Collections.unmodifiableList(PROJECTOR_BLOCKS);

        // The supplier runs at registry time and resolves every projector block through get(), so
        // this one type accepts all grades. This only works because the lists are declared above
        // the static block and filled before this point.
        PROJECTOR_TYPE = TYPES.register("holo_projector", () -> BlockEntityType.Builder.m_155273_(
                HoloProjectorBlockEntity::new,
                PROJECTOR_BLOCKS.stream().map(RegistryObject::get).toArray(Block[]::new)).m_58966_(null));

        PROJECTOR_MENU = MENUS.register(
                "holo_projector", () -> IForgeMenuType.create(HoloProjectorMenu::new));
    }

    /** 注册期检查：方块实体类型与菜单均已注册。 */
    public static boolean registered() {
        return PROJECTOR_TYPE.isPresent() && PROJECTOR_MENU.isPresent();
    }

    private static void fillTab(BuildCreativeModeTabContentsEvent event) {
        if (!event.getTabKey().equals(BlackTechBlocks.TAB.getKey())) {
            return;
        }
        // Iterates PROJECTOR_ITEMS rather than ITEMS.getEntries(). Both hold the same items, in
        // grade order.
        for (RegistryObject<Item> item : PROJECTOR_ITEMS) {
            event.accept(item);
        }
    }

    /** 模组总线：注册注册表、创造栏、助手网络与助手配置。 */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        TYPES.register(modBus);
        MENUS.register(modBus);
        modBus.addListener(BlackTechHolo::fillTab);
        HelperNetwork.register();
        // The helpers config is registered last, and unlike the grid config it gets no load or
        // reload listener here.
        ModLoadingContext.get().registerConfig(
                ModConfig.Type.COMMON, HelperConfig.SPEC, "teldavo_black_tech-helpers.toml");
    }
}
