/*
 * Queues one menu type per machine in a deferred register for the menu registry. register attaches
 * that register to the mod bus, so Forge creates the types when menu types are registered; nothing
 * else is set up here.
 */
package com.teldavo.blacktech.content;

import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Registers the menu types of the mod's machines.
 */
public final class BlackTechMenus {

    private BlackTechMenus() {}

    /**
     * Uses the same registry and namespace as BlackTechMatter.MENUS, which is a separate register,
     * so names across both must stay distinct.
     */
    public static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(
            ForgeRegistries.MENU_TYPES, "teldavo_black_tech");

    /**
     * IForgeMenuType.create wraps a factory taking window id, player inventory and network buffer,
     * so each constructor reference in this class must match that shape. The buffer carries
     * whatever extra data the server writes when it opens the menu.
     */
    public static final RegistryObject<MenuType<UnwinderMenu>> UNWINDER = MENUS.register(
            "unwinder", () -> IForgeMenuType.create(UnwinderMenu::new));

    public static final RegistryObject<MenuType<CondenserMenu>> CONDENSER = MENUS.register(
            "condenser", () -> IForgeMenuType.create(CondenserMenu::new));

    public static final RegistryObject<MenuType<VoidGathererMenu>> VOID_GATHERER = MENUS.register(
            "void_gatherer", () -> IForgeMenuType.create(VoidGathererMenu::new));

    public static final RegistryObject<MenuType<SunGathererMenu>> SUN_GATHERER = MENUS.register(
            "sun_gatherer", () -> IForgeMenuType.create(SunGathererMenu::new));

    public static final RegistryObject<MenuType<SpiritGrinderMenu>> SPIRIT_GRINDER = MENUS.register(
            "spirit_grinder", () -> IForgeMenuType.create(SpiritGrinderMenu::new));

    public static final RegistryObject<MenuType<SpiritStoneGeneratorMenu>> SPIRIT_STONE_GENERATOR = MENUS.register(
            "spirit_stone_generator", () -> IForgeMenuType.create(SpiritStoneGeneratorMenu::new));

    /**
     * Each field keeps its menu class as the type argument, so code that opens or matches a menu
     * can use the field without a cast.
     */
    public static final RegistryObject<MenuType<QiBatteryMenu>> QI_BATTERY = MENUS.register(
            "qi_battery", () -> IForgeMenuType.create(QiBatteryMenu::new));

    public static final RegistryObject<MenuType<EnergyRelayMenu>> ENERGY_RELAY = MENUS.register(
            "energy_relay", () -> IForgeMenuType.create(EnergyRelayMenu::new));

    public static final RegistryObject<MenuType<ElectricSpiritFurnaceMenu>> ELECTRIC_SPIRIT_FURNACE = MENUS.register(
            "electric_spirit_furnace", () -> IForgeMenuType.create(ElectricSpiritFurnaceMenu::new));

    public static final RegistryObject<MenuType<EnergyCubeMenu>> ENERGY_CUBE = MENUS.register(
            "energy_cube", () -> IForgeMenuType.create(EnergyCubeMenu::new));

    public static final RegistryObject<MenuType<QiBoilerMenu>> QI_BOILER = MENUS.register(
            "qi_boiler", () -> IForgeMenuType.create(QiBoilerMenu::new));

    public static final RegistryObject<MenuType<SpiritVeinEngineMenu>> SPIRIT_VEIN_ENGINE = MENUS.register(
            "spirit_vein_engine", () -> IForgeMenuType.create(SpiritVeinEngineMenu::new));

    public static final RegistryObject<MenuType<HeavenlyCondenserMenu>> HEAVENLY_CONDENSER = MENUS.register(
            "heavenly_condenser", () -> IForgeMenuType.create(HeavenlyCondenserMenu::new));

    public static final RegistryObject<MenuType<HeavenlyTeleporterMenu>> HEAVENLY_TELEPORTER = MENUS.register(
            "heavenly_teleporter", () -> IForgeMenuType.create(HeavenlyTeleporterMenu::new));

    public static final RegistryObject<MenuType<StarForgeMenu>> STAR_FORGE = MENUS.register(
            "star_forge", () -> IForgeMenuType.create(StarForgeMenu::new));

    public static final RegistryObject<MenuType<CelestialFocusMenu>> CELESTIAL_FOCUS = MENUS.register(
            "celestial_focus", () -> IForgeMenuType.create(CelestialFocusMenu::new));

    public static final RegistryObject<MenuType<QiRelayMenu>> QI_RELAY = MENUS.register(
            "qi_relay", () -> IForgeMenuType.create(QiRelayMenu::new));

    /**
     * Only the register is attached; this class adds no blocks, items or tab entries. It must be
     * called with the mod event bus before registry events fire, or none of these menu types are
     * created.
     */
    public static void register(final IEventBus modBus) {
        MENUS.register(modBus);
    }
}
