/*
 * Holds the battlesuit's fixed tables and the pure functions over them, plus the readers and
 * writers for the NBT the suit keeps on its items and on the wearer. Grade, piece, socket and
 * module-kind indices all key into parallel arrays, so every lookup goes through clampGrade or
 * through the name parsers (pieceOf, kindOf) that turn item names back into indices. Socket
 * contents live under the Battlesuit compound of a piece's item tag. moduleKind and moduleGrade
 * read them back through module, savedId and path, and the structure methods combine those
 * readings with the balance tables. Writers prune emptied values and compounds, so an untouched
 * suit carries no suit tag at all.
 */
package com.teldavo.blacktech.content;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * The battlesuit's vocabulary — grades, pieces, sockets, module kinds — and the rules over them:
 * how much a generation protects, what a running module costs, where a module may be fitted, and
 * how the suit's item tags are read and written.
 *
 * <p>Grades are five: low, mid, high, supreme, immortal — order is power.</p>
 */
public final class BattlesuitRules {
    /**
     * Everything is static, and the private constructor stops instances from being made.
     */
    private BattlesuitRules() {}

    // ---- Grades: order is power, index is the grade's identity --------------------------------

    public static final String[] GRADES = {"low", "mid", "high", "supreme", "immortal"};
    /**
     * GENERATIONS and REALMS run parallel to GRADES, so index 2 is "high", "seventh" and
     * "core_formation" at once. The tables below that are labelled by generation are indexed by
     * that same grade number.
     */
    public static final String[] GENERATIONS = {"first", "fourth", "seventh", "thirteenth", "nine_netherworld"};
    public static final String[] REALMS = {"qi_refining", "foundation_building", "core_formation", "nascent_soul", "immortal"};
    /** The grade that out-of-range values fall back to. */
    public static final int UNGRADED = 0;

    /** Index of a grade word, or -1 for anything that is not one. */
    public static int grade(String word) {
        if (word == null) return -1;
        // A linear scan with exact, case-sensitive equality, so "High" or " high" yields -1 while
        // grade("supreme") returns 3.
        for (int i = 0; i < GRADES.length; i++) if (GRADES[i].equals(word)) return i;
        return -1;
    }

    /** Clamped grade, so foreign NBT can never escape the tables. */
    public static int clampGrade(int grade) {
        // Maps both -1 and 9 to UNGRADED, index 0, so table lookups never throw on bad grades. A
        // -1 meaning "not a module" would also read as the lowest grade, which is why the
        // structure methods below test grade >= 0 themselves before looking anything up.
        return grade >= 0 && grade < GRADES.length ? grade : UNGRADED;
    }

    /**
     * Whether a module fits a frame: the module's grade must not exceed the frame's. A negative
     * grade means the item is not a module at all.
     */
    public static boolean fits(int moduleGrade, int frameGrade) {
        // Example: a grade 2 module fits a grade 3 frame, a grade 4 module does not, and a -1 on
        // either side always fails.
        return moduleGrade >= 0 && frameGrade >= 0 && moduleGrade <= frameGrade;
    }

    // ---- Pieces ---------------------------------------------------------------------------------

    public static final String[] PIECES = {"helm", "frame", "legs", "boots"};
    /**
     * These indices must equal the positions in PIECES, because pieceName, armour and durability
     * use them directly as array indices. The armour and durability tables are laid out in this
     * helm, frame, legs, boots order.
     */
    public static final int HELM = 0;
    public static final int FRAME = 1;
    public static final int LEGS = 2;
    public static final int BOOTS = 3;

    /** The registry prefix of every suit piece; the piece name follows it, the grade after that. */
    public static final String PIECE_PREFIX = "battlesuit_";

    /*
     * Armour points [generation][piece], toughness by generation, durability as a per-piece base
     * times a generation factor, and enchantability by generation.
     */
    public static final int[][] GENERATION_ARMOUR =
            {{2, 6, 5, 2}, {3, 8, 6, 3}, {3, 8, 6, 3}, {4, 9, 7, 4}, {5, 10, 8, 5}};
    /**
     * The inner arrays of GENERATION_ARMOUR follow PIECES order. The outer index and every array
     * here are read through clampGrade, so each needs exactly GRADES.length entries.
     */
    public static final int[] GENERATION_TOUGHNESS = {0, 2, 3, 4, 5};
    /**
     * Per-piece base in helm, frame, legs, boots order, multiplied by the grade's factor in the
     * next array.
     */
    public static final int[] DURABILITY_BASE = {11, 16, 15, 13};
    /**
     * durability multiplies DURABILITY_BASE by this factor: a frame at grade 2 gives 16 × 40 = 640
     * points, and a helm at grade 0 gives 11 × 20 = 220.
     */
    public static final int[] GENERATION_DURABILITY = {20, 30, 40, 50, 60};
    public static final int[] GENERATION_ENCHANTMENT = {10, 10, 20, 20, 30};

    /** Module kind names. */
    public static final String REACTOR = "crystal_reactor";
    /**
     * These constants spell the same strings as MODULE_KINDS and the third column of SOCKETS.
     * Several methods below compare string literals rather than these names, so renaming a kind
     * means changing every copy.
     */
    public static final String PROCESSOR = "crystal_processor";
    public static final String PLATING = "suit_plating";
    public static final String ENGINES = "engine_unit";
    public static final String LIFT = "lift_engine";
    public static final String DAMPERS = "landing_damper";
    public static final String AIR_PROCESSOR = "air_processor";
    public static final String AIR_TANK = "air_tank";
    public static final String SENSES = "soundwave_unit";
    public static final String LENS = "night_lens";
    public static final String WINGS = "spiritual_wings";
    public static final String SHIELD = "qi_shield_emitter";
    public static final String POWER = "power_rune_array";
    public static final String ENHANCE = "enhancement_rune_array";
    public static final String PATHS = "air_paths";
    public static final String DISPENSER = "pill_dispenser";
    public static final String AWE = "awe_suppressor";
    public static final String SUPPRESSOR = "qi_suppression_emitter";
    public static final String DEFIANCE = "heaven_defying_core";
    public static final String GROUND = "tribulation_ground";

    /** The item name of a piece at a grade: {@code battlesuit_<piece>_<grade>}. */
    public static String pieceName(int piece, int grade) {
        // Only the grade is clamped: pieceName(FRAME, 9) gives "battlesuit_frame_low", while a
        // piece outside 0..3 throws ArrayIndexOutOfBoundsException.
        return PIECE_PREFIX + PIECES[piece] + "_" + GRADES[clampGrade(grade)];
    }

    /** The PIECES index behind an item name, or -1 when the name is not a suit piece. */
    public static int pieceOf(String name) {
        if (name == null || !name.startsWith(PIECE_PREFIX)) return -1;
        // Example: "battlesuit_frame_high" leaves "frame_high", which matches "frame_" followed by
        // the valid grade "high", so the result is 1. "battlesuit_frame_x" gives -1.
        String rest = name.substring(PIECE_PREFIX.length());
        for (int piece = 0; piece < PIECES.length; piece++) {
            // Requiring both the underscore and a valid grade after it keeps a name that merely
            // starts with a piece word from being taken as that piece.
            if (rest.startsWith(PIECES[piece] + "_") && grade(rest.substring(PIECES[piece].length() + 1)) >= 0) {
                return piece;
            }
        }
        return -1;
    }

    /** The grade in a suit piece's item name, or -1 when the name is not a suit piece. */
    public static int pieceGradeOf(String name) {
        int piece = pieceOf(name);
        if (piece < 0) return -1;
        // The cut starts after the prefix, the piece and the underscore: for
        // "battlesuit_frame_high" that is 11 + 5 + 1 = 17, leaving "high", hence 2.
        return grade(name.substring(PIECE_PREFIX.length() + PIECES[piece].length() + 1));
    }

