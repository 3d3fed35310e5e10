/*
 * Stateless rules shared by the machines: numeric status codes, energy and item arithmetic,
 * daylight gathering, ore drops, which faces each port uses, and redstone gating. Most helpers
 * treat negative inputs as zero and narrow to int through pushed or received, so callers can pass
 * raw buffer values. The relay helpers work on one long array of pots owned by the caller, and
 * relayPush, relayTake and relayClamp change it in place. push and relayPush hand amounts to Taker
 * callbacks and trust only what each one reports it accepted. Gathering runs in tenths, and the
 * caller carries the remainder below one whole unit between ticks through bankedWhole and
 * carriedTenths.
 */
package com.teldavo.blacktech.content;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.IntUnaryOperator;

import net.minecraft.core.Direction;

/**
 * Has only static members, and the private constructor stops instances from being made.
 */
public final class MachineRules {
    private MachineRules() {
    }

    /**
     * piece and joined treat a long as PIECES lanes of PIECE_BITS bits each, and four lanes of 16
     * bits fill all 64 bits.
     */
    public static final int PIECES = 4;

    public static final int PIECE_BITS = 16;

    /**
     * Low 16 bits set, 0xFFFF, used to cut one lane out or to trim a value before it is shifted
     * into place.
     */
    private static final long PIECE_MASK = (1L << PIECE_BITS) - 1;

    /**
     * Status codes returned by the status methods below; they run from 0 through 92 with no gaps
     * or repeats, so a new code should take 93 to keep every value distinct.
     */
    public static final int IDLE = 0;
    public static final int UNWINDING = 1;
    public static final int CONDENSING = 2;
    public static final int CRYSTALLISING = 3;
    public static final int GATHERING = 4;
    public static final int NIGHT = 5;
    public static final int NO_SKY = 6;
    public static final int FULL = 7;
    public static final int GRINDING = 8;
    public static final int NO_POWER = 9;
    public static final int BURNING = 10;
    public static final int FLOWING = 11;
    public static final int SMELTING = 12;
    public static final int OFF = 13;

    public static final int BOILING = 14;

    public static final int NO_WATER = 15;

    public static final int NO_HEAVENS = 16;
    public static final int DRAWING = 17;
    public static final int NO_TWIN = 18;
    public static final int CHARGING = 19;
    public static final int READY = 20;
    public static final int SHORT = 21;
    public static final int FORGING = 22;
    public static final int NO_ISE = 23;
    public static final int TOO_FEW = 24;

    public static final int SUNLIT = 25;

    public static final int STARLIT = 26;

    public static final int RING_SECOND_FOCUS = 27;
    public static final int RING_TOO_FEW = 28;
    public static final int RING_TOO_MANY = 29;
    public static final int RING_PAST_REACH = 30;
    public static final int RING_BROKEN = 31;
    public static final int RING_BRANCHED = 32;
    public static final int RING_SCATTERED = 33;
    public static final int RING_OPEN = 34;

    public static final int SENDING = 35;

    public static final int RECEIVING = 36;

    public static final int NO_ANCHOR = 37;

    public static final int FEEDING_ALCHEMY = 38;

    public static final int FEEDING_REFINING = 39;

    public static final int FEEDING_PLATE = 40;

    public static final int VEIN_NEAR = 41;

    public static final int NOTHING_TO_FEED = 42;

    public static final int FED_FULL = 43;

    public static final int NO_SE = 44;

    public static final int FEEDING_ALCHEMY_STONES = 45;

    public static final int FEEDING_REFINING_STONES = 46;

    public static final int FEEDING_PLATE_STONES = 47;

    public static final int STONE_TOO_LARGE = 48;

    public static final int NO_FRAME = 49;
    public static final int NO_REACTOR = 50;

    public static final int STONE_CHARGING = 51;

    public static final int WAITING_POWER = 52;

    public static final int BINDING = 53;

    public static final int TOO_BRIGHT = 54;

    public static final int STEADYING = 55;

    public static final int NO_RAW = 56;

    public static final int FRONT_FULL = 57;

    public static final int SPIRIT_FLOWING = 58;

    public static final int STRAINED = 59;

    public static final int CRACKED = 60;

    public static final int SPLIT = 61;

    public static final int GLOWING = 62;

    public static final int FUSE_LIT = 63;

    public static final int GIVING_RAW = 64;

    public static final int SE_CHARGING = 65;

    public static final int EMITTING_FE = 66;

    public static final int EMITTING_SE = 67;

    public static final int EMITTING_RAW_SE = 68;

    public static final int EMITTING_ISE = 69;

    public static final int NONE_IN_REACH = 70;

    public static final int EMITTER_EMPTY = 71;

    public static final int TRANSFORMING = 72;

    public static final int EMITTER_SHORT = 73;

    public static final int EMITTER_OFF = 74;

    public static final int HOLO_PROJECTING = 75;

    public static final int HOLO_NO_BASELINE = 76;

    public static final int HOLO_TOO_MANY = 77;

    public static final int HOLO_NO_FE = 78;

    public static final int HOLO_NO_SE = 79;

    public static final int GRID_WATCHING = 80;

