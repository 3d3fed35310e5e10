/*
 * A fixed table lists every fluid substance as a record of name, kind, colour, density,
 * temperature and light, grouped by kind. Static helpers turn a kind code into a viscosity, a
 * word, a pour flag or a filtered list, and turn a temperature into a light level. The kind codes
 * and the two heat thresholds are the shared vocabulary between the table and these helpers. No
 * method keeps state between calls, so they can be called in any order.
 */
package com.teldavo.blacktech.content;

import java.util.ArrayList;
import java.util.List;

/**
 * The table of fluid substances and the rules derived from their kind and temperature.
 */
public final class SubstanceRules {

    /**
     * The constructor is private, so the class only serves its static members.
     */
    private SubstanceRules() {}

    /**
     * These are the kind codes stored in Substance.kind. The switches below match GAS, LIQUEFIED
     * and MOLTEN by name. LIQUID and any other int fall to the default branches, so an unknown
     * code behaves as a liquid in viscosity, kindWord and poured.
     */
    public static final int GAS = 0;
    public static final int LIQUEFIED = 1;
    public static final int LIQUID = 2;
    public static final int MOLTEN = 3;

    /** From this temperature on the fluid glows. */
    public static final int RED_HEAT = 798;

    /** From this temperature on the fluid glows at full light. */
    public static final int WHITE_HEAT = 1200;

    /**
     * viscosity(int) returns these per kind, ranked gas below liquefied below liquid below molten,
     * from 100 up to 6000.
     */
    public static final int GAS_VISCOSITY = 100;
    public static final int LIQUEFIED_VISCOSITY = 200;
    public static final int LIQUID_VISCOSITY = 1000;
    public static final int MOLTEN_VISCOSITY = 6000;

    /** One named substance. */
    public record Substance(String name, int kind, int colour, int density, int temperature, int light) {
    }