    public static int armour(int piece, int grade) {
        // The piece index is not clamped and must be 0..3, while the generation row is chosen by
        // the clamped grade.
        return GENERATION_ARMOUR[clampGrade(grade)][piece];
    }

    public static int toughness(int grade) {
        return GENERATION_TOUGHNESS[clampGrade(grade)];
    }

    public static int durability(int piece, int grade) {
        // Product of the per-piece base and the clamped grade's factor; see the worked figures on
        // GENERATION_DURABILITY.
        return DURABILITY_BASE[piece] * GENERATION_DURABILITY[clampGrade(grade)];
    }

    public static int enchantment(int grade) {
        return GENERATION_ENCHANTMENT[clampGrade(grade)];
    }

    // ---- Sockets ----------------------------------------------------------------------------------

    /** Every socket: piece, slot name, kind. KIND decides accepted modules. */
    public static final String[][] SOCKETS = {
            {"helm", "air", "air_processor"},
            {"helm", "senses", "soundwave_unit"},
            {"helm", "lens", "night_lens"},
            {"helm", "dispenser", "pill_dispenser"},
            {"helm", "awe", "awe_suppressor"},
            {"helm", "suppression", "qi_suppression_emitter"},
            {"helm", "plating", "suit_plating"},
            {"frame", "reactor", "crystal_reactor"},
            {"frame", "processor", "crystal_processor"},
            {"frame", "tank", "air_tank"},
            {"frame", "shield", "qi_shield_emitter"},
            {"frame", "wings", "spiritual_wings"},
            {"frame", "power", "power_rune_array"},
            {"frame", "enhance", "enhancement_rune_array"},
            {"frame", "defiance", "heaven_defying_core"},
            {"frame", "plating", "suit_plating"},
            {"legs", "engines", "engine_unit"},
            {"legs", "paths", "air_paths"},
            {"legs", "plating", "suit_plating"},
            {"boots", "lift", "lift_engine"},
            {"boots", "dampers", "landing_damper"},
            {"boots", "ground", "tribulation_ground"},
            {"boots", "plating", "suit_plating"},
    };

    /** Socket names read directly by name. */
    public static final String AIR_SOCKET = "air";
    /**
     * These name the second column of SOCKETS, which is the key a module is saved under inside the
     * Modules compound. The same names are passed as the socket argument of module, moduleKind and
     * moduleGrade.
     */
    public static final String TANK_SOCKET = "tank";
    public static final String SHIELD_SOCKET = "shield";
    public static final String DISPENSER_SOCKET = "dispenser";
    /** The boots' ground socket. */
    public static final String GROUND_SOCKET = "ground";

    public static int socketCount() {
        return SOCKETS.length;
    }

    /** The PIECES index a socket lives on (-1 if the table names an unknown piece). */
    public static int socketPiece(int socket) {
        // Looks the piece word up in PIECES on every call. The socket index itself is not
        // range-checked, so one outside SOCKETS throws.
        String piece = SOCKETS[socket][0];
        for (int i = 0; i < PIECES.length; i++) if (PIECES[i].equals(piece)) return i;
        return -1;
    }

    public static String socketName(int socket) {
        return SOCKETS[socket][1];
    }

    public static String socketKind(int socket) {
        return SOCKETS[socket][2];
    }

    public static int socketsOf(int piece) {
        int count = 0;
        // Counts the rows of SOCKETS for the piece: 7 on the helm, 9 on the frame, 3 on the legs
        // and 4 on the boots, 23 in all.
        for (int s = 0; s < SOCKETS.length; s++) if (socketPiece(s) == piece) count++;
        return count;
    }

    /** The socket a piece carries under a given name, or -1. */
    public static int socket(int piece, String name) {
        for (int s = 0; s < SOCKETS.length; s++) {
            // Slot names repeat across pieces, "plating" on all four, so the piece is needed to
            // tell them apart: socket(FRAME, "plating") is 15 and socket(BOOTS, "plating") is 22.
            if (socketPiece(s) == piece && SOCKETS[s][1].equals(name)) return s;
        }
        return -1;
    }

    /** May this module live in this socket? */
    public static boolean fitsSocket(int socket, String kind) {
        // Acceptance is an exact match on the kind column only, and grade is checked separately by
        // fits. An out-of-range socket or a null kind gives false rather than throwing.
        return socket >= 0 && socket < SOCKETS.length && kind != null && SOCKETS[socket][2].equals(kind);
    }

    // ---- Module kinds: identity, grading, and what a running module costs ----------------------

    public static final String[] MODULE_KINDS = {
            "crystal_reactor", "crystal_processor", "suit_plating",
            "engine_unit", "lift_engine", "landing_damper",
            "air_processor", "air_tank", "soundwave_unit", "night_lens", "spiritual_wings",
            "qi_shield_emitter", "power_rune_array", "enhancement_rune_array",
            "air_paths", "pill_dispenser", "awe_suppressor", "qi_suppression_emitter",
            "heaven_defying_core", "tribulation_ground",
    };
    /** Which kinds come five-deep; the rest are single items at grade 0. */
    public static final boolean[] MODULE_GRADED = {
            true, true, true, true, true, false, true, true, true, false, true, true, true, true, true,
            false, false, true, true, true,
    };
    /** Which kinds are powered. */
    public static final boolean[] MODULE_POWERED = {
            false, false, false, true, true, true, true, false, true, true, true, true, true, true, true,
            false, true, true, true, false,
    };

    /** Reactor capacity by grade, in SE. */
    public static final long[] REACTOR_STORE = {10_000L, 100_000L, 1_000_000L, 10_000_000L, 100_000_000L};
    /** Concurrent module runs by Processor grade: 1/2/3/5/10. */
    public static final int[] PROCESSOR_RUNS = {1, 2, 3, 5, 10};

    /** Plating armour and toughness by grade. */
    public static final int[] PLATING_ARMOUR = {1, 1, 2, 2, 3};
    public static final int[] PLATING_TOUGHNESS = {0, 1, 1, 2, 2};

    /** Engine speed bonus by grade, in percent. */
    public static final int[] ENGINE_SPEED_PERCENT = {20, 40, 60, 80, 100};
    /** Lift Engine strength by grade, in percent. */
    public static final int[] LIFT_PERCENT = {20, 40, 60, 100, 200};
    /** Lift Engine cost per lift, by grade. */
    public static final long[] LIFT_COST = {10, 20, 30, 50, 100};
    /** Landing Damper: cost per block of a fall longer than the grace distance, flat across grades. */
    public static final long DAMPER_COST_PER_BLOCK = 10L;
    /** Landing Damper grace: falls up to this distance cost nothing. */
    public static final float SAFE_FALL = 3.0F;

    /** Air Processor fill by grade, in seconds of air per second. */
    public static final int[] AIR_FILL_PER_SECOND = {10, 20, 30, 60, 120};
    /** Air Tank capacity by grade, in seconds. */
    public static final int[] TANK_SECONDS = {600, 1200, 1800, 3600, 7200};

    /** Soundwave Unit reach by grade, in blocks. */
    public static final int[] SENSES_REACH = {10, 20, 30, 50, 100};
    /** Night Lens duration: 15 seconds. */
    public static final int LENS_TICKS = 15 * 20;
    /** Wings flight unlock: the seventh generation and up. */
    public static final int WINGS_FLIGHT_FROM = 2;
    /** Wings flight speed by grade, in percent of plain flying speed. */
    public static final int[] WINGS_FLIGHT_SPEED_PERCENT = {0, 0, 100, 150, 200};

