/*
 * Declares every block, block item, plain item and the single creative tab of the mod through
 * three deferred registers that share the namespace teldavo_black_tech. register attaches them
 * to the mod event bus. Each entry is a supplier, so nothing is built when the class loads. Forge
 * runs the suppliers during its registry events, blocks before items, which is what lets each item
 * supplier call get() on its block. Machine families come in five tiers that differ only in the
 * grade number passed to the block constructor. The tab callback lists items by hand, so its call
 * order is the order players see.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** 内容注册：方块 / 物品 / 创造模式标签页。 */
public final class BlackTechBlocks {
    /**
     * Only static fields and helpers live here, so the constructor is private and the class is
     * never instantiated.
     */
    private BlackTechBlocks() {
    }

    /**
     * Uses the same namespace string as ITEMS and TABS. A block and its item register under the
     * same path, such as black_tech_casing, so both end up with the same full id, one in the block
     * registry and one in the item registry.
     */
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, "teldavo_black_tech");
    /**
     * Each block below is paired here with a BlockItem or MachineItem. Plain items with no block,
     * such as the casing cores and discs, live only in this register.
     */
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "teldavo_black_tech");
    /**
     * Built from a vanilla registry key rather than a ForgeRegistries field, but it is bound to
     * the bus the same way, through register.
     */
    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.f_279569_, "teldavo_black_tech");

    /**
     * Shared by the casing and, through machine(), by every machine block, so changing it changes
     * the hardness of all of them at once.
     */
    public static final float CASING_HARDNESS = 5.0F;
    /**
     * Paired with CASING_HARDNESS in the same properties call. Like the hardness, it reaches every
     * machine through machine().
     */
    public static final float CASING_RESISTANCE = 6.0F;

    /**
     * The casing spells out the same property chain as machine() instead of calling it. An edit to
     * machine() therefore leaves the casing unchanged, and the reverse is also true.
     */
    public static final RegistryObject<Block> CASING = BLOCKS.register("black_tech_casing",
            () -> new Block(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283927_)
                    .m_60913_(CASING_HARDNESS, CASING_RESISTANCE)
                    .m_60918_(SoundType.f_56743_)
                    .m_60999_()));

    /**
     * CASING.get() is safe only inside this supplier, which Forge runs after all blocks are
     * registered. Calling it in a field initializer, at class load, would fail because the
     * RegistryObject is not yet filled.
     */
    public static final RegistryObject<Item> CASING_ITEM = ITEMS.register("black_tech_casing",
            () -> new BlockItem(CASING.get(), new Item.Properties()));

    /**
     * Rebuilds the whole property chain on every call instead of caching one object. That gives
     * each block its own properties instance, which litMachine and the battlesuit bays then extend
     * without affecting the blocks that use plain machine().
     */
    private static BlockBehaviour.Properties machine() {
        // Every machine gets the casing's hardness and resistance pair. That keeps machines and
        // casing equally hard to break and equally resistant to blasts.
        return BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283927_)
                .m_60913_(CASING_HARDNESS, CASING_RESISTANCE)
                .m_60918_(SoundType.f_56743_)
                .m_60999_();
    }

    // ===== 解绕机 =====

    public static final RegistryObject<Block> UNWINDER = BLOCKS.register("unwinder",
            () -> new MachineBlock(machine(), UnwinderBlockEntity::new));
    /**
     * The base-tier block uses the two-argument MachineBlock constructor. Higher tiers add a grade
     * number. All five unwinder items receive the same UnwinderBlockEntity::gradeLines reference,
     * which carries no grade itself. The only per-tier value in these lines is the number given to
     * MachineBlock.
     */
    public static final RegistryObject<Item> UNWINDER_ITEM = ITEMS.register("unwinder",
            () -> new MachineItem(UNWINDER.get(), new Item.Properties(), UnwinderBlockEntity::gradeLines));

    /**
     * Tier names map to grades in a fixed order: mid 1, high 2, supreme 3, immortal 4. A new tier
     * needs both a new name and the next number, and the same mapping repeats in every five-tier
     * family below.
     */
    public static final RegistryObject<Block> MID_UNWINDER = BLOCKS.register("mid_unwinder",
            () -> new MachineBlock(machine(), UnwinderBlockEntity::new, 1));
    /**
     * Each item supplier must fetch its own tier's block. Pointing MID_UNWINDER_ITEM at UNWINDER
     * would make the mid item place the base-tier block.
     */
    public static final RegistryObject<Item> MID_UNWINDER_ITEM = ITEMS.register("mid_unwinder",
            () -> new MachineItem(MID_UNWINDER.get(), new Item.Properties(), UnwinderBlockEntity::gradeLines));

    public static final RegistryObject<Block> HIGH_UNWINDER = BLOCKS.register("high_unwinder",
            () -> new MachineBlock(machine(), UnwinderBlockEntity::new, 2));
    public static final RegistryObject<Item> HIGH_UNWINDER_ITEM = ITEMS.register("high_unwinder",
            () -> new MachineItem(HIGH_UNWINDER.get(), new Item.Properties(), UnwinderBlockEntity::gradeLines));

    public static final RegistryObject<Block> SUPREME_UNWINDER = BLOCKS.register("supreme_unwinder",
            () -> new MachineBlock(machine(), UnwinderBlockEntity::new, 3));
    public static final RegistryObject<Item> SUPREME_UNWINDER_ITEM = ITEMS.register("supreme_unwinder",
            () -> new MachineItem(SUPREME_UNWINDER.get(), new Item.Properties(), UnwinderBlockEntity::gradeLines));

    public static final RegistryObject<Block> IMMORTAL_UNWINDER = BLOCKS.register("immortal_unwinder",
            () -> new MachineBlock(machine(), UnwinderBlockEntity::new, 4));
    /**
     * Grade 4 is the highest number used by any machine family here. Adding a sixth tier means
     * extending this pattern in every family as well as in the tab list.
     */
    public static final RegistryObject<Item> IMMORTAL_UNWINDER_ITEM = ITEMS.register("immortal_unwinder",
            () -> new MachineItem(IMMORTAL_UNWINDER.get(), new Item.Properties(), UnwinderBlockEntity::gradeLines));

    // ===== 聚灵机 =====

    public static final RegistryObject<Block> CONDENSER = BLOCKS.register("condenser",
            () -> new MachineBlock(machine(), CondenserBlockEntity::new));
    /**
     * The block entity is passed as a constructor reference, CondenserBlockEntity::new, so
     * MachineBlock receives a way to create entities rather than a built instance. The item again
     * receives that class's gradeLines.
     */
    public static final RegistryObject<Item> CONDENSER_ITEM = ITEMS.register("condenser",
            () -> new MachineItem(CONDENSER.get(), new Item.Properties(), CondenserBlockEntity::gradeLines));

    public static final RegistryObject<Block> MID_CONDENSER = BLOCKS.register("mid_condenser",
            () -> new MachineBlock(machine(), CondenserBlockEntity::new, 1));
    public static final RegistryObject<Item> MID_CONDENSER_ITEM = ITEMS.register("mid_condenser",
            () -> new MachineItem(MID_CONDENSER.get(), new Item.Properties(), CondenserBlockEntity::gradeLines));

    public static final RegistryObject<Block> HIGH_CONDENSER = BLOCKS.register("high_condenser",
            () -> new MachineBlock(machine(), CondenserBlockEntity::new, 2));
    public static final RegistryObject<Item> HIGH_CONDENSER_ITEM = ITEMS.register("high_condenser",
            () -> new MachineItem(HIGH_CONDENSER.get(), new Item.Properties(), CondenserBlockEntity::gradeLines));

    public static final RegistryObject<Block> SUPREME_CONDENSER = BLOCKS.register("supreme_condenser",
            () -> new MachineBlock(machine(), CondenserBlockEntity::new, 3));
    public static final RegistryObject<Item> SUPREME_CONDENSER_ITEM = ITEMS.register("supreme_condenser",
            () -> new MachineItem(SUPREME_CONDENSER.get(), new Item.Properties(), CondenserBlockEntity::gradeLines));

    /**
     * Immortal condenser, grade 4. It follows the unwinder pattern exactly, using plain machine()
     * properties with no light function.
     */
    public static final RegistryObject<Block> IMMORTAL_CONDENSER = BLOCKS.register("immortal_condenser",
            () -> new MachineBlock(machine(), CondenserBlockEntity::new, 4));
    public static final RegistryObject<Item> IMMORTAL_CONDENSER_ITEM = ITEMS.register("immortal_condenser",
            () -> new MachineItem(IMMORTAL_CONDENSER.get(), new Item.Properties(), CondenserBlockEntity::gradeLines));

    // ===== 采晶机 =====

    public static final RegistryObject<Block> SUN_GATHERER = BLOCKS.register("sun_gatherer",
            () -> new MachineBlock(machine(), SunGathererBlockEntity::new));
    /**
     * Sun gatherers repeat the five-tier pattern with SunGathererBlockEntity for both the entity
     * constructor and gradeLines.
     */
    public static final RegistryObject<Item> SUN_GATHERER_ITEM = ITEMS.register("sun_gatherer",
            () -> new MachineItem(SUN_GATHERER.get(), new Item.Properties(), SunGathererBlockEntity::gradeLines));

    public static final RegistryObject<Block> MID_SUN_GATHERER = BLOCKS.register("mid_sun_gatherer",
            () -> new MachineBlock(machine(), SunGathererBlockEntity::new, 1));
    public static final RegistryObject<Item> MID_SUN_GATHERER_ITEM = ITEMS.register("mid_sun_gatherer",
            () -> new MachineItem(MID_SUN_GATHERER.get(), new Item.Properties(), SunGathererBlockEntity::gradeLines));

    public static final RegistryObject<Block> HIGH_SUN_GATHERER = BLOCKS.register("high_sun_gatherer",
            () -> new MachineBlock(machine(), SunGathererBlockEntity::new, 2));
    public static final RegistryObject<Item> HIGH_SUN_GATHERER_ITEM = ITEMS.register("high_sun_gatherer",
            () -> new MachineItem(HIGH_SUN_GATHERER.get(), new Item.Properties(), SunGathererBlockEntity::gradeLines));

    public static final RegistryObject<Block> SUPREME_SUN_GATHERER = BLOCKS.register("supreme_sun_gatherer",
            () -> new MachineBlock(machine(), SunGathererBlockEntity::new, 3));
    public static final RegistryObject<Item> SUPREME_SUN_GATHERER_ITEM = ITEMS.register("supreme_sun_gatherer",
            () -> new MachineItem(SUPREME_SUN_GATHERER.get(), new Item.Properties(), SunGathererBlockEntity::gradeLines));

    public static final RegistryObject<Block> IMMORTAL_SUN_GATHERER = BLOCKS.register("immortal_sun_gatherer",
            () -> new MachineBlock(machine(), SunGathererBlockEntity::new, 4));
    /**
     * Last of the five sun gatherer tiers. The void gatherer that follows has a single tier only.
     */
    public static final RegistryObject<Item> IMMORTAL_SUN_GATHERER_ITEM = ITEMS.register("immortal_sun_gatherer",
            () -> new MachineItem(IMMORTAL_SUN_GATHERER.get(), new Item.Properties(), SunGathererBlockEntity::gradeLines));

    /**
     * Only one void gatherer exists, so its block uses the two-argument constructor with no grade.
     */
    public static final RegistryObject<Block> VOID_GATHERER = BLOCKS.register("void_gatherer",
            () -> new MachineBlock(machine(), VoidGathererBlockEntity::new));
    /**
     * Uses the two-argument MachineItem form, with no gradeLines reference, and Rarity.EPIC. The
     * single-tier heavenly machines, star forge, celestial focus and qi relay follow the same
     * form.
     */
    public static final RegistryObject<Item> VOID_GATHERER_ITEM = ITEMS.register("void_gatherer",
            () -> new MachineItem(VOID_GATHERER.get(), new Item.Properties().m_41497_(Rarity.EPIC)));

    // 机器属性 + 由方块状态决定的亮度
    private static BlockBehaviour.Properties litMachine() {
        // Adds FacingMachineBlock::light, a function of block state, to a fresh machine() chain,
        // so only blocks built through this helper get it. Batteries, energy cubes and relays also
        // use it, so a change to FacingMachineBlock.light changes their brightness too.
        return machine().m_60953_(FacingMachineBlock::light);
    }

    /**
     * Grinders are FacingMachineBlock instances built from litMachine(). The unwinder, condenser,
     * gatherer and vein engine families instead use plain MachineBlock with machine().
     */
    public static final RegistryObject<Block> SPIRIT_GRINDER = BLOCKS.register("spirit_grinder",
            () -> new FacingMachineBlock(litMachine(), SpiritGrinderBlockEntity::new));
    /**
     * Same item pattern as the other machines, with the gradeLines reference coming from
     * SpiritGrinderBlockEntity.
     */
    public static final RegistryObject<Item> SPIRIT_GRINDER_ITEM = ITEMS.register("spirit_grinder",
            () -> new MachineItem(SPIRIT_GRINDER.get(), new Item.Properties(), SpiritGrinderBlockEntity::gradeLines));

    public static final RegistryObject<Block> MID_SPIRIT_GRINDER = BLOCKS.register("mid_spirit_grinder",
            () -> new FacingMachineBlock(litMachine(), SpiritGrinderBlockEntity::new, 1));
    public static final RegistryObject<Item> MID_SPIRIT_GRINDER_ITEM = ITEMS.register("mid_spirit_grinder",
            () -> new MachineItem(MID_SPIRIT_GRINDER.get(), new Item.Properties(), SpiritGrinderBlockEntity::gradeLines));

    public static final RegistryObject<Block> HIGH_SPIRIT_GRINDER = BLOCKS.register("high_spirit_grinder",
            () -> new FacingMachineBlock(litMachine(), SpiritGrinderBlockEntity::new, 2));
    public static final RegistryObject<Item> HIGH_SPIRIT_GRINDER_ITEM = ITEMS.register("high_spirit_grinder",
            () -> new MachineItem(HIGH_SPIRIT_GRINDER.get(), new Item.Properties(), SpiritGrinderBlockEntity::gradeLines));

    public static final RegistryObject<Block> SUPREME_SPIRIT_GRINDER = BLOCKS.register("supreme_spirit_grinder",
            () -> new FacingMachineBlock(litMachine(), SpiritGrinderBlockEntity::new, 3));
    public static final RegistryObject<Item> SUPREME_SPIRIT_GRINDER_ITEM = ITEMS.register("supreme_spirit_grinder",
            () -> new MachineItem(SUPREME_SPIRIT_GRINDER.get(), new Item.Properties(), SpiritGrinderBlockEntity::gradeLines));

    /**
     * Immortal grinder, grade 4, still with the lit properties. Each call to litMachine() yields a
     * separate properties object.
     */
    public static final RegistryObject<Block> IMMORTAL_SPIRIT_GRINDER = BLOCKS.register("immortal_spirit_grinder",
            () -> new FacingMachineBlock(litMachine(), SpiritGrinderBlockEntity::new, 4));
    public static final RegistryObject<Item> IMMORTAL_SPIRIT_GRINDER_ITEM = ITEMS.register("immortal_spirit_grinder",
            () -> new MachineItem(IMMORTAL_SPIRIT_GRINDER.get(), new Item.Properties(), SpiritGrinderBlockEntity::gradeLines));

    // ===== 灵石发电机 =====

    public static final RegistryObject<Block> SPIRIT_STONE_GENERATOR = BLOCKS.register("spirit_stone_generator",
            () -> new FacingMachineBlock(litMachine(), SpiritStoneGeneratorBlockEntity::new));
    /**
     * Generators follow the grinder layout: a facing block, lit properties, and
     * SpiritStoneGeneratorBlockEntity for both entity and gradeLines.
     */
    public static final RegistryObject<Item> SPIRIT_STONE_GENERATOR_ITEM = ITEMS.register("spirit_stone_generator",
            () -> new MachineItem(SPIRIT_STONE_GENERATOR.get(), new Item.Properties(), SpiritStoneGeneratorBlockEntity::gradeLines));

    public static final RegistryObject<Block> MID_SPIRIT_STONE_GENERATOR = BLOCKS.register("mid_spirit_stone_generator",
            () -> new FacingMachineBlock(litMachine(), SpiritStoneGeneratorBlockEntity::new, 1));
    public static final RegistryObject<Item> MID_SPIRIT_STONE_GENERATOR_ITEM = ITEMS.register("mid_spirit_stone_generator",
            () -> new MachineItem(MID_SPIRIT_STONE_GENERATOR.get(), new Item.Properties(), SpiritStoneGeneratorBlockEntity::gradeLines));

    public static final RegistryObject<Block> HIGH_SPIRIT_STONE_GENERATOR = BLOCKS.register("high_spirit_stone_generator",
            () -> new FacingMachineBlock(litMachine(), SpiritStoneGeneratorBlockEntity::new, 2));
    public static final RegistryObject<Item> HIGH_SPIRIT_STONE_GENERATOR_ITEM = ITEMS.register("high_spirit_stone_generator",
            () -> new MachineItem(HIGH_SPIRIT_STONE_GENERATOR.get(), new Item.Properties(), SpiritStoneGeneratorBlockEntity::gradeLines));

    public static final RegistryObject<Block> SUPREME_SPIRIT_STONE_GENERATOR = BLOCKS.register("supreme_spirit_stone_generator",
            () -> new FacingMachineBlock(litMachine(), SpiritStoneGeneratorBlockEntity::new, 3));
    public static final RegistryObject<Item> SUPREME_SPIRIT_STONE_GENERATOR_ITEM = ITEMS.register("supreme_spirit_stone_generator",
            () -> new MachineItem(SUPREME_SPIRIT_STONE_GENERATOR.get(), new Item.Properties(), SpiritStoneGeneratorBlockEntity::gradeLines));

    /**
     * Highest generator tier. Its grade number must stay in step with the immortal tiers of the
     * other families.
     */
    public static final RegistryObject<Block> IMMORTAL_SPIRIT_STONE_GENERATOR = BLOCKS.register("immortal_spirit_stone_generator",
            () -> new FacingMachineBlock(litMachine(), SpiritStoneGeneratorBlockEntity::new, 4));
    public static final RegistryObject<Item> IMMORTAL_SPIRIT_STONE_GENERATOR_ITEM = ITEMS.register("immortal_spirit_stone_generator",
            () -> new MachineItem(IMMORTAL_SPIRIT_STONE_GENERATOR.get(), new Item.Properties(), SpiritStoneGeneratorBlockEntity::gradeLines));

    // ===== 气血电池 =====

    public static final RegistryObject<Block> LOW_QI_BATTERY = BLOCKS.register("low_qi_battery",
            () -> new QiBatteryBlock(litMachine(), 0));
    /**
     * Batteries pass their grade explicitly, starting at 0 for the low tier, to both block and
     * item. Nothing here ties the two numbers together except the literals, so they must match.
     * The item constructor takes block, grade and properties in that order, unlike MachineItem.
     */
    public static final RegistryObject<Item> LOW_QI_BATTERY_ITEM = ITEMS.register("low_qi_battery",
            () -> new QiBatteryItem(LOW_QI_BATTERY.get(), 0, new Item.Properties()));

    /**
     * Mid battery, grade 1 on both block and item.
     */
    public static final RegistryObject<Block> MID_QI_BATTERY = BLOCKS.register("mid_qi_battery",
            () -> new QiBatteryBlock(litMachine(), 1));
    public static final RegistryObject<Item> MID_QI_BATTERY_ITEM = ITEMS.register("mid_qi_battery",
            () -> new QiBatteryItem(MID_QI_BATTERY.get(), 1, new Item.Properties()));

    public static final RegistryObject<Block> HIGH_QI_BATTERY = BLOCKS.register("high_qi_battery",
            () -> new QiBatteryBlock(litMachine(), 2));
    public static final RegistryObject<Item> HIGH_QI_BATTERY_ITEM = ITEMS.register("high_qi_battery",
            () -> new QiBatteryItem(HIGH_QI_BATTERY.get(), 2, new Item.Properties()));

    public static final RegistryObject<Block> SUPREME_QI_BATTERY = BLOCKS.register("supreme_qi_battery",
            () -> new QiBatteryBlock(litMachine(), 3));
    public static final RegistryObject<Item> SUPREME_QI_BATTERY_ITEM = ITEMS.register("supreme_qi_battery",
            () -> new QiBatteryItem(SUPREME_QI_BATTERY.get(), 3, new Item.Properties()));

    /**
     * Grade 4 on both the immortal battery block and its item, mirroring the machine families' top
     * grade.
     */
    public static final RegistryObject<Block> IMMORTAL_QI_BATTERY = BLOCKS.register("immortal_qi_battery",
            () -> new QiBatteryBlock(litMachine(), 4));
    public static final RegistryObject<Item> IMMORTAL_QI_BATTERY_ITEM = ITEMS.register("immortal_qi_battery",
            () -> new QiBatteryItem(IMMORTAL_QI_BATTERY.get(), 4, new Item.Properties()));

    // ===== 灵能枢纽 =====

    public static final RegistryObject<Block> LOW_ENERGY_CUBE = BLOCKS.register("low_energy_cube",
            () -> new EnergyCubeBlock(litMachine(), 0));
    /**
     * Energy cubes use the same explicit-grade layout as batteries, with 0 through 4 given to both
     * EnergyCubeBlock and EnergyCubeItem.
     */
    public static final RegistryObject<Item> LOW_ENERGY_CUBE_ITEM = ITEMS.register("low_energy_cube",
            () -> new EnergyCubeItem(LOW_ENERGY_CUBE.get(), 0, new Item.Properties()));

    public static final RegistryObject<Block> MID_ENERGY_CUBE = BLOCKS.register("mid_energy_cube",
            () -> new EnergyCubeBlock(litMachine(), 1));
    public static final RegistryObject<Item> MID_ENERGY_CUBE_ITEM = ITEMS.register("mid_energy_cube",
            () -> new EnergyCubeItem(MID_ENERGY_CUBE.get(), 1, new Item.Properties()));

    public static final RegistryObject<Block> HIGH_ENERGY_CUBE = BLOCKS.register("high_energy_cube",
            () -> new EnergyCubeBlock(litMachine(), 2));
    public static final RegistryObject<Item> HIGH_ENERGY_CUBE_ITEM = ITEMS.register("high_energy_cube",
            () -> new EnergyCubeItem(HIGH_ENERGY_CUBE.get(), 2, new Item.Properties()));

    public static final RegistryObject<Block> SUPREME_ENERGY_CUBE = BLOCKS.register("supreme_energy_cube",
            () -> new EnergyCubeBlock(litMachine(), 3));
    public static final RegistryObject<Item> SUPREME_ENERGY_CUBE_ITEM = ITEMS.register("supreme_energy_cube",
            () -> new EnergyCubeItem(SUPREME_ENERGY_CUBE.get(), 3, new Item.Properties()));

    /**
     * Top energy cube tier. Like the batteries, it takes litMachine() properties even though it is
     * not built as a FacingMachineBlock.
     */
    public static final RegistryObject<Block> IMMORTAL_ENERGY_CUBE = BLOCKS.register("immortal_energy_cube",
            () -> new EnergyCubeBlock(litMachine(), 4));
    public static final RegistryObject<Item> IMMORTAL_ENERGY_CUBE_ITEM = ITEMS.register("immortal_energy_cube",
            () -> new EnergyCubeItem(IMMORTAL_ENERGY_CUBE.get(), 4, new Item.Properties()));

    // ===== 进阶材料 =====

    public static final RegistryObject<Item> LOW_CASING_CORE = ITEMS.register("low_casing_core",
            () -> new net.minecraft.world.item.Item(new Item.Properties()));
    /**
     * Casing cores are plain vanilla Item instances with no behaviour of their own. Only the
     * supreme and immortal cores receive a rarity call.
     */
    public static final RegistryObject<Item> MID_CASING_CORE = ITEMS.register("mid_casing_core",
            () -> new net.minecraft.world.item.Item(new Item.Properties()));
    public static final RegistryObject<Item> HIGH_CASING_CORE = ITEMS.register("high_casing_core",
            () -> new net.minecraft.world.item.Item(new Item.Properties()));
    /**
     * First core with a rarity, Rarity.UNCOMMON. The immortal core that follows uses Rarity.RARE.
     */
    public static final RegistryObject<Item> SUPREME_CASING_CORE = ITEMS.register("supreme_casing_core",
            () -> new net.minecraft.world.item.Item(new Item.Properties().m_41497_(Rarity.UNCOMMON)));
    public static final RegistryObject<Item> IMMORTAL_CASING_CORE = ITEMS.register("immortal_casing_core",
            () -> new net.minecraft.world.item.Item(new Item.Properties().m_41497_(Rarity.RARE)));

    // ===== 灵能中转站 =====

    public static final RegistryObject<Block> LOW_ENERGY_RELAY = BLOCKS.register("low_energy_relay",
            () -> new EnergyRelayBlock(litMachine(), 0));
    /**
     * Relays repeat the battery and cube layout: grade 0 to 4 given to both block and item, with
     * the item argument order block, grade, properties.
     */
    public static final RegistryObject<Item> LOW_ENERGY_RELAY_ITEM = ITEMS.register("low_energy_relay",
            () -> new EnergyRelayItem(LOW_ENERGY_RELAY.get(), 0, new Item.Properties()));

    public static final RegistryObject<Block> MID_ENERGY_RELAY = BLOCKS.register("mid_energy_relay",
            () -> new EnergyRelayBlock(litMachine(), 1));
    public static final RegistryObject<Item> MID_ENERGY_RELAY_ITEM = ITEMS.register("mid_energy_relay",
            () -> new EnergyRelayItem(MID_ENERGY_RELAY.get(), 1, new Item.Properties()));

    public static final RegistryObject<Block> HIGH_ENERGY_RELAY = BLOCKS.register("high_energy_relay",
            () -> new EnergyRelayBlock(litMachine(), 2));
    public static final RegistryObject<Item> HIGH_ENERGY_RELAY_ITEM = ITEMS.register("high_energy_relay",
            () -> new EnergyRelayItem(HIGH_ENERGY_RELAY.get(), 2, new Item.Properties()));

    public static final RegistryObject<Block> SUPREME_ENERGY_RELAY = BLOCKS.register("supreme_energy_relay",
            () -> new EnergyRelayBlock(litMachine(), 3));
    public static final RegistryObject<Item> SUPREME_ENERGY_RELAY_ITEM = ITEMS.register("supreme_energy_relay",
            () -> new EnergyRelayItem(SUPREME_ENERGY_RELAY.get(), 3, new Item.Properties()));

    /**
     * Immortal relay, grade 4, the last of the explicit-grade families that start at 0.
     */
    public static final RegistryObject<Block> IMMORTAL_ENERGY_RELAY = BLOCKS.register("immortal_energy_relay",
            () -> new EnergyRelayBlock(litMachine(), 4));
    public static final RegistryObject<Item> IMMORTAL_ENERGY_RELAY_ITEM = ITEMS.register("immortal_energy_relay",
            () -> new EnergyRelayItem(IMMORTAL_ENERGY_RELAY.get(), 4, new Item.Properties()));

    // ===== 电力灵火炉 =====

    public static final RegistryObject<Block> ELECTRIC_SPIRIT_FURNACE = BLOCKS.register("electric_spirit_furnace",
            () -> new FacingMachineBlock(litMachine(), ElectricSpiritFurnaceBlockEntity::new));
    /**
     * Furnaces are lit facing machines. The base tier omits the grade, and the following tiers
     * pass 1 to 4.
     */
    public static final RegistryObject<Item> ELECTRIC_SPIRIT_FURNACE_ITEM = ITEMS.register("electric_spirit_furnace",
            () -> new MachineItem(ELECTRIC_SPIRIT_FURNACE.get(), new Item.Properties(), ElectricSpiritFurnaceBlockEntity::gradeLines));

    public static final RegistryObject<Block> MID_ELECTRIC_SPIRIT_FURNACE = BLOCKS.register("mid_electric_spirit_furnace",
            () -> new FacingMachineBlock(litMachine(), ElectricSpiritFurnaceBlockEntity::new, 1));
    public static final RegistryObject<Item> MID_ELECTRIC_SPIRIT_FURNACE_ITEM = ITEMS.register("mid_electric_spirit_furnace",
            () -> new MachineItem(MID_ELECTRIC_SPIRIT_FURNACE.get(), new Item.Properties(), ElectricSpiritFurnaceBlockEntity::gradeLines));

    public static final RegistryObject<Block> HIGH_ELECTRIC_SPIRIT_FURNACE = BLOCKS.register("high_electric_spirit_furnace",
            () -> new FacingMachineBlock(litMachine(), ElectricSpiritFurnaceBlockEntity::new, 2));
    public static final RegistryObject<Item> HIGH_ELECTRIC_SPIRIT_FURNACE_ITEM = ITEMS.register("high_electric_spirit_furnace",
            () -> new MachineItem(HIGH_ELECTRIC_SPIRIT_FURNACE.get(), new Item.Properties(), ElectricSpiritFurnaceBlockEntity::gradeLines));

    public static final RegistryObject<Block> SUPREME_ELECTRIC_SPIRIT_FURNACE = BLOCKS.register("supreme_electric_spirit_furnace",
            () -> new FacingMachineBlock(litMachine(), ElectricSpiritFurnaceBlockEntity::new, 3));
    public static final RegistryObject<Item> SUPREME_ELECTRIC_SPIRIT_FURNACE_ITEM = ITEMS.register("supreme_electric_spirit_furnace",
            () -> new MachineItem(SUPREME_ELECTRIC_SPIRIT_FURNACE.get(), new Item.Properties(), ElectricSpiritFurnaceBlockEntity::gradeLines));

    public static final RegistryObject<Block> IMMORTAL_ELECTRIC_SPIRIT_FURNACE = BLOCKS.register("immortal_electric_spirit_furnace",
            () -> new FacingMachineBlock(litMachine(), ElectricSpiritFurnaceBlockEntity::new, 4));
    /**
     * Top furnace tier. Its item shares ElectricSpiritFurnaceBlockEntity::gradeLines with all
     * lower tiers.
     */
    public static final RegistryObject<Item> IMMORTAL_ELECTRIC_SPIRIT_FURNACE_ITEM = ITEMS.register("immortal_electric_spirit_furnace",
            () -> new MachineItem(IMMORTAL_ELECTRIC_SPIRIT_FURNACE.get(), new Item.Properties(), ElectricSpiritFurnaceBlockEntity::gradeLines));

    // ===== 电力锅炉 =====

    public static final RegistryObject<Block> QI_BOILER = BLOCKS.register("qi_boiler",
            () -> new FacingMachineBlock(litMachine(), QiBoilerBlockEntity::new));
    /**
     * Boilers use the furnace layout with QiBoilerBlockEntity for both the entity constructor and
     * gradeLines.
     */
    public static final RegistryObject<Item> QI_BOILER_ITEM = ITEMS.register("qi_boiler",
            () -> new MachineItem(QI_BOILER.get(), new Item.Properties(), QiBoilerBlockEntity::gradeLines));

    public static final RegistryObject<Block> MID_QI_BOILER = BLOCKS.register("mid_qi_boiler",
            () -> new FacingMachineBlock(litMachine(), QiBoilerBlockEntity::new, 1));
    public static final RegistryObject<Item> MID_QI_BOILER_ITEM = ITEMS.register("mid_qi_boiler",
            () -> new MachineItem(MID_QI_BOILER.get(), new Item.Properties(), QiBoilerBlockEntity::gradeLines));

    public static final RegistryObject<Block> HIGH_QI_BOILER = BLOCKS.register("high_qi_boiler",
            () -> new FacingMachineBlock(litMachine(), QiBoilerBlockEntity::new, 2));
    public static final RegistryObject<Item> HIGH_QI_BOILER_ITEM = ITEMS.register("high_qi_boiler",
            () -> new MachineItem(HIGH_QI_BOILER.get(), new Item.Properties(), QiBoilerBlockEntity::gradeLines));

    public static final RegistryObject<Block> SUPREME_QI_BOILER = BLOCKS.register("supreme_qi_boiler",
            () -> new FacingMachineBlock(litMachine(), QiBoilerBlockEntity::new, 3));
    public static final RegistryObject<Item> SUPREME_QI_BOILER_ITEM = ITEMS.register("supreme_qi_boiler",
            () -> new MachineItem(SUPREME_QI_BOILER.get(), new Item.Properties(), QiBoilerBlockEntity::gradeLines));

    public static final RegistryObject<Block> IMMORTAL_QI_BOILER = BLOCKS.register("immortal_qi_boiler",
            () -> new FacingMachineBlock(litMachine(), QiBoilerBlockEntity::new, 4));
    public static final RegistryObject<Item> IMMORTAL_QI_BOILER_ITEM = ITEMS.register("immortal_qi_boiler",
            () -> new MachineItem(IMMORTAL_QI_BOILER.get(), new Item.Properties(), QiBoilerBlockEntity::gradeLines));

    // ===== 灵脉引擎 =====

    public static final RegistryObject<Block> SPIRIT_VEIN_ENGINE = BLOCKS.register("spirit_vein_engine",
            () -> new MachineBlock(machine(), SpiritVeinEngineBlockEntity::new));
    /**
     * Vein engines return to plain MachineBlock with unlit machine() properties, like the unwinder
     * and condenser families.
     */
    public static final RegistryObject<Item> SPIRIT_VEIN_ENGINE_ITEM = ITEMS.register("spirit_vein_engine",
            () -> new MachineItem(SPIRIT_VEIN_ENGINE.get(), new Item.Properties(), SpiritVeinEngineBlockEntity::gradeLines));

    public static final RegistryObject<Block> MID_SPIRIT_VEIN_ENGINE = BLOCKS.register("mid_spirit_vein_engine",
            () -> new MachineBlock(machine(), SpiritVeinEngineBlockEntity::new, 1));
    public static final RegistryObject<Item> MID_SPIRIT_VEIN_ENGINE_ITEM = ITEMS.register("mid_spirit_vein_engine",
            () -> new MachineItem(MID_SPIRIT_VEIN_ENGINE.get(), new Item.Properties(), SpiritVeinEngineBlockEntity::gradeLines));

    public static final RegistryObject<Block> HIGH_SPIRIT_VEIN_ENGINE = BLOCKS.register("high_spirit_vein_engine",
            () -> new MachineBlock(machine(), SpiritVeinEngineBlockEntity::new, 2));
    public static final RegistryObject<Item> HIGH_SPIRIT_VEIN_ENGINE_ITEM = ITEMS.register("high_spirit_vein_engine",
            () -> new MachineItem(HIGH_SPIRIT_VEIN_ENGINE.get(), new Item.Properties(), SpiritVeinEngineBlockEntity::gradeLines));

    public static final RegistryObject<Block> SUPREME_SPIRIT_VEIN_ENGINE = BLOCKS.register("supreme_spirit_vein_engine",
            () -> new MachineBlock(machine(), SpiritVeinEngineBlockEntity::new, 3));
    public static final RegistryObject<Item> SUPREME_SPIRIT_VEIN_ENGINE_ITEM = ITEMS.register("supreme_spirit_vein_engine",
            () -> new MachineItem(SUPREME_SPIRIT_VEIN_ENGINE.get(), new Item.Properties(), SpiritVeinEngineBlockEntity::gradeLines));

    public static final RegistryObject<Block> IMMORTAL_SPIRIT_VEIN_ENGINE = BLOCKS.register("immortal_spirit_vein_engine",
            () -> new MachineBlock(machine(), SpiritVeinEngineBlockEntity::new, 4));
    /**
     * Highest vein engine tier, grade 4.
     */
    public static final RegistryObject<Item> IMMORTAL_SPIRIT_VEIN_ENGINE_ITEM = ITEMS.register("immortal_spirit_vein_engine",
            () -> new MachineItem(IMMORTAL_SPIRIT_VEIN_ENGINE.get(), new Item.Properties(), SpiritVeinEngineBlockEntity::gradeLines));

    // ===== 天工枢 =====

    public static final RegistryObject<Block> HEAVENLY_CONDENSER = BLOCKS.register("heavenly_condenser",
            () -> new MachineBlock(machine(), HeavenlyCondenserBlockEntity::new));
    /**
     * Single-tier machine: its block takes no grade, and its item uses Rarity.EPIC without a
     * gradeLines reference.
     */
    public static final RegistryObject<Item> HEAVENLY_CONDENSER_ITEM = ITEMS.register("heavenly_condenser",
            () -> new MachineItem(HEAVENLY_CONDENSER.get(), new Item.Properties().m_41497_(Rarity.EPIC)));

    // ===== 天工传送阵 =====

    public static final RegistryObject<Block> HEAVENLY_TELEPORTER = BLOCKS.register("heavenly_teleporter",
            () -> new MachineBlock(machine(), HeavenlyTeleporterBlockEntity::new));
    /**
     * Another single-tier EPIC machine, built the same way as the heavenly condenser.
     */
    public static final RegistryObject<Item> HEAVENLY_TELEPORTER_ITEM = ITEMS.register("heavenly_teleporter",
            () -> new MachineItem(HEAVENLY_TELEPORTER.get(), new Item.Properties().m_41497_(Rarity.EPIC)));

    // ===== 天工锚 =====

    public static final RegistryObject<Block> HEAVENLY_ANCHOR = BLOCKS.register("heavenly_anchor",
            () -> new MachineBlock(machine(), HeavenlyTeleporterBlockEntity::new));
    /**
     * Single-tier EPIC item built like the other heavenly machines. Its block uses plain machine()
     * properties.
     */
    public static final RegistryObject<Item> HEAVENLY_ANCHOR_ITEM = ITEMS.register("heavenly_anchor",
            () -> new MachineItem(HEAVENLY_ANCHOR.get(), new Item.Properties().m_41497_(Rarity.EPIC)));

    /**
     * Plain item with no block. In the tab it is listed just before the anchor item.
     */
    public static final RegistryObject<Item> ANCHOR_CORE = ITEMS.register("anchor_core",
            () -> new net.minecraft.world.item.Item(new Item.Properties().m_41497_(Rarity.EPIC)));

    // ===== 星核炉 =====

    public static final RegistryObject<Block> STAR_FORGE = BLOCKS.register("star_forge",
            () -> new MachineBlock(machine(), StarForgeBlockEntity::new));
    /**
     * Single EPIC-tier forge with no grade. The star alloy ingot and heavenly circuit appear next
     * to it in the tab.
     */
    public static final RegistryObject<Item> STAR_FORGE_ITEM = ITEMS.register("star_forge",
            () -> new MachineItem(STAR_FORGE.get(), new Item.Properties().m_41497_(Rarity.EPIC)));

    // ===== 仙核焦炉 =====

    public static final RegistryObject<Block> CELESTIAL_FOCUS = BLOCKS.register("celestial_focus",
            () -> new MachineBlock(machine(), CelestialFocusBlockEntity::new));
    /**
     * Same single-tier, EPIC, no-gradeLines pattern as the star forge.
     */
    public static final RegistryObject<Item> CELESTIAL_FOCUS_ITEM = ITEMS.register("celestial_focus",
            () -> new MachineItem(CELESTIAL_FOCUS.get(), new Item.Properties().m_41497_(Rarity.EPIC)));

    // ===== 气血中继 =====

    public static final RegistryObject<Block> QI_RELAY = BLOCKS.register("qi_relay",
            () -> new MachineBlock(machine(), QiRelayBlockEntity::new));
    /**
     * Last of the single-tier EPIC machines, using the same two-argument MachineItem form.
     */
    public static final RegistryObject<Item> QI_RELAY_ITEM = ITEMS.register("qi_relay",
            () -> new MachineItem(QI_RELAY.get(), new Item.Properties().m_41497_(Rarity.EPIC)));

    // ===== 机甲舱 =====

    public static final RegistryObject<Block> BATTLESUIT_BAY = BLOCKS.register("battlesuit_bay",
            () -> new BattlesuitBayBlock(machine().m_60955_()));
    /**
     * Bays are BattlesuitBayBlock instances built from machine() plus one more properties call,
     * applied on every tier. They are not built from litMachine(), so they carry no state-based
     * light function.
     */
    public static final RegistryObject<Item> BATTLESUIT_BAY_ITEM = ITEMS.register("battlesuit_bay",
            () -> new MachineItem(BATTLESUIT_BAY.get(), new Item.Properties(),
                    BattlesuitBayBlockEntity::gradeLines));

    /**
     * Mid bay, grade 1. The extra properties call is repeated on each tier's fresh machine()
     * chain, not inherited from the base tier.
     */
    public static final RegistryObject<Block> MID_BATTLESUIT_BAY = BLOCKS.register("mid_battlesuit_bay",
            () -> new BattlesuitBayBlock(machine().m_60955_(), 1));
    public static final RegistryObject<Item> MID_BATTLESUIT_BAY_ITEM = ITEMS.register("mid_battlesuit_bay",
            () -> new MachineItem(MID_BATTLESUIT_BAY.get(), new Item.Properties(),
                    BattlesuitBayBlockEntity::gradeLines));

    public static final RegistryObject<Block> HIGH_BATTLESUIT_BAY = BLOCKS.register("high_battlesuit_bay",
            () -> new BattlesuitBayBlock(machine().m_60955_(), 2));
    public static final RegistryObject<Item> HIGH_BATTLESUIT_BAY_ITEM = ITEMS.register("high_battlesuit_bay",
            () -> new MachineItem(HIGH_BATTLESUIT_BAY.get(), new Item.Properties(),
                    BattlesuitBayBlockEntity::gradeLines));

    public static final RegistryObject<Block> SUPREME_BATTLESUIT_BAY = BLOCKS.register("supreme_battlesuit_bay",
            () -> new BattlesuitBayBlock(machine().m_60955_(), 3));
    public static final RegistryObject<Item> SUPREME_BATTLESUIT_BAY_ITEM = ITEMS.register("supreme_battlesuit_bay",
            () -> new MachineItem(SUPREME_BATTLESUIT_BAY.get(), new Item.Properties(),
                    BattlesuitBayBlockEntity::gradeLines));

    public static final RegistryObject<Block> IMMORTAL_BATTLESUIT_BAY = BLOCKS.register("immortal_battlesuit_bay",
            () -> new BattlesuitBayBlock(machine().m_60955_(), 4));
    /**
     * Immortal bay, grade 4. Its item takes BattlesuitBayBlockEntity::gradeLines like the lower
     * bays.
     */
    public static final RegistryObject<Item> IMMORTAL_BATTLESUIT_BAY_ITEM = ITEMS.register("immortal_battlesuit_bay",
            () -> new MachineItem(IMMORTAL_BATTLESUIT_BAY.get(), new Item.Properties(),
                    BattlesuitBayBlockEntity::gradeLines));

    // ===== 材料与杂项物品 =====

    public static final RegistryObject<Item> DARK_MATTER = ITEMS.register("dark_matter",
            () -> new DarkMatterItem(new Item.Properties().m_41497_(Rarity.EPIC)));

    /**
     * Condensed stones take their grade after the properties, an argument order that differs from
     * the battery, cube and relay items. There are four tiers, graded 0 to 3, with no immortal
     * stone.
     */
    public static final RegistryObject<Item> CONDENSED_LOW_SPIRIT_STONE = ITEMS.register("condensed_low_spirit_stone",
            () -> new CondensedStoneItem(new Item.Properties(), 0));
    public static final RegistryObject<Item> CONDENSED_MID_SPIRIT_STONE = ITEMS.register("condensed_mid_spirit_stone",
            () -> new CondensedStoneItem(new Item.Properties(), 1));
    /**
     * Grade 2, the first condensed stone with a rarity, Rarity.UNCOMMON.
     */
    public static final RegistryObject<Item> CONDENSED_HIGH_SPIRIT_STONE = ITEMS.register("condensed_high_spirit_stone",
            () -> new CondensedStoneItem(new Item.Properties().m_41497_(Rarity.UNCOMMON), 2));
    /**
     * Grade 3 with Rarity.RARE. This is the highest condensed stone grade.
     */
    public static final RegistryObject<Item> CONDENSED_SUPREME_SPIRIT_STONE = ITEMS.register("condensed_supreme_spirit_stone",
            () -> new CondensedStoneItem(new Item.Properties().m_41497_(Rarity.RARE), 3));

    /**
     * Plain crafting material with Rarity.RARE and no behaviour of its own.
     */
    public static final RegistryObject<Item> STAR_ALLOY_INGOT = ITEMS.register("star_alloy_ingot",
            () -> new net.minecraft.world.item.Item(new Item.Properties().m_41497_(Rarity.RARE)));

    /**
     * Plain RARE item, like the star alloy ingot.
     */
    public static final RegistryObject<Item> HEAVENLY_CIRCUIT = ITEMS.register("heavenly_circuit",
            () -> new net.minecraft.world.item.Item(new Item.Properties().m_41497_(Rarity.RARE)));

    /**
     * Gets the same m_41487_(1) call as the formation diagram, the bucket and the discs, with
     * Rarity.RARE added.
     */
    public static final RegistryObject<Item> PAIRING_TALISMAN = ITEMS.register("pairing_talisman",
            () -> new PairingTalismanItem(new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE)));

    /**
     * Has the m_41487_(1) call but no rarity call, unlike the talisman.
     */
    public static final RegistryObject<Item> FORMATION_DIAGRAM = ITEMS.register("formation_diagram",
            () -> new FormationDiagramItem(new Item.Properties().m_41487_(1)));

    /**
     * Plain item with default properties.
     */
    public static final RegistryObject<Item> ROTOR_BLADE = ITEMS.register("rotor_blade",
            () -> new net.minecraft.world.item.Item(new Item.Properties()));

    // 灵汽桶：装有灵汽流体的桶
    public static final RegistryObject<Item> SPIRIT_STEAM_BUCKET = ITEMS.register("spirit_steam_bucket",
            () -> new net.minecraft.world.item.BucketItem(
                    BlackTechFluids.SPIRIT_STEAM,
                    new Item.Properties().m_41495_(net.minecraft.world.item.Items.f_42446_).m_41487_(1)));

    // ===== 唱片（四首） =====

    private static net.minecraft.world.item.Item.Properties record() {
        // Builds fresh properties for each disc, so the four discs do not share one object. Each
        // gets m_41487_(1) and Rarity.RARE.
        return new net.minecraft.world.item.Item.Properties().m_41487_(1).m_41497_(
                net.minecraft.world.item.Rarity.RARE);
    }

    /**
     * The first number is the disc's comparator signal and the last is its length in ticks. For
     * example, 3240 ticks at 20 ticks per second is 162 seconds.
     */
    public static final RegistryObject<Item> CIRCUIT_DAWN = ITEMS.register("music_disc_circuit_dawn",
            () -> new net.minecraft.world.item.RecordItem(4, BlackTechSounds.CIRCUIT_DAWN, record(), 3240));
    /**
     * Comparator signal 8. A length of 3300 ticks is 165 seconds.
     */
    public static final RegistryObject<Item> QI_CURRENT = ITEMS.register("music_disc_qi_current",
            () -> new net.minecraft.world.item.RecordItem(8, BlackTechSounds.QI_CURRENT, record(), 3300));
    /**
     * Comparator signal 12. A length of 3280 ticks is 164 seconds.
     */
    public static final RegistryObject<Item> BLACK_SUN = ITEMS.register("music_disc_black_sun",
            () -> new net.minecraft.world.item.RecordItem(12, BlackTechSounds.BLACK_SUN, record(), 3280));
    /**
     * Comparator signal 15, the top of the redstone range. A length of 3400 ticks is 170 seconds.
     */
    public static final RegistryObject<Item> COLD_FUSION = ITEMS.register("music_disc_cold_fusion",
            () -> new net.minecraft.world.item.RecordItem(15, BlackTechSounds.COLD_FUSION, record(), 3400));

    /** 创造模式标签页。 */
    public static final RegistryObject<CreativeModeTab> TAB = TABS.register("black_tech",
            () -> CreativeModeTab.builder()
                    .m_257941_(Component.m_237115_("itemGroup.teldavo_black_tech"))
                    .m_257737_(() -> new ItemStack(CASING_ITEM.get()))
                    .m_257501_((params, out) -> {
                        // This callback runs when the tab contents are built, after registration,
                        // so every get() here resolves. An item appears in the tab only if it is
                        // listed here. Vanilla rejects adding the same stack twice to one tab, so
                        // each item may appear once.
                        out.m_246326_(CASING_ITEM.get());
                        out.m_246326_(UNWINDER_ITEM.get());
                        out.m_246326_(MID_UNWINDER_ITEM.get());
                        out.m_246326_(HIGH_UNWINDER_ITEM.get());
                        out.m_246326_(SUPREME_UNWINDER_ITEM.get());
                        out.m_246326_(IMMORTAL_UNWINDER_ITEM.get());
                        out.m_246326_(CONDENSER_ITEM.get());
                        out.m_246326_(MID_CONDENSER_ITEM.get());
                        out.m_246326_(HIGH_CONDENSER_ITEM.get());
                        out.m_246326_(SUPREME_CONDENSER_ITEM.get());
                        out.m_246326_(IMMORTAL_CONDENSER_ITEM.get());
                        // The condensed stones are placed right after the condensers rather than
                        // in declaration order, so tab order is set only by the sequence of these
                        // calls.
                        out.m_246326_(CONDENSED_LOW_SPIRIT_STONE.get());
                        out.m_246326_(CONDENSED_MID_SPIRIT_STONE.get());
                        out.m_246326_(CONDENSED_HIGH_SPIRIT_STONE.get());
                        out.m_246326_(CONDENSED_SUPREME_SPIRIT_STONE.get());
                        out.m_246326_(SUN_GATHERER_ITEM.get());
                        out.m_246326_(MID_SUN_GATHERER_ITEM.get());
                        out.m_246326_(HIGH_SUN_GATHERER_ITEM.get());
                        out.m_246326_(SUPREME_SUN_GATHERER_ITEM.get());
                        out.m_246326_(IMMORTAL_SUN_GATHERER_ITEM.get());
                        out.m_246326_(SPIRIT_GRINDER_ITEM.get());
                        out.m_246326_(MID_SPIRIT_GRINDER_ITEM.get());
                        out.m_246326_(HIGH_SPIRIT_GRINDER_ITEM.get());
                        out.m_246326_(SUPREME_SPIRIT_GRINDER_ITEM.get());
                        out.m_246326_(IMMORTAL_SPIRIT_GRINDER_ITEM.get());
                        out.m_246326_(SPIRIT_STONE_GENERATOR_ITEM.get());
                        out.m_246326_(MID_SPIRIT_STONE_GENERATOR_ITEM.get());
                        out.m_246326_(HIGH_SPIRIT_STONE_GENERATOR_ITEM.get());
                        out.m_246326_(SUPREME_SPIRIT_STONE_GENERATOR_ITEM.get());
                        out.m_246326_(IMMORTAL_SPIRIT_STONE_GENERATOR_ITEM.get());
                        out.m_246326_(LOW_QI_BATTERY_ITEM.get());
                        out.m_246326_(MID_QI_BATTERY_ITEM.get());
                        out.m_246326_(HIGH_QI_BATTERY_ITEM.get());
                        out.m_246326_(SUPREME_QI_BATTERY_ITEM.get());
                        out.m_246326_(IMMORTAL_QI_BATTERY_ITEM.get());
                        // Casing cores sit between the batteries and the energy cubes here,
                        // although they are declared after the cubes.
                        out.m_246326_(LOW_CASING_CORE.get());
                        out.m_246326_(MID_CASING_CORE.get());
                        out.m_246326_(HIGH_CASING_CORE.get());
                        out.m_246326_(SUPREME_CASING_CORE.get());
                        out.m_246326_(IMMORTAL_CASING_CORE.get());
                        out.m_246326_(LOW_ENERGY_CUBE_ITEM.get());
                        out.m_246326_(MID_ENERGY_CUBE_ITEM.get());
                        out.m_246326_(HIGH_ENERGY_CUBE_ITEM.get());
                        out.m_246326_(SUPREME_ENERGY_CUBE_ITEM.get());
                        out.m_246326_(IMMORTAL_ENERGY_CUBE_ITEM.get());
                        // Dark matter is listed right after the void gatherer, not with the other
                        // materials near the end of the declarations.
                        out.m_246326_(VOID_GATHERER_ITEM.get());
                        out.m_246326_(DARK_MATTER.get());
                        out.m_246326_(LOW_ENERGY_RELAY_ITEM.get());
                        out.m_246326_(MID_ENERGY_RELAY_ITEM.get());
                        out.m_246326_(HIGH_ENERGY_RELAY_ITEM.get());
                        out.m_246326_(SUPREME_ENERGY_RELAY_ITEM.get());
                        out.m_246326_(IMMORTAL_ENERGY_RELAY_ITEM.get());
                        out.m_246326_(ELECTRIC_SPIRIT_FURNACE_ITEM.get());
                        out.m_246326_(MID_ELECTRIC_SPIRIT_FURNACE_ITEM.get());
                        out.m_246326_(HIGH_ELECTRIC_SPIRIT_FURNACE_ITEM.get());
                        out.m_246326_(SUPREME_ELECTRIC_SPIRIT_FURNACE_ITEM.get());
                        out.m_246326_(IMMORTAL_ELECTRIC_SPIRIT_FURNACE_ITEM.get());
                        out.m_246326_(QI_BOILER_ITEM.get());
                        out.m_246326_(MID_QI_BOILER_ITEM.get());
                        out.m_246326_(HIGH_QI_BOILER_ITEM.get());
                        out.m_246326_(SUPREME_QI_BOILER_ITEM.get());
                        out.m_246326_(IMMORTAL_QI_BOILER_ITEM.get());
                        out.m_246326_(SPIRIT_VEIN_ENGINE_ITEM.get());
                        out.m_246326_(MID_SPIRIT_VEIN_ENGINE_ITEM.get());
                        out.m_246326_(HIGH_SPIRIT_VEIN_ENGINE_ITEM.get());
                        out.m_246326_(SUPREME_SPIRIT_VEIN_ENGINE_ITEM.get());
                        out.m_246326_(IMMORTAL_SPIRIT_VEIN_ENGINE_ITEM.get());
                        out.m_246326_(HEAVENLY_CONDENSER_ITEM.get());
                        out.m_246326_(HEAVENLY_TELEPORTER_ITEM.get());
                        // The anchor core is listed before the anchor item, the reverse of their
                        // declaration order.
                        out.m_246326_(ANCHOR_CORE.get());
                        out.m_246326_(HEAVENLY_ANCHOR_ITEM.get());
                        out.m_246326_(PAIRING_TALISMAN.get());
                        out.m_246326_(STAR_FORGE_ITEM.get());
                        out.m_246326_(STAR_ALLOY_INGOT.get());
                        out.m_246326_(HEAVENLY_CIRCUIT.get());
                        out.m_246326_(CELESTIAL_FOCUS_ITEM.get());
                        out.m_246326_(QI_RELAY_ITEM.get());
                        // All five bay tiers are listed in grade order, like every tiered family
                        // in this list.
                        out.m_246326_(BATTLESUIT_BAY_ITEM.get());
                        out.m_246326_(MID_BATTLESUIT_BAY_ITEM.get());
                        out.m_246326_(HIGH_BATTLESUIT_BAY_ITEM.get());
                        out.m_246326_(SUPREME_BATTLESUIT_BAY_ITEM.get());
                        out.m_246326_(IMMORTAL_BATTLESUIT_BAY_ITEM.get());
                        out.m_246326_(FORMATION_DIAGRAM.get());
                        out.m_246326_(ROTOR_BLADE.get());
                        out.m_246326_(SPIRIT_STEAM_BUCKET.get());
                        // The four discs close the list in the same order they are declared.
                        out.m_246326_(CIRCUIT_DAWN.get());
                        out.m_246326_(QI_CURRENT.get());
                        out.m_246326_(BLACK_SUN.get());
                        out.m_246326_(COLD_FUSION.get());
                    })
                    .m_257652_());

    /**
     * Must be called with the mod event bus while the mod is being constructed. Until it runs,
     * none of the suppliers above execute and every RegistryObject here stays empty. Forge's
     * DeferredRegister also refuses to be bound to a second bus.
     */
    public static void register(IEventBus modBus) {
        // The item suppliers can call get() on blocks because Forge fires block registration
        // before item registration, not because of the order of these three calls.
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        TABS.register(modBus);
    }
}
