/*
 * Registers the tempered alloys, tempered frames and chassis items for five grades and five
 * machine families, gives each a rarity that rises with grade, and adds them all to the
 * BlackTechBlocks.TAB creative tab. The nested Rules class works only on id strings and never
 * touches the registries. Its static block fills three lookup tables: machine name to family,
 * fixed-grade machine to grade, and material id or tag to grade. Its public methods read grade
 * words out of names such as "mid_power_chassis" to work out worths, the grade a recipe asks for,
 * and the chassis a machine needs. built then compares the chassis ids a recipe asks for against
 * that need and reduces the result to one verdict code.
 */
package com.teldavo.blacktech.content;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * 各档位的合金、骨架与各家族的底盘物品，以及它们的规则。
 */
public final class BlackTechChassis {

    private BlackTechChassis() {}

    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "teldavo_black_tech");

    /** 合金，每档一种。 */
    public static final RegistryObject<Item> LOW_TEMPERED_ALLOY = ITEMS.register("low_tempered_alloy", () -> plain(0));
    /**
     * These ids match Rules.alloy(grade); for example alloy(1) gives "mid_tempered_alloy", and
     * each plain argument is that word's index in Rules.GRADES.
     */
    public static final RegistryObject<Item> MID_TEMPERED_ALLOY = ITEMS.register("mid_tempered_alloy", () -> plain(1));
    public static final RegistryObject<Item> HIGH_TEMPERED_ALLOY = ITEMS.register("high_tempered_alloy", () -> plain(2));
    public static final RegistryObject<Item> SUPREME_TEMPERED_ALLOY = ITEMS.register("supreme_tempered_alloy", () -> plain(3));
    public static final RegistryObject<Item> IMMORTAL_TEMPERED_ALLOY = ITEMS.register("immortal_tempered_alloy", () -> plain(4));

    /** 骨架，每档一种。 */
    public static final RegistryObject<Item> LOW_TEMPERED_FRAME = ITEMS.register("low_tempered_frame", () -> plain(0));
    /**
     * These ids match Rules.frame(grade) in the same way, so frame(4) gives
     * "immortal_tempered_frame".
     */
    public static final RegistryObject<Item> MID_TEMPERED_FRAME = ITEMS.register("mid_tempered_frame", () -> plain(1));
    public static final RegistryObject<Item> HIGH_TEMPERED_FRAME = ITEMS.register("high_tempered_frame", () -> plain(2));
    public static final RegistryObject<Item> SUPREME_TEMPERED_FRAME = ITEMS.register("supreme_tempered_frame", () -> plain(3));
    public static final RegistryObject<Item> IMMORTAL_TEMPERED_FRAME = ITEMS.register("immortal_tempered_frame", () -> plain(4));

    /** 底盘，每档每个家族一种。 */
    public static final RegistryObject<Item> LOW_POWER_CHASSIS = ITEMS.register("low_power_chassis", () -> plain(0));
    /**
     * Chassis ids follow Rules.chassis(family, grade); for example chassis("works", 0) gives
     * "low_works_chassis", and Rules.isChassis accepts exactly this grade_family_chassis shape.
     */
    public static final RegistryObject<Item> LOW_WORKS_CHASSIS = ITEMS.register("low_works_chassis", () -> plain(0));
    public static final RegistryObject<Item> LOW_MATTER_CHASSIS = ITEMS.register("low_matter_chassis", () -> plain(0));
    public static final RegistryObject<Item> LOW_AIR_CHASSIS = ITEMS.register("low_air_chassis", () -> plain(0));
    public static final RegistryObject<Item> LOW_SENSES_CHASSIS = ITEMS.register("low_senses_chassis", () -> plain(0));
    public static final RegistryObject<Item> MID_POWER_CHASSIS = ITEMS.register("mid_power_chassis", () -> plain(1));
    public static final RegistryObject<Item> MID_WORKS_CHASSIS = ITEMS.register("mid_works_chassis", () -> plain(1));
    public static final RegistryObject<Item> MID_MATTER_CHASSIS = ITEMS.register("mid_matter_chassis", () -> plain(1));
    public static final RegistryObject<Item> MID_AIR_CHASSIS = ITEMS.register("mid_air_chassis", () -> plain(1));
    public static final RegistryObject<Item> MID_SENSES_CHASSIS = ITEMS.register("mid_senses_chassis", () -> plain(1));
    public static final RegistryObject<Item> HIGH_POWER_CHASSIS = ITEMS.register("high_power_chassis", () -> plain(2));
    public static final RegistryObject<Item> HIGH_WORKS_CHASSIS = ITEMS.register("high_works_chassis", () -> plain(2));
    public static final RegistryObject<Item> HIGH_MATTER_CHASSIS = ITEMS.register("high_matter_chassis", () -> plain(2));
    public static final RegistryObject<Item> HIGH_AIR_CHASSIS = ITEMS.register("high_air_chassis", () -> plain(2));
    public static final RegistryObject<Item> HIGH_SENSES_CHASSIS = ITEMS.register("high_senses_chassis", () -> plain(2));
    public static final RegistryObject<Item> SUPREME_POWER_CHASSIS = ITEMS.register("supreme_power_chassis", () -> plain(3));
    public static final RegistryObject<Item> SUPREME_WORKS_CHASSIS = ITEMS.register("supreme_works_chassis", () -> plain(3));
    public static final RegistryObject<Item> SUPREME_MATTER_CHASSIS = ITEMS.register("supreme_matter_chassis", () -> plain(3));
    public static final RegistryObject<Item> SUPREME_AIR_CHASSIS = ITEMS.register("supreme_air_chassis", () -> plain(3));
    public static final RegistryObject<Item> SUPREME_SENSES_CHASSIS = ITEMS.register("supreme_senses_chassis", () -> plain(3));
    public static final RegistryObject<Item> IMMORTAL_POWER_CHASSIS = ITEMS.register("immortal_power_chassis", () -> plain(4));
    public static final RegistryObject<Item> IMMORTAL_WORKS_CHASSIS = ITEMS.register("immortal_works_chassis", () -> plain(4));
    public static final RegistryObject<Item> IMMORTAL_MATTER_CHASSIS = ITEMS.register("immortal_matter_chassis", () -> plain(4));
    public static final RegistryObject<Item> IMMORTAL_AIR_CHASSIS = ITEMS.register("immortal_air_chassis", () -> plain(4));
    public static final RegistryObject<Item> IMMORTAL_SENSES_CHASSIS = ITEMS.register("immortal_senses_chassis", () -> plain(4));

    private static Item plain(int grade) {
        // Rarity steps are COMMON for grades 0, 1 and negatives, UNCOMMON for 2, RARE for 3 and
        // EPIC for 4 or higher, so plain(1) and plain(0) look the same.
        Rarity rarity = grade >= 4 ? Rarity.EPIC
                : grade == 3 ? Rarity.RARE
                : grade == 2 ? Rarity.UNCOMMON : Rarity.COMMON;
        return new Item(new Item.Properties().m_41497_(rarity));
    }

    private static void fillChassisTab(BuildCreativeModeTabContentsEvent event) {
        // The listener is called for every creative tab, so it returns early unless this is the
        // mod's own tab.
        if (!event.getTabKey().equals(BlackTechBlocks.TAB.getKey())) return;
        for (RegistryObject<Item> item : ITEMS.getEntries()) event.accept(item);
    }

    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
        // The items only exist once ITEMS is attached to the mod bus, and the tab listener is
        // added in the same call.
        modBus.addListener(BlackTechChassis::fillChassisTab);
    }

    /** 底盘体系的规则：档位、机器家族、材料档位与装配检查。 */
    public static final class Rules {

        private Rules() {}

        // ---- 合金/骨架的档 ----

        /** 五个档位，由低到高。 */
        public static final java.util.List<String> GRADES =
                java.util.List.of("low", "mid", "high", "supreme", "immortal");

        /** 每高一档的价值倍率。 */
        public static final int TEMPER = 10;

        /** 一个骨架折合的合金数。 */
        public static final int ALLOYS_A_FRAME = 1;

        // ---- 机器家族 ----

        public static final String POWER = "power";
        public static final String WORKS = "works";
        public static final String MATTER = "matter";
        public static final String AIR = "air";
        public static final String SENSES = "senses";

        public static final java.util.List<String> FAMILIES =
                java.util.List.of(POWER, WORKS, MATTER, AIR, SENSES);

        // ---- 底盘检查的结论 ----

        /** 装配无误。 */
        public static final int BUILT = 0;
        /** 一个底盘都没有。 */
        public static final int NO_CHASSIS = 1;
        /** 同家族但别档的底盘。 */
        public static final int WRONG_GRADE = 2;
        /** 别家族的底盘。 */
        public static final int WRONG_FAMILY = 3;
        /** 底盘多于一个。 */
        public static final int TOO_MANY = 4;

        /** 机器 → 家族。 */
        private static final java.util.Map<String, String> FAMILY_OF = new java.util.LinkedHashMap<>();

        /** 固定档位的机器 → 档位。 */
        private static final java.util.Map<String, Integer> ONE_BLOCK = new java.util.LinkedHashMap<>();

        /** 材料 id 或标签 → 档位。 */
        private static final java.util.Map<String, Integer> MATERIALS = new java.util.LinkedHashMap<>();

        /** 档位的价值：每高一档乘 TEMPER。 */
        public static long worth(int grade) {
            // The grade is clamped first, so worth(-1) is 1, worth(2) is 1 * 10 * 10 = 100, and
            // worth(9) stops at grade 4 with 10000.
            long w = 1;
            for (int i = 0; i < grade(grade); i++) w *= TEMPER;
            return w;
        }

        /**
         * 骨架的价值：档位价值乘 ALLOYS_A_FRAME。
         */
        public static long frameWorth(int grade) {
            // Because ALLOYS_A_FRAME is 1, a frame is worth exactly its grade's worth;
            // frameWorth(3) is 1000.
            return worth(grade) * ALLOYS_A_FRAME;
        }

        public static int gradeOf(String id) {
            if (id == null) return -1;
            // Words are tried from immortal down to low, and each must be followed or preceded by
            // "_", so "lowland" does not match; gradeOf("supreme_air_chassis") returns 3, and null
            // or a name with no grade word gives -1.
            for (int i = GRADES.size() - 1; i >= 0; i--) {
                String word = GRADES.get(i);
                if (id.startsWith(word + "_") || id.endsWith("_" + word)) return i;
            }
            return -1;
        }

        /** 去掉档位前缀或后缀后的名字。 */
        public static String baseOf(String id) {
            if (id == null) return "";
            // Only the first matching word is removed, trying low before mid and prefix before
            // suffix for each word; "mid_power_chassis" becomes "power_chassis" and "crusher_high"
            // becomes "crusher".
            for (String word : GRADES) {
                if (id.startsWith(word + "_")) return id.substring(word.length() + 1);
                if (id.endsWith("_" + word)) return id.substring(0, id.length() - word.length() - 1);
            }
            return id;
        }

        /**
         * The result is a fresh list in the order the static block inserted machines, so callers
         * can change it without touching FAMILY_OF.
         */
        public static java.util.List<String> machines() { return new java.util.ArrayList<>(FAMILY_OF.keySet()); }

        /** 是否为固定档位的机器。 */
        public static boolean oneBlock(String id) {
            // The grade word is stripped first, so "high_solar_panel" still counts as the
            // fixed-grade solar_panel.
            return ONE_BLOCK.containsKey(baseOf(id));
        }

        public static String familyOf(String id) {
            // Unknown machines give null, and callers treat that null as the sign that a machine
            // is unknown.
            return FAMILY_OF.get(baseOf(id));
        }

        /**
         * 机器的档位：固定档位优先，其余取名字里的档位（无则 0），未知机器为 -1。
         */
        public static int machineGrade(String id) {
            String base = baseOf(id);
            // A fixed grade wins over any grade word in the id, so "high_solar_panel" still
            // returns 0 because solar_panel is registered as low.
            if (ONE_BLOCK.containsKey(base)) return ONE_BLOCK.get(base);
            // For graded machines, a missing grade word gives -1, which max turns into 0;
            // "supreme_crusher" gives 3, plain "crusher" gives 0, and an unknown base gives -1.
            return FAMILY_OF.containsKey(base) ? Math.max(0, gradeOf(id)) : -1;
        }

        /**
         * 机器所需的底盘：同家族同档位；未知机器为 null。
         */
        public static String chassisFor(String machine) {
            String family = familyOf(machine);
            // For example "high_crusher" is in the works family at grade 2 and needs
            // "high_works_chassis", while the fixed-grade "star_forge" needs
            // "immortal_works_chassis".
            return family == null ? null : chassis(family, machineGrade(machine));
        }

        public static boolean isChassis(String id) {
            // Ids with a namespace fail here because the grade word is no longer at the start,
            // which is why finestGrade strips everything up to ':' before calling this.
            if (id == null || !id.endsWith("_chassis") || gradeOf(id) < 0) return false;
            String family = baseOf(id);
            // For "mid_air_chassis" the grade is 1, baseOf gives "air_chassis", and removing the
            // suffix leaves "air", which is in FAMILIES, so the result is true.
            return FAMILIES.contains(family.substring(0, family.length() - "_chassis".length()));
        }

        /** 材料、机器、合金或骨架的档位；其余为 -1。 */
        public static int gradeAsked(String id) {
            if (id == null) return -1;
            // Materials are matched against the full string, namespace or leading '#' included, so
            // "minecraft:netherite_ingot" gives 3 but a bare "netherite_ingot" does not match.
            if (MATERIALS.containsKey(id)) return MATERIALS.get(id);
            // Only the first ':' splits off the namespace; "teldavo_black_tech:high_crusher"
            // becomes "high_crusher", a works machine of grade 2.
            String name = id.contains(":") ? id.substring(id.indexOf(':') + 1) : id;
            if (familyOf(name) != null) return machineGrade(name);
            // Anything that is not a material, a machine, an alloy or a frame, such as
            // "minecraft:stone", gives -1.
            return name.endsWith("_tempered_alloy") || name.endsWith("_tempered_frame") ? gradeOf(name) : -1;
        }

        /**
         * 所需物品中最高的档位，底盘不计，最低为 0。
         */
        public static int finestGrade(java.util.Collection<String> asks) {
            // Starting at 0 means -1 results never lower the answer, and an empty collection gives
            // 0; asks of "minecraft:stone", "teldavo_black_tech:mid_tempered_alloy" and
            // "high_power_chassis" give max(0, -1, 1) = 1, with the chassis skipped.
            int finest = 0;
            for (String asked : asks) {
                // A null entry becomes "" only for the chassis test; gradeAsked then receives the
                // null itself and returns -1.
                String name = asked == null ? ""
                        : asked.contains(":") ? asked.substring(asked.indexOf(':') + 1) : asked;
                if (isChassis(name)) continue;
                finest = Math.max(finest, gradeAsked(asked));
            }
            return finest;
        }

        /**
         * 检查机器所用的底盘，返回 BUILT 到 TOO_MANY 之一；未知机器视为无误。
         */
        public static int built(String machine, java.util.Collection<String> asks) {
            String own = chassisFor(machine);
            // A machine Rules does not know returns BUILT straight away, so it never needs a
            // chassis.
            if (own == null) return 0;
            int found = 0, fault = 0;
            for (String asked : asks) {
                // Only entries that pass isChassis are counted; other ingredients are ignored.
                String name = asked == null ? "" : asked.substring(asked.indexOf(':') + 1);
                if (!isChassis(name)) continue;
                found++;
                if (name.equals(own)) continue;
                String family = baseOf(name).substring(0, baseOf(name).length() - "_chassis".length());
                // Only the first mismatched chassis sets the fault; for machine "high_crusher",
                // asks of "mid_works_chassis" give WRONG_GRADE and "high_air_chassis" gives
                // WRONG_FAMILY.
                if (fault == 0) fault = family.equals(familyOf(machine)) ? WRONG_GRADE : WRONG_FAMILY;
            }
            if (found == 0) return NO_CHASSIS;
            // A fault wins over a count check, so one wrong chassis plus one right one reports the
            // fault and not TOO_MANY.
            if (fault != 0) return fault;
            // Two copies of the correct "high_works_chassis" still return TOO_MANY, because
            // duplicates count separately.
            return found > 1 ? TOO_MANY : 0;
        }

        static {
            // Entry order here sets the order machines() returns, and one() also writes FAMILY_OF,
            // so a name listed again later takes the later family.
            graded(POWER, "coal_generator fe_generator se_generator fume_generator hydrogen_engine lava_heat_engine wind_spirit_mill thunder_rod spirit_stone_generator sun_gatherer spirit_vein_engine qi_boiler spirit_reactor condenser unwinder ise_unwinder spirit_stabilizer ise_to_se_transformer se_to_ise_transformer fe_to_se_transformer se_to_fe_transformer raw_to_stable_transformer energy_relay fe_power_emitter ise_power_emitter raw_se_power_emitter se_power_emitter qi_battery energy_cube spiritual_energy_cube joule_cell");
            one(POWER, "low", "solar_panel hand_crank_dynamo striking_dummy turbine_valve mundane_shield_emitter");
            one(POWER, "mid", "reservoir_controller spiritual_shield_emitter");
            one(POWER, "high", "taiji_dynamo");
            one(POWER, "supreme", "energy_beamer energy_receiver fusion_core stone_dump");
            one(POWER, "immortal", "void_gatherer qi_relay heavenly_condenser celestial_focus shield_emitter divine_shield_emitter primordial_shield_emitter chaos_shield_emitter dse_to_ise_transformer pse_to_dse_transformer cse_to_pse_transformer");
            graded(WORKS, "crusher coal_press electric_spirit_furnace electrolytic_refiner flotation_cell gas_centrifuge induction_furnace roasting_kiln solvent_extractor spirit_grinder spirit_ore_extractor lithography_machine fume_refinery talisman_press water_splitter battlesuit_bay meridian_repair_bay pneumatic_door powered_sliding_door");
            one(WORKS, "low", "chamber_core blast_furnace_controller electrolysis_hall_controller arc_furnace_controller distillation_column_controller drone_dock");
            one(WORKS, "immortal", "star_forge");
            graded(MATTER, "matter_compiler matter_decompiler matter_energy_port deatomizer reatomizer atomic_matter_storage digital_storage liquid_storage akashic_reader item_teleporter_input item_teleporter_output item_teleporter_two_way conveyor_crane");
            one(MATTER, "immortal", "heavenly_teleporter heavenly_anchor");
            graded(AIR, "oxygen_gatherer oxygen_refiner oxygen_liquefier oxygen_tank oxygen_vent oxygen_detector gas_mixer gas_pump coolant_pump heat_exchanger radiator room_cooler room_heater water_purifier cryogenic_liquefier vaporizer crucible rare_gas_column");
            graded(SENSES, "bar_screen graph_screen inventory_screen led_screen number_screen percent_screen text_screen bar_screen_block graph_screen_block inventory_screen_block led_screen_block number_screen_block percent_screen_block text_screen_block holo_projector");
            one(SENSES, "low", "network_screen logic_computer overseer_core depth_sounder geophone head_count_sensor qi_density_gauge sun_sensor tracker_receiver laser_tripwire");
            material("mid", "teldavo_cultivation:mid_spirit_stone teldavo_cultivation:refined_gold teldavo_black_tech:mid_casing_core");
            material("high", "teldavo_cultivation:high_spirit_stone teldavo_cultivation:cold_iron teldavo_black_tech:high_casing_core");
            material("supreme", "teldavo_cultivation:supreme_spirit_stone minecraft:netherite_ingot teldavo_black_tech:supreme_casing_core");
            material("immortal", "teldavo_cultivation:immortal_spirit_vein_core teldavo_black_tech:star_alloy_ingot teldavo_black_tech:immortal_casing_core #teldavo_realm_expansion:spirit_stone_tiers/divine #teldavo_realm_expansion:spirit_stone_tiers/primordial #teldavo_realm_expansion:spirit_stone_tiers/chaos");
        }

        private static void graded(String family, String machines) {
            // Each space-separated word is stored as a bare base name with no grade word, which is
            // the form baseOf produces when lookups are made.
            for (String machine : machines.split(" ")) FAMILY_OF.put(machine, family);
        }

        private static void one(String family, String grade, String machines) {
            for (String machine : machines.split(" ")) {
                FAMILY_OF.put(machine, family);
                // The grade is stored as the word's GRADES index, and a word missing from GRADES
                // would store -1; every call above passes a listed word.
                ONE_BLOCK.put(machine, GRADES.indexOf(grade));
            }
        }

        private static void material(String grade, String things) {
            for (String thing : things.split(" ")) {
                // Keys are stored exactly as written, so the '#' tag entries only match an asked
                // string written in the same '#namespace:path' form.
                MATERIALS.put(thing, GRADES.indexOf(grade));
            }
        }

        public static int grade(int asked) {
            // Any int is clamped into 0..4, so grade(-3) is 0 and grade(7) is 4; this keeps the
            // GRADES.get calls below in range.
            return Math.max(0, Math.min(GRADES.size() - 1, asked));
        }

        /**
         * Because the grade is clamped, alloy(7) gives "immortal_tempered_alloy" rather than
         * throwing.
         */
        public static String alloy(int grade) { return GRADES.get(grade(grade)) + "_tempered_alloy"; }

        public static String frame(int grade) { return GRADES.get(grade(grade)) + "_tempered_frame"; }

        public static String chassis(String family, int grade) {
            // The family is not checked against FAMILIES, so chassis("air", 2) gives
            // "high_air_chassis" and any other string is joined in the same way.
            return GRADES.get(grade(grade)) + "_" + family + "_chassis";
        }
    }
}