    /** Qi Shield absorb points by grade: 100/200/500/1000/2000. */
    public static final long[] SHIELD_POINTS = {100, 200, 500, 1000, 2000};

    /** Qi Shield recharge per second by grade, in points. */
    public static final long[] SHIELD_RECHARGE_PER_SECOND = {10, 20, 50, 100, 200};
    /** The shield recharges from the suit buffer at this much SE per point. */
    public static final long SHIELD_SE_PER_POINT = 10L;

    /** Power Rune Array block-break speed bonus by grade: 10/20/30/50/100%. */
    public static final int[] POWER_PERCENT = {10, 20, 30, 50, 100};
    /** Enhancement Rune Array Qi per second, by grade. */
    public static final long[] ENHANCE_QI_PER_SECOND = {10, 20, 50, 100, 200};

    /** Air Paths step assist, in blocks. */
    public static final int PATHS_STEP_BLOCKS = 1;
    /** Air Paths dash strength by grade, in percent. */
    public static final int[] PATHS_DASH_PERCENT = {40, 60, 80, 100, 120};
    /** Air Paths dash cooldown, in ticks. */
    public static final int PATHS_DASH_EVERY_TICKS = 20;

    /** SE per second each module drains while running, [kind][grade], in MODULE_KINDS order. */
    public static final long[][] DRAIN_PER_SECOND = {
            {0, 0, 0, 0, 0},              // crystal_reactor
            {0, 0, 0, 0, 0},              // crystal_processor
            {0, 0, 0, 0, 0},              // suit_plating
            {10, 20, 40, 80, 160},        // engine_unit
            {0, 0, 0, 0, 0},              // lift_engine (paid per lift above)
            {0, 0, 0, 0, 0},              // landing_damper (paid per fall above)
            {10, 20, 30, 60, 120},        // air_processor
            {0, 0, 0, 0, 0},              // air_tank
            {10, 20, 30, 50, 100},        // soundwave_unit
            {10, 10, 10, 10, 10},         // night_lens
            {20, 40, 100, 200, 400},      // spiritual_wings
            {0, 0, 0, 0, 0},              // qi_shield_emitter (paid per recharge above)
            {10, 20, 30, 50, 100},        // power_rune_array
            {10, 20, 30, 50, 100},        // enhancement_rune_array
            {10, 20, 30, 50, 100},        // air_paths
            {0, 0, 0, 0, 0},              // pill_dispenser
            {20, 20, 20, 20, 20},         // awe_suppressor
            {50, 100, 200, 500, 1000},    // qi_suppression_emitter
            {0, 0, 0, 0, 0},              // heaven_defying_core
            {0, 0, 0, 0, 0},              // tribulation_ground
    };

    /**
     * Two seconds at twenty ticks a second, 40 ticks.
     */
    public static final int SENSES_GLOW_TICKS = 2 * 20;
    public static final int SENSES_MOST = 500;

    /** The compound on the wearer's persistent tag that holds the suit's marks. */
    public static final String WEARER_KEY = "BlackTechSuitWearer";
    /**
     * MARK_LENS and MARK_FLIGHT are boolean keys inside the WEARER_KEY compound, set and cleared
     * through mark and read through marked.
     */
    public static final String MARK_LENS = "Lens";
    public static final String MARK_FLIGHT = "Flight";
    /** The flying speed recorded while the flight mark stands. */
    public static final String MARK_PACE = "Pace";

    /** The suit tag under a piece's item tag; socket modules sit under {@code "Modules"}. */
    public static final String TAG = "Battlesuit";

    /**
     * The Modules compound maps slot names from SOCKETS to each installed module's saved form,
     * whose "id" string names the item.
     */
    public static final String TAG_MODULES = "Modules";

    /** SE buffer in the suit. */
    public static final String TAG_SE = "SE";

    /**
     * TAG_SE, TAG_SHIELD and TAG_CARRY are long values under the suit tag. They are written
     * through setNumber, which removes them at zero or below.
     */
    public static final String TAG_SHIELD = "Shield";

    public static final String TAG_CARRY = "Carry";
    /**
     * The key savedId reads the item id from; savedId spells out the literal rather than using
     * this constant.
     */
    public static final String SAVED_ID = "id";
    /** Breath left in the helm's tank, in seconds. */
    public static final String TAG_AIR = "AirSeconds";
    /** The wearer's persistent flag telling whether there is air around. */
    public static final String AIR_KEY = "RealmExpansionAir";
    /**
     * TAG_STORE and TAG_STONES name collection lists under the suit tag, alongside a third list
     * keyed "Spirit". Each entry carries its position as a byte under TAG_SLOT.
     */
    public static final String TAG_STORE = "Store";
    public static final String TAG_STONES = "Stones";
    public static final String TAG_DRAW_QI = "DrawQi";
    public static final String TAG_SLOT = "Slot";

    /** The suit's bond: {@code Realms}, {@code Name} and the last {@code Seen} realm. */
    public static final String TAG_BOND = "SuitBond";
    /**
     * These keys live inside the TAG_BOND compound, which sits on the frame's item tag itself, not
     * under the suit tag.
     */
    public static final String TAG_BOND_REALMS = "Realms";
    public static final String TAG_BOND_NAME = "Name";
    public static final String TAG_BOND_SEEN = "Seen";

    // ---- Balance ----------------------------------------------------------------------------------

    /** Mending prices the wear at this much SE per point. */
    public static final long REPAIR_PER_POINT = 10L;
    /** A charging bay's buffer and the rate it charges a suit, in SE per second. */
    public static final long BAY_BUFFER = 1000L;
    /**
     * With a 1000 SE buffer and 100 SE a second, a full bay empties into a suit in ten seconds.
     */
    public static final long BAY_CHARGE_PER_SECOND = 100L;
    /**
     * Ticks in one second, the same twenty that the tick constants such as LENS_TICKS are built
     * from.
     */
    public static final int SECOND = 20;

    // ---- Kinds: identity + grading + power ------------------------------------------------------

    public static int kindIndex(String kind) {
        // The index returned here selects the row in MODULE_GRADED, MODULE_POWERED and
        // DRAIN_PER_SECOND, so those arrays must keep MODULE_KINDS order and length. An unknown or
        // null kind gives -1.
        if (kind == null) return -1;
        for (int i = 0; i < MODULE_KINDS.length; i++) if (MODULE_KINDS[i].equals(kind)) return i;
        return -1;
    }

    /** Whether a kind comes five-deep (its grade names it) or as one item. */
    public static boolean graded(String kind) {
        int at = kindIndex(kind);
        // An unknown kind counts as ungraded here and, by the same check in powered, as unpowered.
        return at >= 0 && MODULE_GRADED[at];
    }

    /** Whether a kind is powered. */
    public static boolean powered(String kind) {
        int at = kindIndex(kind);
        return at >= 0 && MODULE_POWERED[at];
    }

    /** The item name a kind wears at a grade: graded kinds carry the grade as name suffix, one-offs
     * stand bare. */
    public static String moduleName(String kind, int grade) {
        // Example: moduleName("engine_unit", 1) gives "engine_unit_mid", while the ungraded
        // "night_lens" stays "night_lens" whatever grade is passed.
        return graded(kind) ? kind + "_" + GRADES[clampGrade(grade)] : kind;
    }

    /** The kind behind an item name, or null for what is not a module. */
    public static String kindOf(String name) {
        if (name == null) return null;
        // One-off kinds (landing_damper, night_lens, pill_dispenser, awe_suppressor) must match
        // exactly. Graded kinds need the kind, an underscore and a valid grade word, so
        // "engine_unit_mid" maps to "engine_unit" and "engine_unit_best" to null.
        for (String kind : MODULE_KINDS) {
            if (!graded(kind)) {
                if (name.equals(kind)) return kind;
            } else if (name.startsWith(kind + "_") && grade(name.substring(kind.length() + 1)) >= 0) {
                return kind;
            }
        }
        return null;
    }