    /**
     * Built with List.of, so the list cannot be changed and holds no nulls. Loops and of(int) see
     * entries in this order: gases, then liquefied gases, liquids and molten substances. Every gas
     * has a negative density and every other entry a positive one. Colour is a six-digit hex int.
     * Each entry's light equals glow(temperature). For example, molten_magnesium at 923 gets 10,
     * molten_lanthanum at 1193 still gets 10, and molten_praseodymium at 1208 gets 15. A new
     * entry's light therefore follows from the same two thresholds.
     */
    public static final List<Substance> ALL = List.of(
            // gases
            new Substance("helium", GAS, 0xF5E6C8, -100, 300, 0),
            new Substance("neon", GAS, 0xFF6B4A, -100, 300, 0),
            new Substance("krypton", GAS, 0xE8F0FF, -10, 300, 0),
            new Substance("xenon", GAS, 0x8FA8FF, -10, 300, 0),
            new Substance("methane", GAS, 0xB8D8B8, -100, 300, 0),
            new Substance("ammonia", GAS, 0xD8E8F8, -100, 300, 0),
            new Substance("carbon_monoxide", GAS, 0xC0C0C0, -10, 300, 0),
            new Substance("hydrogen_sulfide", GAS, 0xE8E0A0, -10, 300, 0),
            new Substance("ozone", GAS, 0x9FD8FF, -10, 300, 0),
            new Substance("nitrous_oxide", GAS, 0xF0F0F8, -10, 300, 0),
            new Substance("hydrogen_chloride", GAS, 0xE0F0D0, -10, 300, 0),
            new Substance("hydrogen_fluoride", GAS, 0xF0F8E8, -10, 300, 0),
            new Substance("chlorine", GAS, 0xC8E060, -10, 300, 0),
            new Substance("nitrogen_dioxide", GAS, 0xB0502A, -10, 300, 0),
            new Substance("hydrogen_cyanide", GAS, 0xE8EEF4, -10, 300, 0),
            new Substance("phosgene", GAS, 0xF0F0D8, -10, 300, 0),
            new Substance("carbonyl_sulfide", GAS, 0xE0E0C0, -10, 300, 0),
            // liquefied gases
            new Substance("liquid_nitrogen", LIQUEFIED, 0xDDEEFF, 808, 77, 0),
            new Substance("liquid_argon", LIQUEFIED, 0xE6E0FF, 1395, 87, 0),
            new Substance("liquid_carbon_dioxide", LIQUEFIED, 0xEEF2F6, 1101, 217, 0),
            new Substance("liquid_neon", LIQUEFIED, 0xFF9A80, 1207, 27, 0),
            new Substance("liquid_helium", LIQUEFIED, 0xFFF2DC, 125, 4, 0),
            new Substance("liquid_methane", LIQUEFIED, 0xCFE8CF, 422, 112, 0),
            new Substance("liquid_krypton", LIQUEFIED, 0xF0F4FF, 2413, 120, 0),
            new Substance("liquid_hydrogen", LIQUEFIED, 0xE0ECFF, 71, 20, 0),
            new Substance("liquid_xenon", LIQUEFIED, 0xA8BCFF, 2942, 165, 0),
            new Substance("liquid_ammonia", LIQUEFIED, 0xE4F0FA, 682, 240, 0),
            new Substance("liquid_sulfur_dioxide", LIQUEFIED, 0xF2EED0, 1460, 263, 0),
            new Substance("liquid_carbon_monoxide", LIQUEFIED, 0xD8D8D8, 789, 82, 0),
            new Substance("liquid_hydrogen_sulfide", LIQUEFIED, 0xF0E8B0, 949, 213, 0),
            new Substance("liquid_ozone", LIQUEFIED, 0x3A5BD9, 1349, 161, 0),
            new Substance("liquid_nitrous_oxide", LIQUEFIED, 0xF4F4FA, 1230, 185, 0),
            new Substance("liquid_hydrogen_chloride", LIQUEFIED, 0xE6F4DA, 1190, 188, 0),
            new Substance("liquid_hydrogen_fluoride", LIQUEFIED, 0xF2FAEC, 991, 293, 0),
            new Substance("liquid_chlorine", LIQUEFIED, 0xD8D040, 1563, 239, 0),
            new Substance("liquid_nitrogen_dioxide", LIQUEFIED, 0x8A3A1A, 1440, 294, 0),
            new Substance("liquid_hydrogen_cyanide", LIQUEFIED, 0xEEF2F6, 688, 299, 0),
            new Substance("liquid_phosgene", LIQUEFIED, 0xF4F2DC, 1432, 281, 0),
            new Substance("liquid_carbonyl_sulfide", LIQUEFIED, 0xEAEAD0, 1170, 223, 0),
            // liquids
            new Substance("mercury", LIQUID, 0xC8CCD4, 13534, 300, 0),
            new Substance("liquid_ender", LIQUID, 0x1F6E5E, 1000, 300, 0),
            // molten
            new Substance("molten_lithium", MOLTEN, 0xD0D0D8, 512, 454, 0),
            new Substance("molten_beryllium", MOLTEN, 0xE99366, 1690, 1560, 15),
            new Substance("molten_boron", MOLTEN, 0xEEB76B, 2080, 2349, 15),
            new Substance("molten_carbon", MOLTEN, 0xD8CCA6, 1600, 4600, 15),
            new Substance("molten_sodium", MOLTEN, 0xD8D8D0, 927, 371, 0),
            new Substance("molten_magnesium", MOLTEN, 0xEB8C74, 1584, 923, 10),
            new Substance("molten_aluminium", MOLTEN, 0xEB8E78, 2375, 933, 10),
            new Substance("molten_silicon", MOLTEN, 0xC57349, 2570, 1687, 15),
            new Substance("molten_phosphorus", MOLTEN, 0xF0E8C0, 1740, 317, 0),
            new Substance("molten_sulfur", MOLTEN, 0xE8D040, 1819, 388, 0),
            new Substance("molten_potassium", MOLTEN, 0xC8C8D0, 828, 336, 0),
            new Substance("molten_calcium", MOLTEN, 0xE38470, 1378, 1115, 10),
            new Substance("molten_scandium", MOLTEN, 0xE99366, 2800, 1814, 15),
            new Substance("molten_titanium", MOLTEN, 0xDF895C, 4110, 1941, 15),
            new Substance("molten_vanadium", MOLTEN, 0xEEB76B, 5500, 2183, 15),
            new Substance("molten_chromium", MOLTEN, 0xECB76B, 6300, 2180, 15),
            new Substance("molten_manganese", MOLTEN, 0xE99366, 5950, 1519, 15),
            new Substance("molten_iron", MOLTEN, 0xE9905C, 6980, 1811, 15),
            new Substance("molten_cobalt", MOLTEN, 0xC57C60, 7750, 1768, 15),
            new Substance("molten_nickel", MOLTEN, 0xE99056, 7810, 1728, 15),
            new Substance("molten_copper", MOLTEN, 0xF2732C, 8020, 1358, 15),
            new Substance("molten_zinc", MOLTEN, 0xB8C8D0, 6570, 693, 0),
            new Substance("molten_gallium", MOLTEN, 0xC0C8D8, 6095, 303, 0),
            new Substance("molten_germanium", MOLTEN, 0xE99366, 5600, 1211, 15),
            new Substance("molten_arsenic", MOLTEN, 0xE38470, 5220, 1090, 10),
            new Substance("molten_selenium", MOLTEN, 0xC8C8D0, 3990, 494, 0),
            new Substance("molten_strontium", MOLTEN, 0xE38470, 2375, 1050, 10),
            new Substance("molten_yttrium", MOLTEN, 0xE99366, 4240, 1799, 15),
            new Substance("molten_zirconium", MOLTEN, 0xEEB76B, 5800, 2128, 15),
            new Substance("molten_niobium", MOLTEN, 0xEEB76B, 7830, 2750, 15),
            new Substance("molten_molybdenum", MOLTEN, 0xEEB76B, 9330, 2896, 15),
            new Substance("molten_ruthenium", MOLTEN, 0xEEB76B, 10650, 2607, 15),
            new Substance("molten_rhodium", MOLTEN, 0xEEB76B, 10700, 2237, 15),
            new Substance("molten_palladium", MOLTEN, 0xE99366, 10380, 1828, 15),
            new Substance("molten_silver", MOLTEN, 0xF5A073, 9320, 1235, 15),
            new Substance("molten_cadmium", MOLTEN, 0xC8C8D0, 7996, 594, 0),
            new Substance("molten_indium", MOLTEN, 0xC8C8D0, 7020, 430, 0),
            new Substance("molten_tin", MOLTEN, 0xD8D8E0, 6990, 505, 0),
            new Substance("molten_antimony", MOLTEN, 0xE38470, 6530, 904, 10),
            new Substance("molten_tellurium", MOLTEN, 0xC8C8D0, 5700, 723, 0),
            new Substance("molten_barium", MOLTEN, 0xE38470, 3338, 1000, 10),
            new Substance("molten_lanthanum", MOLTEN, 0xE38470, 5940, 1193, 10),
            new Substance("molten_cerium", MOLTEN, 0xE38470, 6550, 1068, 10),
            new Substance("molten_praseodymium", MOLTEN, 0xE99366, 6500, 1208, 15),
            new Substance("molten_neodymium", MOLTEN, 0xE99366, 6890, 1297, 15),
            new Substance("molten_samarium", MOLTEN, 0xE99366, 7160, 1345, 15),
            new Substance("molten_europium", MOLTEN, 0xE38470, 5130, 1099, 10),
            new Substance("molten_gadolinium", MOLTEN, 0xE99366, 7400, 1585, 15),
            new Substance("molten_terbium", MOLTEN, 0xE99366, 7650, 1629, 15),
            new Substance("molten_dysprosium", MOLTEN, 0xE99366, 8370, 1680, 15),
            new Substance("molten_holmium", MOLTEN, 0xE99366, 8340, 1734, 15),
            new Substance("molten_erbium", MOLTEN, 0xE99366, 8860, 1802, 15),
            new Substance("molten_ytterbium", MOLTEN, 0xE38470, 6210, 1097, 10),
            new Substance("molten_lutetium", MOLTEN, 0xE99366, 9300, 1925, 15),
            new Substance("molten_hafnium", MOLTEN, 0xEEB76B, 12000, 2506, 15),
            new Substance("molten_tantalum", MOLTEN, 0xF4E8C3, 15000, 3290, 15),
            new Substance("molten_tungsten", MOLTEN, 0xECE0BB, 17600, 3695, 15),
            new Substance("molten_rhenium", MOLTEN, 0xF4E8C3, 18900, 3459, 15),
            new Substance("molten_osmium", MOLTEN, 0xE7DEBE, 20000, 3306, 15),
            new Substance("molten_iridium", MOLTEN, 0xF0B96D, 19000, 2719, 15),
            new Substance("molten_platinum", MOLTEN, 0xF8BF6D, 19770, 2041, 15),
            new Substance("molten_gold", MOLTEN, 0xFF962C, 17310, 1337, 15),
            new Substance("molten_thallium", MOLTEN, 0xC8C8D0, 11220, 577, 0),
            new Substance("molten_lead", MOLTEN, 0x8090A0, 10660, 600, 0),
            new Substance("molten_bismuth", MOLTEN, 0xD0B8D8, 10050, 544, 0),
            new Substance("molten_thorium", MOLTEN, 0xDDA453, 11700, 2023, 15),
            new Substance("molten_uranium", MOLTEN, 0xCC8339, 17300, 1405, 15),
            new Substance("molten_plutonium", MOLTEN, 0xCF6038, 16630, 913, 10),
            new Substance("molten_netherite", MOLTEN, 0xC88C40, 10000, 2500, 15));