    public static final int GRID_SHORT = 81;

    public static final int GRID_EMPTY = 82;

    public static final int REFINING_FUME = 83;

    public static final int NO_FUME = 84;

    public static final int FUME_TO_FE = 85;

    public static final int CHAMBER_EMPTY = 86;

    public static final int CHAMBER_RESTING = 87;

    public static final int CHAMBER_SHUT = 88;

    public static final int CHAMBER_CAPPED = 89;

    public static final int CHAMBER_NO_STONES = 90;

    public static final int CHAMBER_FEEDING = 91;

    public static final int CHAMBER_NOT_WHOLE = 92;

    /**
     * Upper bound of a daylight reading: daylight clamps to 0..FULL_SUN and gatheredTenths divides
     * by it, so a reading of 15 gives the full rate.
     */
    public static final int FULL_SUN = 15;

    /**
     * isSkyRealm compares against this with equals, so a dimension id must match exactly,
     * namespace included.
     */
    public static final String SKY_REALM = "teldavo_realm_expansion:sky_realm";

    public static final List<String> DARK_WORLDS = List.of(
            "teldavo_realm_expansion:xiao_system",
            "teldavo_realm_expansion:spirit_moon",
            "teldavo_realm_expansion:asteroid_belt",
            "teldavo_realm_expansion:comet");

    public static final List<String> AIRLESS_WORLDS = List.of(
            "teldavo_realm_expansion:xiao_system",
            "teldavo_realm_expansion:spirit_moon",
            "teldavo_realm_expansion:asteroid_belt",
            "teldavo_realm_expansion:comet",
            "teldavo_realm_expansion:starglass",
            "teldavo_realm_expansion:ashfall");

    /**
     * Gathering builds up in tenths of a unit, and 10 tenths make one whole unit in gathered,
     * bankedWhole and carriedTenths.
     */
    public static final int TENTHS = 10;

    /**
     * Length of the day cycle in ticks: sunAngle wraps day time by it and clearDayGathered sums
     * exactly one cycle.
     */
    public static final int DAY_TICKS = 24000;

    /**
     * quietAfter counts idle ticks up to this cap and lit holds while the count is below it, so a
     * machine stops reading lit once 40 ticks pass without work.
     */
    public static final int LIT_HOLD = 40;

    /** Reads one 16-bit piece out of a packed long; out-of-range indices read as zero. */
    public static int piece(long value, int index) {
        if (index >= 0 && index < PIECES) {
            // >>> binds tighter than &, so the value is shifted by index*16 before masking, and
            // >>> avoids sign fill; e.g. index 3 of 0xABCD_0000_0000_0000L gives 0xABCD.
            return (int) (value >>> index * PIECE_BITS & PIECE_MASK);
        }
        return 0;
    }

    /** Packs four 16-bit pieces into one long, lowest piece first. */
    public static long joined(int piece0, int piece1, int piece2, int piece3) {
        // Each piece is masked to 16 bits before it is shifted, so a negative or oversized int
        // cannot spill into the next lane: -1 becomes 0xFFFF and 65536 becomes 0. piece(joined(a,
        // b, c, d), 1) returns b & 0xFFFF.
        return piece0 & PIECE_MASK | (piece1 & PIECE_MASK) << PIECE_BITS | (piece2 & PIECE_MASK) << 2 * PIECE_BITS
                | (piece3 & PIECE_MASK) << 3 * PIECE_BITS;
    }

    /** Width of a filled bar; any non-empty amount shows at least one pixel. */
    public static int barFill(long held, long capacity, int width) {
        // A zero width or an empty amount draws nothing. A full or over-full amount, or a
        // non-positive capacity with something held, draws the whole width.
        if (width > 0 && held > 0L) {
            if (capacity > 0L && held < capacity) {
                double share = (double) held / capacity;
                // Ceil rounds a partial pixel up, and the result is held in 1..width; e.g. 1 of
                // 1000 in width 24 gives ceil(0.024) = 1, and 999 of 1000 gives ceil(23.976) = 24.
                return (int) Math.max(1L, Math.min(width, (long) Math.ceil(share * width)));
            }
            return width;
        }
        return 0;
    }

    public static int unwinderStatus(long unwoundThisTick) {
        return unwoundThisTick > 0L ? UNWINDING : IDLE;
    }

    public static int condenserStatus(long forgeEnergy, long spiritualEnergy, long spiritualEnergyRoom, long worth,
            int trayRoom) {
        // Checked before condensing, so a machine that has both spirit energy for a tray slot and
        // forge energy to condense reports CRYSTALLISING.
        if (crystallised(spiritualEnergy, worth, trayRoom) > 0) {
            return CRYSTALLISING;
        }
        if (forgeEnergy > 0L && spiritualEnergyRoom > 0L) {
            return CONDENSING;
        }
        return IDLE;
    }

    public static long clamp(long value, long capacity) {
        // A negative capacity counts as zero, so clamp(5, -3) is 0 and clamp(-7, 10) is 0; the
        // result always lies in 0..max(0, capacity).
        return Math.max(0L, Math.min(value, Math.max(0L, capacity)));
    }