    /** The grade in an item name, or -1 when the name is not a module at all. */
    public static int moduleGradeOf(String name) {
        String kind = kindOf(name);
        if (kind == null) return -1;
        // The substring is in range because kindOf only returns a graded kind when the name
        // carries kind + "_" + a grade. One-offs report grade 0.
        return graded(kind) ? grade(name.substring(kind.length() + 1)) : 0;
    }

    /** How many grades a kind comes in. */
    public static int gradesOf(String kind) {
        // Counts item variants: five for graded kinds, and one for everything else, unknown kinds
        // included.
        return graded(kind) ? GRADES.length : 1;
    }

    public static long drainPerSecond(String kind, int grade) {
        int at = kindIndex(kind);
        // Unknown kinds drain nothing. The grade is clamped, so drainPerSecond("spiritual_wings",
        // 2) reads 100, and a grade of 7 reads the grade 0 value of 20.
        return at < 0 ? 0L : DRAIN_PER_SECOND[at][clampGrade(grade)];
    }

    public static long reactorStore(int grade) {
        return REACTOR_STORE[clampGrade(grade)];
    }

    public static int processorRuns(int grade) {
        return PROCESSOR_RUNS[clampGrade(grade)];
    }

    public static int platingArmour(int grade) {
        return PLATING_ARMOUR[clampGrade(grade)];
    }

    public static int platingToughness(int grade) {
        return PLATING_TOUGHNESS[clampGrade(grade)];
    }

    public static int engineSpeedPercent(int grade) {
        return ENGINE_SPEED_PERCENT[clampGrade(grade)];
    }

    public static int liftPercent(int grade) {
        return LIFT_PERCENT[clampGrade(grade)];
    }

    public static long liftCost(int grade) {
        return LIFT_COST[clampGrade(grade)];
    }

    /** Cost of a landing that fell this far: nothing up to the grace distance, beyond it every
     * block of the whole fall is paid. */
    public static long landingCost(float distance) {
        // The negated comparison also sends NaN to zero, and a fall of exactly SAFE_FALL costs
        // nothing.
        if (!(distance > SAFE_FALL)) return 0L;
        // Beyond the grace every block counts, rounded up: a 3.5-block fall costs ceil(3.5) × 10 =
        // 40, not just the half block past the grace.
        return (long) Math.ceil(distance) * DAMPER_COST_PER_BLOCK;
    }

    public static int airFillPerSecond(int grade) {
        return AIR_FILL_PER_SECOND[clampGrade(grade)];
    }

    public static int tankSeconds(int grade) {
        return TANK_SECONDS[clampGrade(grade)];
    }

    public static int sensesReach(int grade) {
        return SENSES_REACH[clampGrade(grade)];
    }

    /** Whether the suit (not vanilla) owns the night vision right now. */
    public static boolean lensOwns(int ticksLeft) {
        // Only a remaining duration within 1..300 ticks counts as the suit's. Anything longer, or
        // zero and below, is treated as not owned.
        return ticksLeft > 0 && ticksLeft <= LENS_TICKS;
    }

    public static boolean wingsFly(int grade) {
        // Grades 0 and 1 do not fly, matching the zero entries in WINGS_FLIGHT_SPEED_PERCENT. An
        // out-of-range grade clamps to 0 and so never flies.
        return clampGrade(grade) >= WINGS_FLIGHT_FROM;
    }

    public static int wingsFlightSpeedPercent(int grade) {
        return WINGS_FLIGHT_SPEED_PERCENT[clampGrade(grade)];
    }

    public static long shieldPoints(int grade) {
        return SHIELD_POINTS[clampGrade(grade)];
    }

    public static long shieldRechargePerSecond(int grade) {
        return SHIELD_RECHARGE_PER_SECOND[clampGrade(grade)];
    }

    public static int powerPercent(int grade) {
        return POWER_PERCENT[clampGrade(grade)];
    }

    public static long enhanceQiPerSecond(int grade) {
        return ENHANCE_QI_PER_SECOND[clampGrade(grade)];
    }

    public static int pathsDashPercent(int grade) {
        return PATHS_DASH_PERCENT[clampGrade(grade)];
    }

    /**
     * Whether the Air Paths dash fires: the first tick of sprinting, outside the cooldown since the
     * last dash. {@code lastDash} is Long.MIN_VALUE for "never dashed".
     */
    public static boolean dashes(boolean sprinting, boolean sprintedBefore,
                                 long now, long lastDash) {
        // The explicit Long.MIN_VALUE test is needed because now - Long.MIN_VALUE overflows to a
        // negative number and would never pass the cooldown. Example: now 100 and lastDash 85 give
        // 15 < 20, so there is no dash, but now 105 passes.
        return sprinting && !sprintedBefore
                && (lastDash == Long.MIN_VALUE || now - lastDash >= PATHS_DASH_EVERY_TICKS);
    }

    /** Speed of one dash as a fraction: the grade's percentage over a hundred. */
    public static double dashSpeed(int grade) {
        // Grade 2 gives 80 / 100.0 = 0.8.
        return pathsDashPercent(grade) / 100.0;
    }

    /** The step assist Paths adds on top of the step the wearer already has, lifting it to
     * {@link #PATHS_STEP_BLOCKS} at most. */
    public static double stepAddition(double ownStep) {
        // The wearer's own step is floored at zero: 0.6 gives 0.4 extra, 1.5 gives nothing, and a
        // negative step gives the full 1.
        return Math.max(0d, PATHS_STEP_BLOCKS - Math.max(0d, ownStep));
    }

    /** The Power Rune Array's bonus as a fraction (10/20/30/50/100%). */
    public static double powerShare(int grade) {
        return powerPercent(grade) / 100d;
    }

    /** Block-break speed with the Power Rune Array's bonus applied. */
    public static float digSpeed(float speed, int grade) {
        // Negative speeds are raised to zero first. A speed of 2.0 at grade 4 becomes 2.0 × (1 +
        // 1.0) = 4.0.
        return (float) (Math.max(0f, speed) * (1d + powerShare(grade)));
    }

    /** Qi restored this step: the rate, capped by the room left below the maximum. */
    public static long qiRestored(long qi, long maxQi, long rate) {
        // Every input is floored at zero. Qi 90, max 100 and rate 50 restore 10, and qi above the
        // max restores 0.
        return Math.max(0L, Math.min(Math.max(0L, rate), Math.max(0L, maxQi) - Math.max(0L, qi)));
    }

    /** The winged flying speed: the grade's percentage of the plain flying speed. */
    public static float flyingSpeed(float plain, int grade) {
        // Grade 3 at a plain speed of 0.05 gives 0.05 × 150 / 100 = 0.075, while grades 0 and 1
        // give 0.
        return plain * wingsFlightSpeedPercent(grade) / 100f;
    }

    /** Whether a module kind is paid for while in use. */
    public static boolean paysInUse(String kind) {
        // A fixed list compared by literal, separate from MODULE_POWERED and DRAIN_PER_SECOND. A
        // null kind gives false.
        return "air_processor".equals(kind) || "spiritual_wings".equals(kind)
                || "enhancement_rune_array".equals(kind)
                || "qi_shield_emitter".equals(kind)
                || "heaven_defying_core".equals(kind);
    }