    /** Whether the substance can be poured, that is, is not a gas. */
    public static boolean poured(Substance s) {
        // Only GAS is excluded, so LIQUEFIED, LIQUID, MOLTEN and any unknown kind all count as
        // poured.
        return s.kind() != GAS;
    }

    /** The fluid viscosity for a kind. */
    public static int viscosity(int kind) {
        // LIQUID has no case of its own and takes the default, which also catches unknown codes.
        // viscosity(LIQUID) and viscosity(7) both return 1000, while viscosity(MOLTEN) returns
        // 6000.
        return switch (kind) {
            case GAS -> GAS_VISCOSITY;
            case LIQUEFIED -> LIQUEFIED_VISCOSITY;
            case MOLTEN -> MOLTEN_VISCOSITY;
            default -> LIQUID_VISCOSITY;
        };
    }

    /** Light level from temperature: none below red heat, 10 below white heat, 15 from there on. */
    public static int glow(int temperature) {
        // Each threshold belongs to the brighter band. 797 gives 0, 798 gives 10, 1199 gives 10
        // and 1200 gives 15, and any negative temperature gives 0.
        if (temperature < RED_HEAT) {
            return 0;
        }
        return temperature < WHITE_HEAT ? 10 : 15;
    }

    /**
     * Maps a kind code to a lower-case word. As in viscosity(int), LIQUID and unknown codes both
     * yield "liquid", so the word cannot tell them apart.
     */
    public static String kindWord(int kind) {
        return switch (kind) {
            case GAS -> "gas";
            case LIQUEFIED -> "liquefied";
            case MOLTEN -> "molten";
            default -> "liquid";
        };
    }

    /**
     * Scans ALL once and returns a new mutable list of the matching entries in table order, so
     * callers may change it without touching the table. An unknown kind gives an empty list, and
     * of(LIQUID) gives mercury then liquid_ender.
     */
    public static List<Substance> of(int kind) {
        List<Substance> out = new ArrayList<>();
        for (Substance s : ALL) {
            if (s.kind() == kind) {
                out.add(s);
            }
        }
        return out;
    }
}