    public static long room(long held, long capacity) {
        // A negative held amount counts as empty, and a held amount over capacity gives 0 rather
        // than a negative room; e.g. room(120, 100) is 0.
        return Math.max(0L, capacity - Math.max(0L, held));
    }

    /**
     * Spirit energy to unwind this tick: the least of perTick, the spirit energy held, and how
     * many units fit in the forge room at the rate from Energies.Rules.rate. E.g. if rate gives 10
     * with room 35, perTick 8 and 100 held, fits is 3, so 3 units unwind.
     */
    public static long unwound(long spiritualEnergy, long perTick, long forgeEnergyRoom,
            long forgeEnergyPerSpiritualEnergy) {
        long rate = Energies.Rules.rate(forgeEnergyPerSpiritualEnergy);
        long fits = Math.max(0L, forgeEnergyRoom) / rate;
        return Math.max(0L, Math.min(Math.min(Math.max(0L, perTick), Math.max(0L, spiritualEnergy)), fits));
    }

    public static int pushed(long buffer, long perTick) {
        // Capped at Integer.MAX_VALUE before the cast, so a large long buffer never wraps to a
        // negative int when it is handed to a Taker.
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0L, Math.min(Math.max(0L, buffer), Math.max(0L, perTick))));
    }

    public static long condensed(long forgeEnergy, long forgeEnergyToCondenseOne, long spiritualEnergyRoom) {
        // Whole spirit units the forge energy pays for go through Energies.Rules.condensed, then
        // are capped by the spirit room and never drop below zero.
        long whole = Energies.Rules.condensed(forgeEnergy, forgeEnergyToCondenseOne);
        return Math.max(0L, Math.min(whole, Math.max(0L, spiritualEnergyRoom)));
    }

    public static long priceOf(long spiritualEnergy, long forgeEnergyToCondenseOne) {
        return Energies.Rules.qiFor(spiritualEnergy, forgeEnergyToCondenseOne);
    }

    public static int received(long offered, long room, long perTick) {
        // Like pushed but with three limits: what is offered, the receiver's room and its per-tick
        // rate; e.g. offered 500, room 120 and perTick 200 gives 120.
        return (int) Math.min(Integer.MAX_VALUE,
                Math.max(0L, Math.min(Math.min(Math.max(0L, offered), Math.max(0L, room)), Math.max(0L, perTick))));
    }

    public static long stoneWorth(long qi, long qiPerSpiritualEnergy) {
        return Energies.Rules.spiritualEnergyOf(qi, qiPerSpiritualEnergy);
    }

    /** Item path of the spirit stone for a grade word, or null when the word is blank, "none" or not a plain id. */
    public static String stonePath(String grade) {
        if (grade == null) {
            return null;
        }
        // Trimmed and lowercased first, so " Low " becomes low_spirit_stone.
        String word = grade.trim().toLowerCase(Locale.ROOT);
        if (!word.isEmpty() && !word.equals("none")) {
            for (int i = 0; i < word.length(); i++) {
                char c = word.charAt(i);
                // Only a-z, 0-9 and underscore pass, so "mid-grade" or "a:b" returns null rather
                // than a path with odd characters.
                if ((c < 'a' || c > 'z') && (c < '0' || c > '9') && c != '_') {
                    return null;
                }
            }
            return word + "_spirit_stone";
        }
        return null;
    }

    public static boolean takesStone(long worth, long spiritualEnergyRoom) {
        // A stone is accepted only when its whole worth fits. A worth of zero or less never fits,
        // and a partial fit is refused: worth 50 with room 49 is false.
        return worth > 0L && worth <= Math.max(0L, spiritualEnergyRoom);
    }

    public static int crystallised(long spiritualEnergy, long worth, int trayRoom) {
        if (worth > 0L && trayRoom > 0) {
            // Stones the held spirit energy pays for in full, capped by tray slots; e.g. energy
            // 250, worth 100 and trayRoom 5 gives 2. The leftover 50 is not deducted here.
            long could = Math.max(0L, spiritualEnergy) / worth;
            return (int) Math.min(could, trayRoom);
        }
        return 0;
    }

    /** Sky darkening on a clear day for the given sun angle. */
    public static int clearSkyDarken(float sunAngle) {
        // The cosine is clamped to ±0.25, so height runs from 0 to 1: at angle 0 height is 1 and
        // darkening is 0, at π height is 0 and darkening is 11.
        double height = 0.5 + 2.0 * Math.max(-0.25, Math.min(0.25, Math.cos(sunAngle)));
        return (int) ((1.0 - height) * 11.0);
    }

    /** Daylight reading as a daylight sensor sees it, pulled toward noon. */
    public static int daylight(int skyLight, int skyDarken, float sunAngle) {
        int reading = skyLight - skyDarken;
        if (reading > 0) {
            // Only positive readings are scaled. The angle is moved a fifth of the way toward the
            // nearer noon, 0 below π and 2π otherwise, before its cosine is taken; e.g. reading 15
            // at π/2 gives drawn 0.4π, cos ≈ 0.309, round(4.64) = 5.
            float noon = sunAngle < (float) Math.PI ? 0.0F : (float) (Math.PI * 2);
            float drawn = sunAngle + (noon - sunAngle) * 0.2F;
            reading = Math.round((float) reading * (float) Math.cos(drawn));
        }
        // After sunset the cosine is negative (at π, drawn is 1.2π), and this clamp turns that
        // into 0.
        return Math.max(0, Math.min(FULL_SUN, reading));
    }

    /** Energy gathered this tick in tenths of a unit, scaled by daylight, rain and realm. */
    public static long gatheredTenths(long perTick, int daylight, boolean raining, double rainShare, boolean skyRealm,
            double skyRealmShare) {
        if (perTick > 0L && daylight > 0) {
            // Negative rain and realm shares become 0, and daylight above 15 counts as 15; e.g.
            // perTick 3, daylight 10, raining with share 0.5 gives 3 × 10 × (10/15) × 0.5 = 10
            // tenths.
            double weather = raining ? Math.max(0.0, rainShare) : 1.0;
            double realm = skyRealm ? Math.max(0.0, skyRealmShare) : 1.0;
            double amount = perTick * (double) TENTHS * (Math.min(daylight, FULL_SUN) / (double) FULL_SUN) * weather
                    * realm;
            // Very large products return Long.MAX_VALUE directly instead of going through the
            // cast.
            if (amount >= (double) Long.MAX_VALUE) {
                return Long.MAX_VALUE;
            }
            // Small tolerance so values like 9.9999999 round up to the whole tenth they meant.
            return Math.max(0L, (long) Math.floor(amount + 1e-09));
        }
        return 0L;
    }

    public static long gathered(long perTick, int daylight, boolean raining, double rainShare, boolean skyRealm,
            double skyRealmShare) {
        // Drops this tick's leftover tenths; callers that keep the remainder use bankedWhole and
        // carriedTenths instead.
        return gatheredTenths(perTick, daylight, raining, rainShare, skyRealm, skyRealmShare) / TENTHS;
    }

    public static int clampTenths(long tenths) {
        // Keeps a carried remainder within 0..9, so a negative or oversized stored value cannot
        // add more than nine tenths.
        return (int) Math.max(0L, Math.min(TENTHS - 1, tenths));
    }

    public static long bankedWhole(int carried, long tenths) {
        // E.g. carried 7 plus 25 new tenths is 32 tenths, so 3 whole units are banked.
        return (clampTenths(carried) + Math.max(0L, tenths)) / TENTHS;
    }

    public static int carriedTenths(int carried, long tenths) {
        // Splits the same total as bankedWhole, so the two must be given the same inputs; with 7
        // and 25 this returns the 2 tenths left over for the next tick.
        return clampTenths((clampTenths(carried) + Math.max(0L, tenths)) % TENTHS);
    }

    public static boolean isSkyRealm(String dimension) {
        return SKY_REALM.equals(dimension);
    }

    /** Sun angle in radians for a day time, following the overworld's eased day cycle. */
    public static float sunAngle(long dayTime) {
        // floorMod keeps negative day times in range, and the 0.25 shift and floor wrap the
        // fraction into 0..1 with day time 6000 at 0.
        double fraction = Math.floorMod(dayTime, (long) DAY_TICKS) / (double) DAY_TICKS - 0.25;
        fraction -= Math.floor(fraction);
        // The eased term is blended in at one third before scaling to radians; e.g. 6000 gives
        // angle 0, and 18000 gives fraction 0.5, eased 0.5, angle (1 + 0.5) / 3 × 2π = π.
        double eased = 0.5 - Math.cos(fraction * Math.PI) / 2.0;
        return (float) (fraction * 2.0 + eased) / 3.0F * (float) (Math.PI * 2);
    }

    /** Whole energy gathered over one clear day with full sky light. */
    public static long clearDayGathered(long perTick) {
        long tenths = 0L;
        // Sums tenths over all 24000 ticks before dividing, so fractions add up across ticks
        // instead of being dropped on each one. Every tick assumes full sky light, no rain and no
        // realm scaling.
        for (int tick = 0; tick < DAY_TICKS; tick++) {
            float sun = sunAngle(tick);
            tenths += gatheredTenths(perTick, daylight(FULL_SUN, clearSkyDarken(sun), sun), false, 1.0, false, 1.0);
        }
        return tenths / TENTHS;
    }

    public static int gathererStatus(boolean sky, long room, int daylight) {
        // The order sets precedence: a blocked sky hides a full buffer, and a full buffer is
        // reported even at night.
        if (!sky) {
            return NO_SKY;
        }
        if (room <= 0L) {
            return FULL;
        }
        if (daylight <= 0) {
            return NIGHT;
        }
        return GATHERING;
    }

    /**
     * Offers energy to takers in iteration order until the held amount or the per-call limit runs
     * out. Returns the total moved and leaves deducting it from the buffer to the caller.
     */
    public static long push(long have, long taken, Iterable<Taker> offers) {
        long left = Math.max(0L, have);
        long remaining = Math.max(0L, taken);
        long moved = 0L;
        for (Taker offer : offers) {
            if (left <= 0L || remaining <= 0L) {
                break;
            }
            int take = pushed(left, remaining);
            // The taker's answer is clamped to 0..take, so a taker that reports more than it was
            // offered, or a negative amount, cannot corrupt the totals.
            int give = Math.max(0, Math.min(take, offer.take(take)));
            left -= give;
            remaining -= give;
            moved += give;
        }
        return moved;
    }

    /**
     * The side rules below share one pattern: a null side, meaning a query with no face, is
     * allowed, and the rest name the faces the port uses. Here energy leaves every face except the
     * top.
     */
    public static boolean gathererGivesEnergy(Direction side) {
        return side == null || side != Direction.UP;
    }

    public static boolean unwinderGivesEnergy(Direction side) {
        return side == null || side != Direction.UP;
    }

    public static boolean unwinderTakesStones(Direction side) {
        return side == null || side == Direction.UP;
    }

    public static boolean condenserTakesEnergy(Direction side) {
        return side == null || side != Direction.DOWN;
    }

    public static boolean condenserGivesStones(Direction side) {
        return side == null || side == Direction.DOWN;
    }

    public static boolean condenserGivesSpirit(Direction side) {
        // Spirit is exposed only to queries with no face, never through any face.
        return side == null;
    }

    public static int quietAfter(boolean worked, int quiet) {
        // Resets to 0 after any work; otherwise counts up and stops at LIT_HOLD, so the counter
        // cannot overflow during a long idle spell.
        return worked ? 0 : Math.min(LIT_HOLD, Math.max(0, quiet) + 1);
    }

    public static boolean lit(int quiet) {
        return quiet < LIT_HOLD;
    }

    /**
     * Map.of throws on a null key lookup, which is why spiritStoneOf checks for null before get.
     */
    public static final Map<String, String> SPIRIT_STONE_ORES = Map.of(
            "teldavo_cultivation:low_spirit_stone_ore", "teldavo_cultivation:low_spirit_stone",
            "teldavo_cultivation:deepslate_low_spirit_stone_ore", "teldavo_cultivation:low_spirit_stone",
            "teldavo_cultivation:mid_spirit_stone_ore", "teldavo_cultivation:mid_spirit_stone",
            "teldavo_cultivation:deepslate_mid_spirit_stone_ore", "teldavo_cultivation:mid_spirit_stone",
            "teldavo_cultivation:high_spirit_stone_ore", "teldavo_cultivation:high_spirit_stone",
            "teldavo_cultivation:deepslate_high_spirit_stone_ore", "teldavo_cultivation:high_spirit_stone",
            "teldavo_cultivation:supreme_spirit_stone_ore", "teldavo_cultivation:supreme_spirit_stone",
            "teldavo_cultivation:deepslate_supreme_spirit_stone_ore", "teldavo_cultivation:supreme_spirit_stone");

    public static final int SPIRIT_STONE_ORE_BASE = 1;

    public static final int FORTUNE_CAP = 3;

    public static final int ORE_YIELD = 2;

    public static final String ORE_TAG_PREFIX = "forge:ores/";

    public static final String RAW_MATERIALS_TAG_PREFIX = "forge:raw_materials/";

    /**
     * blockBurns counts one block as this many stones.
     */
    public static final long BLOCK_STONES = 10L;

    public static final String FUEL_BLOCKS_TAG = "spirit_stone_blocks";

    public static final int RELAY_FACES = 6;

    /**
     * Index of the shared pot for energy not tied to a face. RELAY_POTS is the six face pots plus
     * this one, so relay arrays use indices 0..6.
     */
    public static final int RELAY_NO_FACE = 6;

    public static final int RELAY_POTS = 7;

    public static final int FURNACE_COOK_TICKS = 200;

    /**
     * redstoneMode maps any value outside 0..2 back to REDSTONE_ALWAYS.
     */
    public static final int REDSTONE_ALWAYS = 0;

    public static final int REDSTONE_WITH_SIGNAL = 1;

    public static final int REDSTONE_WITHOUT_SIGNAL = 2;

    public static final int REDSTONE_MODES = 3;

    public static final int PUSH_STACK = 64;

    public static int fortuneLevel(String word) {
        if (word == null) {
            return 0;
        }
        // Case and surrounding spaces are ignored, and any other word, numerals included, reads as
        // level 0.
        switch (word.trim().toLowerCase(Locale.ROOT)) {
            case "fortune_iii":
                return 3;
            case "fortune_ii":
                return 2;
            case "fortune_i":
                return 1;
            default:
                return 0;
        }
    }

    public static int cappedFortune(int level) {
        return Math.max(0, Math.min(FORTUNE_CAP, level));
    }

    /** Ore drop count with a fortune bonus rolled through the given random bound function. */
    public static int oreDrops(int count, int fortune, IntUnaryOperator nextInt) {
        if (fortune <= 0) {
            return count;
        }
        // With a bound-style function that returns 0..bound-1, the bonus ranges over -1..fortune
        // and -1 is lifted to 0; e.g. fortune 2 draws 0..3, giving bonuses 0, 0, 1, 2 and drops of
        // 1, 1, 2, 3 for a count of 1.
        int bonus = nextInt.applyAsInt(fortune + 2) - 1;
        if (bonus < 0) {
            bonus = 0;
        }
        return count * (bonus + 1);
    }

    public static int oreDropsMost(int count, int fortune) {
        // Largest result oreDrops can give for the same inputs; e.g. count 1 at fortune 3 gives 4.
        return fortune <= 0 ? count : count * (fortune + 1);
    }

    public static int spiritStoneYield(int fortune, IntUnaryOperator nextInt) {
        // Fortune is capped at FORTUNE_CAP here, so higher levels roll like level 3.
        return oreDrops(SPIRIT_STONE_ORE_BASE, cappedFortune(fortune), nextInt);
    }

    public static int spiritStoneMost(int fortune) {
        return oreDropsMost(SPIRIT_STONE_ORE_BASE, cappedFortune(fortune));
    }

    public static String spiritStoneOf(String oreId) {
        return oreId == null ? null : SPIRIT_STONE_ORES.get(oreId);
    }

    /** Raw materials tag matching an ore tag, or null when the tag is not a plain ore tag. */
    public static String rawMaterialsFor(String oreTag) {
        // E.g. forge:ores/iron gives forge:raw_materials/iron. The bare prefix, nested paths such
        // as forge:ores/iron/deep, and capital letters all give null.
        if (oreTag != null && oreTag.startsWith(ORE_TAG_PREFIX)) {
            String material = oreTag.substring(ORE_TAG_PREFIX.length());
            if (material.isEmpty()) {
                return null;
            }
            for (int i = 0; i < material.length(); i++) {
                char c = material.charAt(i);
                if ((c < 'a' || c > 'z') && (c < '0' || c > '9') && c != '_') {
                    return null;
                }
            }
            return RAW_MATERIALS_TAG_PREFIX + material;
        }
        return null;
    }

    /** Picks an output id, preferring vanilla, then the ore's own namespace, then the alphabetically first. */
    public static String preferredOutput(Collection<String> ids, String oreNamespace) {
        String best = null;
        int bestRank = Integer.MAX_VALUE;
        for (String id : ids) {
            if (id == null) {
                continue;
            }
            int colon = id.indexOf(':');
            // An id needs a non-empty namespace and path around its first colon, and minecraft:air
            // is never picked. Returns null when nothing qualifies.
            if (colon > 0 && colon != id.length() - 1 && !id.equals("minecraft:air")) {
                String namespace = id.substring(0, colon);
                int rank = namespace.equals("minecraft") ? 0 : namespace.equals(oreNamespace) ? 1 : 2;
                // A lower rank wins, and at equal rank the smaller id by compareTo wins, so the
                // result does not depend on collection order; e.g. {modb:x, moda:x} with ore
                // namespace modb picks modb:x.
                if (best != null && rank >= bestRank && (rank != bestRank || id.compareTo(best) >= 0)) {
                    continue;
                }
                best = id;
                bestRank = rank;
            }
        }
        return best;
    }

    public static boolean outputHasRoom(boolean sameOrEmpty, int held, int limit, int most) {
        // The slot must be empty or hold the same item, and the largest possible yield must fit;
        // e.g. held 62, most 3, limit 64 is false even though one roll might give only 1.
        return sameOrEmpty && most > 0 && Math.max(0, held) + most <= limit;
    }

    public static int grinderStatus(boolean work, boolean room, long forgeEnergy, long perTick) {
        // The order sets precedence: a machine with no work is IDLE even without power, and a full
        // output is reported before a power shortage. Power is compared with one tick's cost.
        if (!work) {
            return IDLE;
        }
        if (!room) {
            return FULL;
        }
        if (forgeEnergy < Math.max(0L, perTick)) {
            return NO_POWER;
        }
        return GRINDING;
    }

    public static int ticksLeft(int progress, int needed) {
        return Math.max(0, needed - Math.max(0, progress));
    }

    public static long secondsLeft(long ticks) {
        // Rounds up at 20 ticks per second, so 1 tick shows 1 second and 40 ticks shows 2.
        return ticks <= 0L ? 0L : (ticks + 19L) / 20L;
    }

    public static boolean grinderTakesItems(Direction side) {
        return side == null || side == Direction.UP;
    }

    public static boolean grinderGivesItems(Direction side) {
        return side == null || side == Direction.DOWN;
    }

    public static boolean grinderTakesEnergy(Direction side) {
        // && binds tighter than ||, so energy enters only through the four horizontal faces or a
        // query with no face.
        return side == null || side != Direction.UP && side != Direction.DOWN;
    }

    /** Burn value of a stone, proportional to its qi against the low stone's qi and worth. */
    public static long stoneBurns(long qi, long lowQi, long lowWorth) {
        if (qi > 0L && lowQi > 0L && lowWorth > 0L) {
            // Multiplies before dividing to keep precision, and times saturates, so a huge product
            // divides from Long.MAX_VALUE instead of wrapping; e.g. low qi 100, low worth 1600 and
            // qi 1000 gives 16000.
            return times(lowWorth, qi) / lowQi;
        }
        return 0L;
    }

    public static long blockBurns(long stoneWorth) {
        return times(Math.max(0L, stoneWorth), BLOCK_STONES);
    }

    public static boolean takesFuel(long fuelLeft, long worth, long room) {
        // New fuel is loaded only once the previous charge is fully used and there is room for
        // output.
        return fuelLeft <= 0L && worth > 0L && room > 0L;
    }

    public static long burned(long fuelLeft, long perTick, long room) {
        // Per tick, the least of the remaining fuel, the burn rate and the output room, so a full
        // buffer burns nothing.
        return Math.max(0L, Math.min(Math.min(Math.max(0L, fuelLeft), Math.max(0L, perTick)), Math.max(0L, room)));
    }

    public static int generatorStatus(long fuelLeft, long room) {
        if (fuelLeft <= 0L) {
            return IDLE;
        }
        if (room <= 0L) {
            return FULL;
        }
        return BURNING;
    }

    public static boolean generatorTakesFuel(Direction side) {
        return side == null || side == Direction.UP;
    }

    public static boolean generatorGivesEnergy(Direction side) {
        return side == null || side != Direction.UP;
    }

    public static int boilerStatus(long water, long paid, long fePerMb, long room) {
        // FULL comes before NO_WATER. BOILING needs at least fePerMb energy already paid, so a
        // fePerMb of zero or less always reports NO_POWER.
        if (room <= 0L) {
            return FULL;
        }
        if (water <= 0L) {
            return NO_WATER;
        }
        if (fePerMb > 0L && paid >= fePerMb) {
            return BOILING;
        }
        return NO_POWER;
    }

    public static boolean boilerTakesStones(Direction side) {
        return side == null || side != Direction.UP;
    }

    public static boolean boilerTakesEnergy(Direction side) {
        return side == null || side != Direction.UP;
    }

    public static boolean boilerTakesWater(Direction side) {
        return side == null || side != Direction.UP;
    }

    public static boolean boilerGivesSteam(Direction side) {
        return side == null || side == Direction.UP;
    }

    public static boolean batteryGivesEnergy(Direction side, Direction front) {
        // Energy leaves only through the front face or a query with no face.
        return side == null || side == front;
    }

    public static boolean batteryTakesEnergy(Direction side, Direction front) {
        // Enters through every face but the front; a query with no face can never insert.
        return side != null && side != front;
    }

    public static int batteryStatus(long taken, long given) {
        return taken <= 0L && given <= 0L ? IDLE : FLOWING;
    }

    /** Pot index for a face; anything outside the six faces uses the shared pot. */
    public static int relayPot(int face) {
        // E.g. face 2 uses pot 2, while -1 or 6 use the shared pot 6.
        return face >= 0 && face < RELAY_FACES ? face : RELAY_NO_FACE;
    }

    public static long relayHeld(long[] pots) {
        long held = 0L;
        for (long pot : pots) {
            // Negative pots are ignored and the sum saturates instead of overflowing.
            held = plus(held, Math.max(0L, pot));
        }
        return held;
    }

    /** Energy a face may draw: everything except what came in through that same face. */
    public static long relayOffer(long[] pots, int face) {
        long offer = 0L;
        for (int pot = 0; pot < pots.length; pot++) {
            // Passing RELAY_NO_FACE leaves out only the shared pot; a face outside 0..6 leaves out
            // nothing.
            if (pot != face) {
                offer = plus(offer, Math.max(0L, pots[pot]));
            }
        }
        return offer;
    }

    /**
     * Drains pots in index order, skipping the asking face's own pot, and changes the array in
     * place; e.g. [4,3,0,0,0,0,6] with face 1 and amount 8 becomes [0,3,0,0,0,0,2]. Returns less
     * than the amount only when the other pots run dry.
     */
    public static long relayTake(long[] pots, int face, long amount) {
        long left = Math.max(0L, amount);
        long taken = 0L;
        for (int pot = 0; pot < pots.length && left > 0L; pot++) {
            if (pot != face && pots[pot] > 0L) {
                long part = Math.min(pots[pot], left);
                pots[pot] -= part;
                left -= part;
                taken += part;
            }
        }
        return taken;
    }

    /**
     * Visits faces 0..5 in order against one shared budget. Each face is offered only energy that
     * did not come in through it. What it accepts is then drained by relayTake, so the pots must
     * not change between the offer and the take.
     */
    public static long relayPush(long[] pots, long budget, Taker[] byFace) {
        long allowed = Math.max(0L, budget);
        long given = 0L;
        for (int face = 0; face < RELAY_FACES && face < byFace.length; face++) {
            Taker taker = byFace[face];
            if (taker != null && allowed > 0L) {
                long offer = relayOffer(pots, face);
                if (offer > 0L) {
                    int offered = pushed(offer, allowed);
                    // Clamped to 0..offered, so a taker that overclaims or returns a negative
                    // amount cannot overdraw the pots.
                    int taken = Math.max(0, Math.min(offered, taker.take(offered)));
                    if (taken > 0) {
                        relayTake(pots, face, taken);
                        allowed -= taken;
                        given += taken;
                    }
                }
            }
        }
        return given;
    }

    /** Drops negative pots to zero, then trims any excess over capacity from the last pots first. */
    public static void relayClamp(long[] pots, long capacity) {
        for (int pot = 0; pot < pots.length; pot++) {
            pots[pot] = Math.max(0L, pots[pot]);
        }
        // E.g. pots [5,0,0,0,0,0,7] with capacity 8 are 4 over, and all 4 come off pot 6, leaving
        // 3.
        long over = relayHeld(pots) - Math.max(0L, capacity);
        for (int pot = pots.length - 1; pot >= 0 && over > 0L; pot--) {
            long part = Math.min(pots[pot], over);
            pots[pot] -= part;
            over -= part;
        }
    }

    public static int relayStatus(long taken, long given) {
        return taken <= 0L && given <= 0L ? IDLE : FLOWING;
    }

    public static int smeltTicks(int cookingTime, int speed) {
        int time = Math.max(1, cookingTime);
        int faster = Math.max(1, speed);
        // Ceiling division with both inputs at least 1; e.g. 200 ticks at speed 3 gives 67.
        return Math.max(1, (time + faster - 1) / faster);
    }

    /** Energy charged on one smelting tick, spread so the shares add up exactly to the per-item cost. */
    public static long smeltShare(long perItem, int ticks, int progress) {
        long energy = Math.max(0L, perItem);
        int whole = Math.max(1, ticks);
        int done = Math.max(0, Math.min(whole - 1, progress));
        // Difference of rounded-down running totals, so shares over ticks 0..ticks-1 add up to
        // perItem exactly; e.g. perItem 10 over 3 ticks charges 3, 3, 4. Progress past the last
        // tick is charged as the last tick.
        return times(energy, done + 1L) / whole - times(energy, done) / whole;
    }

    public static int furnaceStatus(boolean work, boolean room, long forgeEnergy, long share) {
        // Same precedence as grinderStatus, but power is compared with this tick's smeltShare.
        if (!work) {
            return IDLE;
        }
        if (!room) {
            return FULL;
        }
        if (forgeEnergy < Math.max(0L, share)) {
            return NO_POWER;
        }
        return SMELTING;
    }

    public static boolean furnaceTakesItems(Direction side) {
        return side == null || side == Direction.UP;
    }

    public static boolean furnaceGivesItems(Direction side) {
        return side == null || side == Direction.DOWN;
    }

    public static boolean furnaceTakesEnergy(Direction side) {
        return side == null || side != Direction.UP && side != Direction.DOWN;
    }

    public static boolean engineTakesEnergy(Direction side) {
        return side == null || side != Direction.UP;
    }

    public static boolean engineTakesStones(Direction side) {
        return side == null || side == Direction.UP;
    }

    public static boolean voidGathererTakesItems(Direction side) {
        return side == null || side != Direction.UP;
    }

    public static boolean voidGathererGivesItems(Direction side) {
        return side == null || side != Direction.UP;
    }

    public static boolean voidGathererTakesEnergy(Direction side) {
        return side == null || side != Direction.UP;
    }

    public static int redstoneMode(int mode) {
        return mode >= 0 && mode < REDSTONE_MODES ? mode : REDSTONE_ALWAYS;
    }

    public static int nextRedstoneMode(int mode) {
        // Cycles 0, 1, 2, 0. An invalid mode reads as REDSTONE_ALWAYS first, so it moves on to
        // REDSTONE_WITH_SIGNAL.
        return (redstoneMode(mode) + 1) % REDSTONE_MODES;
    }

    public static boolean redstoneAllows(int mode, boolean powered) {
        int read = redstoneMode(mode);
        if (read == REDSTONE_WITH_SIGNAL) {
            return powered;
        }
        if (read == REDSTONE_WITHOUT_SIGNAL) {
            return !powered;
        }
        return true;
    }

    public static int redstoneStatus(boolean running, int status) {
        return running ? status : OFF;
    }

    public static int pushClock(int clock, int every) {
        int period = Math.max(1, every);
        // Counts 0..period-1 and pushDue fires when it wraps to 0, so with every 4 a push happens
        // on every fourth call, and an every of 0 or less pushes on every call.
        return (Math.max(0, clock) + 1) % period;
    }

    public static boolean pushDue(int clock) {
        return clock == 0;
    }

    public static int moved(int offered, int cameBack) {
        // Amount actually delivered when part of an offer comes back, never negative; e.g. offered
        // 64 with 10 back gives 54.
        return Math.max(0, Math.max(0, offered) - Math.max(0, cameBack));
    }

    /** Addition that saturates at Long.MAX_VALUE instead of overflowing. */
    private static long plus(long a, long b) {
        try {
            return Math.addExact(a, b);
        } catch (ArithmeticException tooMuch) {
            return Long.MAX_VALUE;
        }
    }

    /** Multiplication that saturates at Long.MAX_VALUE instead of overflowing. */
    private static long times(long a, long b) {
        try {
            return Math.multiplyExact(a, b);
        } catch (ArithmeticException tooMuch) {
            return Long.MAX_VALUE;
        }
    }

    /**
     * Callback that is offered up to amount and returns how much it actually took; push and
     * relayPush clamp its answer to 0..amount.
     */
    public interface Taker {
        int take(int amount);
    }
}