    /** Whether a mark stands on the wearer's persistent tag. */
    public static boolean marked(CompoundTag persistent, String key) {
        // Requires WEARER_KEY to hold a compound; a missing entry, or one of another type, reads
        // as unmarked.
        return persistent != null && persistent.m_128425_(WEARER_KEY, Tag.TAG_COMPOUND)
                && persistent.m_128469_(WEARER_KEY).m_128471_(key);
    }

    /** Set or clear one mark on the wearer's persistent tag; an emptied compound is removed.
     * Clearing MARK_FLIGHT clears the recorded pace with it. */
    public static void mark(CompoundTag persistent, String key, boolean on) {
        if (persistent == null) return;
        // An existing compound is edited in place, and a fresh one is attached only if it ends up
        // non-empty, so clearing a mark on an unmarked wearer adds nothing.
        CompoundTag marks = persistent.m_128425_(WEARER_KEY, Tag.TAG_COMPOUND)
                ? persistent.m_128469_(WEARER_KEY) : new CompoundTag();
        if (on) marks.m_128379_(key, true);
        else marks.m_128473_(key);
        // Clearing the flight mark drops the recorded pace too, so the next flight records a new
        // one through keepPace.
        if (!on && MARK_FLIGHT.equals(key)) marks.m_128473_(MARK_PACE);
        // Removing the emptied compound leaves the persistent tag as it was before any mark was
        // set.
        if (marks.m_128456_()) persistent.m_128473_(WEARER_KEY);
        else persistent.m_128365_(WEARER_KEY, marks);
    }

    /** The recorded flying speed — 0 when none was recorded. */
    public static float markedPace(CompoundTag persistent) {
        // Reads the pace only when the marks compound exists; otherwise the result is 0 without a
        // read.
        return persistent != null && persistent.m_128425_(WEARER_KEY, Tag.TAG_COMPOUND)
                ? persistent.m_128469_(WEARER_KEY).m_128457_(MARK_PACE) : 0f;
    }

    /** Record the flying speed while the flight mark stands, unless one is already recorded. */
    public static void keepPace(CompoundTag persistent, float pace) {
        // Only a positive pace is kept, and only while MARK_FLIGHT stands. Passing marked also
        // guarantees that WEARER_KEY holds a compound for the next line.
        if (persistent == null || !(pace > 0f) || !marked(persistent, MARK_FLIGHT)) return;
        CompoundTag marks = persistent.m_128469_(WEARER_KEY);
        // A recorded pace is never overwritten here. The first one stays until clearing
        // MARK_FLIGHT removes it.
        if (!marks.m_128425_(MARK_PACE, Tag.TAG_ANY_NUMERIC)) marks.m_128350_(MARK_PACE, pace);
    }

    /** Whether the wings grant flight the wearer does not have yet. */
    public static boolean takesFlight(boolean wingsFlyNow, boolean mayflyNow) {
        // True only when the wings fly now and the wearer cannot yet: (true, true) and (false,
        // false) both give false.
        return wingsFlyNow && !mayflyNow;
    }

    /** Whether the suit owes the wearer flight back: the wings no longer fly while our mark stands. */
    public static boolean givesFlightBack(boolean wingsFlyNow, boolean marked) {
        // Needs the suit's own mark, so (false, false) stays false: a wearer the suit never marked
        // is owed nothing.
        return !wingsFlyNow && marked;
    }

    /** Whether the lens effect ends: the lens no longer runs while our mark stands and the suit
     * still owns the night vision. */
    public static boolean lensEnds(boolean lensRuns, boolean marked, int ticksLeft) {
        // All three must hold: a stopped lens, the mark, and a remaining duration that lensOwns
        // accepts. Night vision longer than LENS_TICKS is left alone.
        return !lensRuns && marked && lensOwns(ticksLeft);
    }

    // ---- Structure: what the installed modules mean ----------------------------------------------

    /** The Qi Shield grade worn beneath a frame, or -1 without a seated Emitter. */
    public static int shieldGrade(CompoundTag frameTag) {
        int grade = moduleGrade(frameTag, SHIELD_SOCKET);
        // The kind is checked as well as the grade because moduleGrade reports the grade of
        // whatever item sits in the socket. Any other module there gives -1.
        return "qi_shield_emitter".equals(moduleKind(frameTag, SHIELD_SOCKET)) && grade >= 0 ? grade : -1;
    }

    /** Qi Shield capacity worn beneath a frame; 0 without a seated Emitter. */
    public static long shieldCapacity(CompoundTag frameTag) {
        int grade = shieldGrade(frameTag);
        // Example: a grade 2 Emitter gives 500 points, and no Emitter gives 0.
        return grade >= 0 ? shieldPoints(grade) : 0;
    }

    /** How much of an incoming hit the shield takes: the rounded-up damage, capped by the shield.
     * Zero-or-negative damage costs nothing. */
    public static long shieldTakes(long shield, float damage) {
        // NaN damage passes this test but converts to 0 below, so it also costs nothing. Example:
        // shield 150 and damage 4.2 take ceil(4.2) = 5.
        if (shield <= 0 || damage <= 0) return 0L;
        return Math.min(shield, (long) Math.ceil(damage));
    }

    /** What still lands once the shield has taken its share. */
    public static float throughShield(float damage, long taken) {
        // Continuing that example, throughShield(4.2, 5) gives max(0, -0.8) = 0, so rounding up
        // absorbs a fractional hit whole. With a shield of 3 and damage 4.2, 1.2 lands.
        return Math.max(0f, damage - Math.max(0L, taken));
    }

    /** Points the shield recharges: the grade's rate, capped by the room beneath the capacity and
     * by what the SE buffer can pay. */
    public static long shieldRecharged(long shield, long capacity, long rate, long se) {
        // Example: shield 80, capacity 100, rate 50 and SE 150 give room 20 and 15 payable points,
        // so 15 are recharged and shieldPrice(15) charges 150 SE.
        long room = Math.max(0L, Math.max(0L, capacity) - Math.max(0L, shield));
        // Integer division floors, so 155 SE still pays for only 15 points.
        long paid = Math.max(0L, se) / SHIELD_SE_PER_POINT;
        return Math.max(0L, Math.min(Math.min(Math.max(0L, rate), room), paid));
    }

    /** SE needed to recharge this many shield points. */
    public static long shieldPrice(long points) {
        // Uses the same ten SE per point as the payable figure in shieldRecharged, so the SE taken
        // matches the points granted.
        return Math.max(0L, points) * SHIELD_SE_PER_POINT;
    }

    /** The shield clamped into [0, capacity]. */
    public static long clampShield(long shield, long capacity) {
        // A negative capacity is treated as zero, and a stored 700 against a capacity of 500 gives
        // 500.
        return Math.max(0L, Math.min(shield, Math.max(0L, capacity)));
    }

    /** The suit tag under any suit item's tag, or null — every sub-tag below lives here. */
    private static CompoundTag suit(CompoundTag stackTag) {
        // Gives null when the stack tag is null or its Battlesuit entry is missing or not a
        // compound. Every reader below treats that as an empty suit.
        return stackTag != null && stackTag.m_128425_(TAG, Tag.TAG_COMPOUND) ? stackTag.m_128469_(TAG) : null;
    }

    /** The installed module's saved form in one socket, or null when empty. */
    public static CompoundTag module(CompoundTag stackTag, String socket) {
        CompoundTag suit = suit(stackTag);
        // Any missing level (suit, Modules or the slot) yields null, which moduleKind and
        // moduleGrade carry through as an empty socket.
        if (suit == null || socket == null || !suit.m_128425_(TAG_MODULES, Tag.TAG_COMPOUND)) return null;
        CompoundTag modules = suit.m_128469_(TAG_MODULES);
        return modules.m_128425_(socket, Tag.TAG_COMPOUND) ? modules.m_128469_(socket) : null;
    }

