/*
 * Registers one entity type and one single-stack item for each drone kind, plus a controller item.
 * In both lists the index equals the DroneRules kind index. types() picks a flying or a walking
 * entity class for each kind, items() raises rarity with the kind, and onDroneAttributes supplies
 * each type's attributes when the mod bus asks. register attaches the registers, the attribute and
 * tab listeners, and a COMMON config file. create and droneItem depend on that registration having
 * run.
 */
package com.teldavo.blacktech.content;

import com.teldavo.blacktech.config.DroneConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** 无人机：每型一个实体类型（行走或航空）和一个单位物品。 */
public final class BlackTechDrones {
    private BlackTechDrones() {}

    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "teldavo_black_tech");
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "teldavo_black_tech");

    /**
     * Both constants feed the builder's tracking range and update interval, and walking and flying
     * types share them.
     */
    private static final int TRACKING_CHUNKS = 10;
    private static final int UPDATE_TICKS = 1;

    /** 按 DroneRules.KINDS 顺序，每型一个实体类型。lambda 捕获 kind。 */
    public static final List<RegistryObject<? extends EntityType<? extends DroneEntity>>> TYPES = types();

    private static List<RegistryObject<? extends EntityType<? extends DroneEntity>>> types() {
        List<RegistryObject<? extends EntityType<? extends DroneEntity>>> out = new ArrayList<>();
        for (int kind = 0; kind < DroneRules.count(); kind++) {
            // k and id are copies made on each pass, so every supplier builds its own kind rather
            // than the final loop value.
            final int k = kind;
            final String id = DroneRules.KINDS[kind];
            // Flying kinds construct AvionicDroneEntity and all other kinds WalkerDroneEntity.
            // Both take their hitbox from DroneRules width and height and pass id to the builder's
            // final call.
            if (DroneRules.flies(kind)) {
                out.add(ENTITIES.register(id, () -> EntityType.Builder
                        .m_20704_((type, level) -> new AvionicDroneEntity(type, level, k), MobCategory.MISC)
                        .m_20699_(DroneRules.width(k), DroneRules.height(k))
                        .m_20702_(TRACKING_CHUNKS).m_20717_(UPDATE_TICKS).m_20712_(id)));
            } else {
                out.add(ENTITIES.register(id, () -> EntityType.Builder
                        .m_20704_((type, level) -> new WalkerDroneEntity(type, level, k), MobCategory.MISC)
                        .m_20699_(DroneRules.width(k), DroneRules.height(k))
                        .m_20702_(TRACKING_CHUNKS).m_20717_(UPDATE_TICKS).m_20712_(id)));
            }
        }
        return Collections.unmodifiableList(out);
    }

    /** 每型一个单位物品，稀有度随型号递增。 */
    public static final List<RegistryObject<Item>> DRONE_ITEMS = items();

    private static List<RegistryObject<Item>> items() {
        List<RegistryObject<Item>> out = new ArrayList<>();
        for (int kind = 0; kind < DroneRules.count(); kind++) {
            final int k = kind;
            // Kinds 0 and 1 are UNCOMMON, 2 and 3 are RARE, and 4 and above are EPIC. For example,
            // kind 3 fails the first test and matches kind >= 2.
            Rarity rarity =
                    kind >= 4 ? Rarity.EPIC
                            : kind >= 2 ? Rarity.RARE
                            : Rarity.UNCOMMON;
            // Every drone item stacks to 1, and the item is told its kind k.
            out.add(ITEMS.register(DroneRules.KINDS[kind], () ->
                    new DroneItem(k, new Item.Properties().m_41487_(1).m_41497_(rarity))));
        }
        return Collections.unmodifiableList(out);
    }

    /** 无人机遥控器。 */
    public static final RegistryObject<Item> CONTROLLER = ITEMS.register("drone_controller",
            () -> new DroneControllerItem(new Item.Properties().m_41487_(1)
                    .m_41497_(Rarity.UNCOMMON)));

    /**
     * The kind goes through DroneRules.clamp before the list lookup.
     */
    public static Item droneItem(int kind) { return DRONE_ITEMS.get(DroneRules.clamp(kind)).get(); }

    public static DroneEntity create(int kind, Level level) {
        RegistryObject<? extends EntityType<? extends DroneEntity>> type = TYPES.get(DroneRules.clamp(kind));
        // Returns null instead of resolving while the entity type is not yet present.
        return type.isPresent() ? type.get().m_20615_(level) : null;
    }

    private static void onDroneAttributes(EntityAttributeCreationEvent event) {
        for (int kind = 0; kind < DroneRules.count(); kind++) {
            // Indexes TYPES with the same kind counter. This matches because types() filled the
            // list in that order. Each kind's attribute builder is finished here.
            event.put(TYPES.get(kind).get(), DroneEntity.attributes(kind).m_22265_());
        }
    }

    private static void fillTab(BuildCreativeModeTabContentsEvent event) {
        if (!event.getTabKey().equals(BlackTechBlocks.TAB.getKey())) return;
        for (RegistryObject<Item> item : ITEMS.getEntries()) event.accept(item);
    }

    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
        ENTITIES.register(modBus);
        modBus.addListener(BlackTechDrones::onDroneAttributes);
        modBus.addListener(BlackTechDrones::fillTab);
        // Also registers the COMMON drone config under its own file name, separate from the bus
        // listeners.
        ModLoadingContext.get().registerConfig(
                ModConfig.Type.COMMON, DroneConfig.SPEC,
                "teldavo_black_tech-drones.toml");
    }
}