    /** Install (a copy of) or clear a socket's module; emptied compounds are removed. */
    public static void setModule(CompoundTag stackTag, String socket, CompoundTag module) {
        if (stackTag == null || socket == null) return;
        // Builds or reuses each level of the path, then writes the levels back bottom-up, so an
        // emptied socket leaves no empty Modules or suit compound behind.
        CompoundTag suit = stackTag.m_128425_(TAG, Tag.TAG_COMPOUND) ? stackTag.m_128469_(TAG) : new CompoundTag();
        CompoundTag modules = suit.m_128425_(TAG_MODULES, Tag.TAG_COMPOUND) ? suit.m_128469_(TAG_MODULES) : new CompoundTag();
        // A null or empty module clears the slot. Anything else is stored as a copy, so later
        // edits to the caller's compound do not reach the stack.
        if (module == null || module.m_128456_()) modules.m_128473_(socket);
        else modules.m_128365_(socket, module.m_6426_());
        if (modules.m_128456_()) suit.m_128473_(TAG_MODULES);
        else suit.m_128365_(TAG_MODULES, modules);
        // Other suit keys such as SE keep the suit tag in place even when Modules is removed.
        if (suit.m_128456_()) stackTag.m_128473_(TAG);
        else stackTag.m_128365_(TAG, suit);
    }

    /** The item id a saved compound holds, or null. */
    public static String savedId(CompoundTag saved) {
        // Only a string-typed "id" counts. Otherwise the result is null, which path and kindOf
        // pass through.
        return saved != null && saved.m_128425_("id", Tag.TAG_STRING) ? saved.m_128461_("id") : null;
    }

    /** An item id's path, cut of its namespace. */
    public static String path(String id) {
        if (id == null) return null;
        // Only the first colon splits: "mod:night_lens" gives "night_lens", and an id with no
        // colon comes back unchanged.
        int colon = id.indexOf(':');
        return colon < 0 ? id : id.substring(colon + 1);
    }

    /** The kind a socket holds, or null when empty or holding something that is not a module. */
    public static String moduleKind(CompoundTag stackTag, String socket) {
        // Each step passes null on, so an empty socket, a missing id and a non-module item all end
        // as null without a check here.
        return kindOf(path(savedId(module(stackTag, socket))));
    }

    /** The grade a socket holds: the item's own while the kind comes graded, 0 for one-offs, -1
     * when empty. */
    public static int moduleGrade(CompoundTag stackTag, String socket) {
        // Same null chain as moduleKind, ending in -1 from moduleGradeOf. The grade is that of
        // whatever module sits there, not necessarily one of the socket's kind.
        return moduleGradeOf(path(savedId(module(stackTag, socket))));
    }

    /** The suit buffer's SE (never negative). */
    public static long se(CompoundTag stackTag) {
        CompoundTag suit = suit(stackTag);
        // A negative stored value reads as 0.
        return suit == null ? 0L : Math.max(0L, suit.m_128454_(TAG_SE));
    }

    public static void setSE(CompoundTag stackTag, long se) {
        // A zero or negative value removes the key rather than writing 0.
        setNumber(stackTag, TAG_SE, se);
    }

    /** The suit's current shield points (never negative). */
    public static long shield(CompoundTag stackTag) {
        CompoundTag suit = suit(stackTag);
        return suit == null ? 0L : Math.max(0L, suit.m_128454_(TAG_SHIELD));
    }

    public static void setShield(CompoundTag stackTag, long shield) {
        setNumber(stackTag, TAG_SHIELD, shield);
    }

    /** The suit's carry value (never negative). */
    public static long carry(CompoundTag stackTag) {
        CompoundTag suit = suit(stackTag);
        return suit == null ? 0L : Math.max(0L, suit.m_128454_(TAG_CARRY));
    }

    public static void setCarry(CompoundTag stackTag, long carry) {
        setNumber(stackTag, TAG_CARRY, carry);
    }

    /** Store a number in the suit tag; zero or less removes it. */
    private static void setNumber(CompoundTag stackTag, String key, long value) {
        if (stackTag == null) return;
        CompoundTag suit = stackTag.m_128425_(TAG, Tag.TAG_COMPOUND) ? stackTag.m_128469_(TAG) : new CompoundTag();
        // Removing the key instead of storing a zero is what lets the suit tag empty out and be
        // dropped below.
        if (value <= 0L) suit.m_128473_(key);
        else suit.m_128356_(key, value);
        // The suit compound is put back even if it already existed, which also attaches a freshly
        // created one.
        if (suit.m_128456_()) stackTag.m_128473_(TAG);
        else stackTag.m_128365_(TAG, suit);
    }

    /** A collection list under the suit tag, or null. */
    private static net.minecraft.nbt.ListTag slots(CompoundTag frameTag, String socket) {
        CompoundTag suit = suit(frameTag);
        // A missing key, or a value that is not a list, gives null; held and allHeld treat that as
        // holding nothing.
        if (suit == null || !suit.m_128425_(socket, Tag.TAG_LIST)) return null;
        return suit.m_128437_(socket, Tag.TAG_COMPOUND);
    }

    /** A copy of what one slot of a collection list holds, {@code Slot} stripped, or null. */
    public static CompoundTag held(CompoundTag frameTag, String socket, int index) {
        net.minecraft.nbt.ListTag list = slots(frameTag, socket);
        if (list == null) return null;
        for (int i = 0; i < list.size(); i++) {
            CompoundTag saved = list.m_128728_(i);
            // Matches on the stored Slot byte, not on the list position, because entries are
            // appended in write order. The first match wins.
            if (saved.m_128445_(TAG_SLOT) == index) {
                CompoundTag copy = saved.m_6426_();
                // Slot is stripped from the copy, so the result is the module's own saved form,
                // and the stored list is left untouched.
                copy.m_128473_(TAG_SLOT);
                return copy;
            }
        }
        return null;
    }

    /** Set or clear one slot of a collection list; an emptied list and suit tag are removed. */
    public static void setHeld(CompoundTag frameTag, String socket, int index, CompoundTag module) {
        if (frameTag == null || socket == null || index < 0) return;
        CompoundTag suit = frameTag.m_128425_(TAG, Tag.TAG_COMPOUND) ? frameTag.m_128469_(TAG) : new CompoundTag();
        net.minecraft.nbt.ListTag list = suit.m_128425_(socket, Tag.TAG_LIST)
                ? suit.m_128437_(socket, Tag.TAG_COMPOUND) : new net.minecraft.nbt.ListTag();
        // Iterates backwards so that removing an entry does not shift entries not yet visited.
        // Every entry with this slot goes, duplicates included.
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.m_128728_(i).m_128445_(TAG_SLOT) == index) list.remove(i);
        }
        if (module != null && !module.m_128456_()) {
            CompoundTag copy = module.m_6426_();
            // Slot is stored as a byte, and the new entry goes to the end of the list, so list
            // order is write order rather than slot order.
            copy.m_128344_(TAG_SLOT, (byte) index);
            list.add(copy);
        }
        // An emptied list is dropped, and then an emptied suit tag, as in the other writers.
        if (list.isEmpty()) suit.m_128473_(socket);
        else suit.m_128365_(socket, list);
        if (suit.m_128456_()) frameTag.m_128473_(TAG);
        else frameTag.m_128365_(TAG, suit);
    }

    /** Save a collection list whole in one write, each entry stamped with its index as {@code Slot}. */
    public static void setAllHeld(CompoundTag frameTag, String socket,
                                  java.util.List<CompoundTag> holds) {
        if (frameTag == null || socket == null || holds == null) return;
        CompoundTag suit = frameTag.m_128425_(TAG, Tag.TAG_COMPOUND) ? frameTag.m_128469_(TAG) : new CompoundTag();
        net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
        // The old list is discarded unread. Null or empty entries are skipped but still use up
        // their index, so holds [A, null, B] store A at Slot 0 and B at Slot 2, and held for slot
        // 1 then returns null.
        for (int i = 0; i < holds.size(); i++) {
            CompoundTag module = holds.get(i);
            if (module != null && !module.m_128456_()) {
                CompoundTag copy = module.m_6426_();
                copy.m_128344_(TAG_SLOT, (byte) i);
                list.add(copy);
            }
        }
        if (list.isEmpty()) suit.m_128473_(socket);
        else suit.m_128365_(socket, list);
        if (suit.m_128456_()) frameTag.m_128473_(TAG);
        else frameTag.m_128365_(TAG, suit);
    }

    /** Copies of everything a collection list holds, {@code Slot} stripped. */
    public static java.util.List<CompoundTag> allHeld(CompoundTag frameTag, String socket) {
        java.util.List<CompoundTag> out = new java.util.ArrayList<>();
        net.minecraft.nbt.ListTag list = slots(frameTag, socket);
        // Returns an empty, modifiable list rather than null, which spill relies on when it
        // appends to it.
        if (list == null) return out;
        for (int i = 0; i < list.size(); i++) {
            CompoundTag copy = list.m_128728_(i).m_6426_();
            copy.m_128473_(TAG_SLOT);
            out.add(copy);
        }
        return out;
    }

    /** Whether any collection list still holds an entry. */
    public static boolean holdsAnything(CompoundTag frameTag) {
        net.minecraft.nbt.ListTag store = slots(frameTag, TAG_STORE);
        net.minecraft.nbt.ListTag stones = slots(frameTag, TAG_STONES);
        net.minecraft.nbt.ListTag spirit = slots(frameTag, "Spirit");
        // Only three keys count: Store, Stones and "Spirit". Other lists under the suit tag are
        // ignored.
        return (store != null && !store.isEmpty())
                || (stones != null && !stones.isEmpty())
                || (spirit != null && !spirit.isEmpty());
    }

    /** Empty every collection list, returning what they held. */
    public static java.util.List<CompoundTag> spill(CompoundTag frameTag) {
        // The contents are copied out first and only then removed, so the returned list is the
        // only remaining record. Its order is Store, then Stones, then Spirit, each in stored
        // order.
        java.util.List<CompoundTag> out = allHeld(frameTag, TAG_STORE);
        out.addAll(allHeld(frameTag, TAG_STONES));
        out.addAll(allHeld(frameTag, "Spirit"));
        // Without a suit compound there is nothing to remove, and the empty list is returned as it
        // is.
        if (frameTag != null && frameTag.m_128425_(TAG, Tag.TAG_COMPOUND)) {
            CompoundTag suit = frameTag.m_128469_(TAG);
            suit.m_128473_(TAG_STORE);
            suit.m_128473_(TAG_STONES);
            suit.m_128473_("Spirit");
            if (suit.m_128456_()) frameTag.m_128473_(TAG);
            else frameTag.m_128365_(TAG, suit);
        }
        return out;
    }

    /** Whether the suit draws Qi. */
    public static boolean drawsQi(CompoundTag frameTag) {
        CompoundTag suit = suit(frameTag);
        // A stack without a suit tag never draws Qi.
        return suit != null && suit.m_128471_(TAG_DRAW_QI);
    }

    public static void setDrawsQi(CompoundTag frameTag, boolean drawsQi) {
        if (frameTag == null) return;
        CompoundTag suit = frameTag.m_128425_(TAG, Tag.TAG_COMPOUND) ? frameTag.m_128469_(TAG) : new CompoundTag();
        // Only a true flag is stored. False removes the key, so the suit tag can empty out.
        if (drawsQi) suit.m_128379_(TAG_DRAW_QI, true);
        else suit.m_128473_(TAG_DRAW_QI);
        if (suit.m_128456_()) frameTag.m_128473_(TAG);
        else frameTag.m_128365_(TAG, suit);
    }

    // ---- Slot names: what lives where, and how much it holds ------------------------------------

    /** The Reactor's capacity; 0 without a graded Reactor seated. */
    public static long reactorCapacity(CompoundTag frameTag) {
        int grade = moduleGrade(frameTag, "reactor");
        // Capacity needs the reactor slot to hold a crystal_reactor; grade 3 gives 10,000,000 SE.
        return "crystal_reactor".equals(moduleKind(frameTag, "reactor")) && grade >= 0
                ? reactorStore(grade) : 0L;
    }

    /** How many modules run at once: the Processor's own runs, as adjusted by the suit's bond. */
    public static int processorRuns(CompoundTag frameTag) {
        int grade = moduleGrade(frameTag, "processor");
        int own = "crystal_processor".equals(moduleKind(frameTag, "processor")) && grade >= 0
                ? processorRuns(grade) : 0;
        // Without a Processor, own is 0, but the bond is still consulted, so the result is
        // whatever SuitBondRules.runs makes of 0 and the recorded realms.
        return SuitBondRules.runs(own, bondRealms(frameTag));
    }

    /** The bond itself ({@link #TAG_BOND}), or null while the suit is unbonded. */
    public static CompoundTag bond(CompoundTag frameTag) {
        // The bond is read from the frame tag itself, outside the Battlesuit compound, so
        // setModule, setNumber and spill never touch it.
        return frameTag != null && frameTag.m_128425_(TAG_BOND, Tag.TAG_COMPOUND)
                ? frameTag.m_128469_(TAG_BOND) : null;
    }

    public static void setBond(CompoundTag frameTag, CompoundTag bond) {
        if (frameTag == null) return;
        // A null or empty bond removes the key, so bond later returns null.
        if (bond == null || bond.m_128456_()) frameTag.m_128473_(TAG_BOND);
        else frameTag.m_128365_(TAG_BOND, bond);
    }

    /** Realms recorded in the bond; 0 while unbonded. */
    public static int bondRealms(CompoundTag frameTag) {
        CompoundTag bond = bond(frameTag);
        // 0 while unbonded; processorRuns passes this value to SuitBondRules.runs.
        return bond == null ? 0 : bond.m_128451_(TAG_BOND_REALMS);
    }

    /** The realm last seen by the bond, or -1 while none is recorded. */
    public static int bondSeen(CompoundTag frameTag) {
        CompoundTag bond = bond(frameTag);
        // Only an int-typed entry counts. Because 0 is a valid realm index, a missing entry is
        // reported as -1.
        return bond != null && bond.m_128425_(TAG_BOND_SEEN, Tag.TAG_INT)
                ? bond.m_128451_(TAG_BOND_SEEN) : -1;
    }

    /** The name recorded in the bond, or null when there is none. */
    public static String bondName(CompoundTag frameTag) {
        CompoundTag bond = bond(frameTag);
        // Maps both an unbonded frame and an empty stored name to null, so callers only need to
        // test for null.
        String name = bond == null ? "" : bond.m_128461_(TAG_BOND_NAME);
        return name.isEmpty() ? null : name;
    }

    /** The Plating's armour on a piece — zero until installed. */
    public static int platingArmour(CompoundTag pieceTag) {
        int grade = moduleGrade(pieceTag, "plating");
        // Plating is read from the "plating" slot of whatever piece's tag is passed; a grade 4
        // Plating adds 3 armour.
        return "suit_plating".equals(moduleKind(pieceTag, "plating")) && grade >= 0
                ? platingArmour(grade) : 0;
    }

    /** The Plating's toughness on a piece — zero until installed. */
    public static int platingToughness(CompoundTag pieceTag) {
        int grade = moduleGrade(pieceTag, "plating");
        return "suit_plating".equals(moduleKind(pieceTag, "plating")) && grade >= 0
                ? platingToughness(grade) : 0;
    }

    /** Air Tank capacity in seconds; zero without a graded tank seated. */
    public static int tankCapacity(CompoundTag frameTag) {
        int grade = moduleGrade(frameTag, TANK_SOCKET);
        // A grade 1 tank holds 1200 seconds, which clock shows as 20:00.
        return "air_tank".equals(moduleKind(frameTag, TANK_SOCKET)) && grade >= 0
                ? tankSeconds(grade) : 0;
    }

    // ---- The air supply ------------------------------------------------------------------------------

    /** The Air Processor's grade on a helm, or -1 while absent. */
    public static int airProcessorGrade(CompoundTag helmTag) {
        int grade = moduleGrade(helmTag, AIR_SOCKET);
        // -1 means there is no Air Processor. A grade of 0 or more can be passed on to
        // airFillPerSecond.
        return "air_processor".equals(moduleKind(helmTag, AIR_SOCKET)) && grade >= 0 ? grade : -1;
    }

    /** Breath left in the tank, in whole seconds (never negative). */
    public static int airSeconds(CompoundTag helmTag) {
        // TAG_AIR sits directly on the helm's item tag, not under the suit tag, and any numeric
        // type is accepted.
        return helmTag != null && helmTag.m_128425_(TAG_AIR, Tag.TAG_ANY_NUMERIC)
                ? Math.max(0, helmTag.m_128451_(TAG_AIR)) : 0;
    }

    public static void setAirSeconds(CompoundTag helmTag, int seconds) {
        if (helmTag == null) return;
        // Zero or less removes the key, matching airSeconds reading a missing key as 0.
        if (seconds <= 0) helmTag.m_128473_(TAG_AIR);
        else helmTag.m_128405_(TAG_AIR, seconds);
    }

    /** Whether there is air around the wearer; an absent flag counts as air. */
    public static boolean airAround(CompoundTag persistent) {
        // A null tag or a missing flag means air. A present flag means air unless its value is 0.
        return persistent == null || !persistent.m_128425_(AIR_KEY, Tag.TAG_ANY_NUMERIC)
                || persistent.m_128445_(AIR_KEY) != 0;
    }

    /** The stored air, clamped into [0, capacity] — the tag is foreign input. */
    public static int clampAir(int seconds, int capacity) {
        // Example: 700 stored against a 600-second tank reads as 600. A negative capacity counts
        // as 0, so everything then clamps to 0.
        return Math.max(0, Math.min(seconds, Math.max(0, capacity)));
    }

    /** Whether the tank fills this second: air around, a working tank, and room left in it. */
    public static boolean banks(int air, int capacity, boolean airAround) {
        // A full tank does not bank, so 600 of 600 gives false, as does any case with no air or no
        // tank.
        return airAround && capacity > 0 && clampAir(air, capacity) < capacity;
    }

    /** The tank's next value: it fills while there is air around and otherwise stays as it is. */
    public static int airAfterSecond(int seconds, int fillPerSecond, int capacity, boolean airAround) {
        int clamped = clampAir(seconds, capacity);
        // Example: 590 seconds, fill 20 and capacity 600 give 600. Without air the clamped value
        // is kept, so this never drains the tank itself.
        return airAround ? clampAir(clamped + Math.max(0, fillPerSecond), capacity) : clamped;
    }

    /** Seconds as {@code M:SS}. */
    public static String clock(int seconds) {
        int whole = Math.max(0, seconds);
        // clock(125) gives "2:05", and negative values show as "0:00".
        return (whole / 60) + ":" + (whole % 60 < 10 ? "0" : "") + (whole % 60);
    }

    /** Clamp a stored SE value into [0, capacity] — foreign or stale NBT must not overflow it. */
    public static long clamp(long se, long capacity) {
        // Same shape as clampAir: 1200 SE against a capacity of 1000 reads as 1000.
        return Math.max(0L, Math.min(se, Math.max(0L, capacity)));
    }

    /** How much more the suit can hold. */
    public static long room(long se, long capacity) {
        // Example: 900 of 1000 leaves 100, and SE above the capacity leaves 0.
        return Math.max(0L, Math.max(0L, capacity) - Math.max(0L, se));
    }

    /** How much of the incoming SE the suit can bank, up to the room left. */
    public static long charged(long se, long capacity, long incoming) {
        // Example: 900 of 1000 with 250 incoming banks 100, and the rest is not taken.
        return Math.max(0L, Math.min(Math.max(0L, incoming), room(se, capacity)));
    }

    /** Whether a stone's worth is taken: only a suit with capacity takes it, and only if it fits
     * the room left. */
    public static boolean takesStone(long worth, long se, long capacity) {
        // All or nothing: a 200 SE stone against 100 room is refused outright rather than partly
        // banked, and a suit without capacity takes none.
        return capacity > 0 && worth > 0 && worth <= room(se, capacity);
    }

    /** Can the suit pay this much SE? */
    public static boolean pays(long se, long cost) {
        // A negative cost is refused rather than treated as a gain.
        return cost >= 0 && se >= cost;
    }

    /** SE left after paying — never negative. */
    public static long paid(long se, long cost) {
        // Overpaying clamps to 0 instead of going negative, and a negative cost is treated as 0,
        // so this never adds SE.
        return Math.max(0L, se - Math.max(0L, cost));
    }

    /** SE cost to mend {@code points} of wear. */
    public static long repairPrice(int points) {
        // The int points are widened to long before the multiply, so the price does not overflow
        // int.
        return Math.max(0, points) * REPAIR_PER_POINT;
    }

    /** How many points of wear the SE can mend. */
    public static int repairable(long costWorth, int damage) {
        if (damage <= 0 || costWorth <= 0) return 0;
        // Floor division: 95 SE mends 9 points, costing repairPrice(9) = 90, and never more than
        // the damage.
        return (int) Math.min(damage, costWorth / REPAIR_PER_POINT);
    }

    /** Which installed modules run: the first {@code processorRuns} installed ones, in order. */
    public static boolean[] running(int processorRuns, boolean[] installed) {
        // The result has the same length as installed, which must not be null or a
        // NullPointerException is thrown. Positions are chosen first come, first served.
        boolean[] ran = new boolean[installed.length];
        int budget = Math.max(0, processorRuns);
        for (int i = 0; i < installed.length; i++) {
            // Example: runs 2 with installed {true, false, true, true} gives {true, false, true,
            // false}. A zero or negative budget runs nothing.
            if (installed[i] && budget > 0) {
                ran[i] = true;
                budget--;
            }
        }
        return ran;
    }

    /** Whether a suit is powered: it needs a Reactor (capacity), a Processor to run modules, and
     * stored SE. */
    public static boolean poweredSuit(long reactorCapacity, int processorRuns, long se) {
        // All three must be positive, so a reactor without SE, or SE without a processor run,
        // leaves the suit unpowered.
        return reactorCapacity > 0 && processorRuns > 0 && se > 0;
    }

    /** Whether a charging bay takes energy from this face: every face but the top; a null face
     * admits. */
    public static boolean bayTakesEnergy(net.minecraft.core.Direction face) {
        // The top face alone is refused, and null passes.
        return face == null || face != net.minecraft.core.Direction.UP;
    }

    /** Whether a charging bay takes stones from this face: every face but the top; a null face
     * admits. */
    public static boolean bayTakesStones(net.minecraft.core.Direction face) {
        // Same rule as bayTakesEnergy, kept as a separate method for stones.
        return face == null || face != net.minecraft.core.Direction.UP;
    }
}
