/*
 * Holds the pure rules for pressing spirit coal into dense coal tiers and spirit stones into dense
 * blocks, with the configured press values as its only mutable state. Counts and costs all build
 * on PER_PRESS, which comes from the 37-slot plus grid, so coalIn, fromBelow and stonesIn grow by
 * powers of 37. The grid helpers map (row, col) to store slots and decide when a press is ready,
 * status picks a single code from the press's blockers, and the use tables say what each tier is
 * for. Values too large for a long stay as BigInteger; compact formats them, and carried and
 * uncarried pack them into a long and read them back. reset puts every configured field back to
 * its default.
 */
package com.teldavo.blacktech.content;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Locale;

/**
 * Compressed spirit coal and dense spirit stone blocks, as pure rules: no registries, only the
 * configured press values as state.
 *
 * <p>Dense coal of tier N&gt;1 is 37 cubes of tier N-1, one in each slot of the pressing grid,
 * so a cube of tier N holds 37^(N-1) pieces of coal.
 */
public final class DenseRules {

    // ….....................................................................
    // Tiers: the floor is fixed, the top per grade is configured.

    /** The coal tier that IS a piece of spirit coal. */
    public static final int COAL_TIER = 1;
    /** First tier that exists only by pressing. */
    public static final int FIRST_TIER = 2;

    /** The built-in top tiers, one per machine grade. */
    public static final int[] DEFAULT_TOP_TIER = {10, 20, 40, 70, 100};
    /** The highest dense tier; configured tops are always clamped to [{@link #FIRST_TIER}, {@link #TOP_TIER}]. */
    public static final int TOP_TIER = 100;

    /** Per-grade top dense tier as configured right now. */
    public static volatile int[] topTier = DEFAULT_TOP_TIER.clone();

    /** Restore the built-in press values. */
    public static void reset() {
        // The defaults are cloned again so that a later change to topTier's contents cannot reach
        // DEFAULT_TOP_TIER.
        topTier = DEFAULT_TOP_TIER.clone();
        pressSeStep = DEFAULT_PRESS_SE_STEP;
        pressTicks = DEFAULT_PRESS_TICKS;
        pressSeBuffer = DEFAULT_PRESS_SE_BUFFER;
    }

    /** The top dense tier {@code grade} presses to. */
    public static int topTierAt(int grade) {
        // The volatile field is read once, so the null check, the length and the index all use the
        // same array even if reset or a config load swaps it meanwhile.
        int[] all = topTier;
        // With no configured tops, every grade may press up to the highest tier.
        if (all == null || all.length == 0) return TOP_TIER;
        int g = MachineGrades.Rules.clamp(grade, all.length);
        // A configured top is forced into [2, 100]: a configured 150 gives 100 and a configured 0
        // gives 2.
        return Math.max(FIRST_TIER, Math.min(TOP_TIER, all[g]));
    }

    /** True when {@code grade} may press THIS block tier from the tier below. */
    public static boolean presses(int grade, int made) {
        // With the default tops, grade 0 presses tiers 2 to 10, so presses(0, 11) is false, and
        // tier 1 is never pressed at any grade.
        return isDenseTier(made) && made <= topTierAt(grade);
    }

    /**
     * Unlike isDenseTier, this range includes tier 1, plain spirit coal, so every count and name
     * helper that clamps accepts it.
     */
    public static int clampTier(int tier) {
        return Math.max(COAL_TIER, Math.min(TOP_TIER, tier));
    }

    public static boolean isDenseTier(int tier) {
        return tier >= FIRST_TIER && tier <= TOP_TIER;
    }

    /** Pieces of spirit coal in one cube of {@code tier}: 37^(tier-1). */
    public static BigInteger coalIn(int tier) {
        // Tier 1 gives 37^0 = 1, tier 2 gives 37 and tier 3 gives 1369; tier 0 clamps to 1 and
        // tier 150 clamps to 100, giving 37^99.
        return BigInteger.valueOf(PER_PRESS).pow(clampTier(tier) - 1);
    }

    /** Cubes of the tier below that one cube of {@code tier} is pressed from. */
    public static int fromBelow(int tier) {
        // Tier 1 and out-of-range tiers return 0 because they are never pressed.
        return isDenseTier(tier) ? PER_PRESS : 0;
    }

    /**
     * Ten bands of ten tiers together cover tiers 1 to 100.
     */
    public static final int BAND_TIERS = 10;
    public static final int BANDS = 10;

    /** The band of ten tiers {@code tier} falls in. */
    public static int band(int tier) {
        // Tiers 2 to 10 give (t-1)/10 = 0, tier 11 gives 1 and tier 100 gives 99/10 = 9; tier 1 is
        // lifted to 2 first, so it also lands in band 0.
        return (Math.max(FIRST_TIER, clampTier(tier)) - 1) / BAND_TIERS;
    }

    /** Every dense tier, ascending. */
    public static int[] tiers() {
        // TOP_TIER - FIRST_TIER + 1 = 99 entries, holding tiers 2 through 100.
        int[] out = new int[TOP_TIER - FIRST_TIER + 1];
        for (int i = 0; i < out.length; i++) out[i] = FIRST_TIER + i;
        return out;
    }

    public static String coalName(int tier) {
        // The clamp means coalName(0) gives "dense_coal_1", a name that tierOf then maps to 0.
        return "dense_coal_" + clampTier(tier);
    }

    /** The dense tier named by {@code name}, or 0 when it names none. */
    public static int tierOf(String name) {
        // Any name without the prefix, and null, counts as no tier.
        if (name == null || !name.startsWith("dense_coal_")) return 0;
        try {
            // The suffix is read as a decimal, so "dense_coal_07" gives 7; a suffix naming tier 1
            // or anything above 100 gives 0.
            int tier = Integer.parseInt(name.substring("dense_coal_".length()));
            return isDenseTier(tier) ? tier : 0;
        } catch (NumberFormatException notATier) {
            return 0;
        }
    }

    public static int rarity(int tier) {
        int t = clampTier(tier);
        // The bands follow the default tops rather than the configured ones: tiers up to 10 give
        // 0, up to 40 give 1, up to 70 give 2 and above that 3.
        if (t <= DEFAULT_TOP_TIER[0]) return 0;
        if (t <= DEFAULT_TOP_TIER[2]) return 1;
        if (t <= DEFAULT_TOP_TIER[3]) return 2;
        return 3;
    }

    // ….....................................................................
    // Big numbers: shown compact, carried on a long as mantissa and power of ten.

    public static final int WHOLE_DIGITS = 10;
    /**
     * compact shows three significant figures: the first digit, a point, then the next two.
     */
    public static final int SHOWN_FIGURES = 3;
    /**
     * Values below this constant are returned by carried as they are; at or above it they are
     * packed.
     */
    public static final long CARRIED_MANTISSA = 1_000_000_000_000_000L;
    /**
     * A packed value keeps its leading fifteen digits, and 2^50 - 1 (about 1.13×10^15) is large
     * enough to hold any fifteen-digit mantissa in the low bits.
     */
    public static final int CARRIED_DIGITS = 15;
    public static final int CARRIED_SHIFT = 50;

    /** Whole digits with grouping up to ten digits, above that three figures and a power of ten. */
    public static String compact(BigInteger value) {
        // Null, zero and negative values all show as "0".
        if (value == null || value.signum() <= 0) return "0";
        String digits = value.toString();
        // 37^6 = 2565726409 has ten digits and shows as "2,565,726,409", grouped with commas under
        // the root locale.
        if (digits.length() <= WHOLE_DIGITS) return String.format(Locale.ROOT, "%,d", value);
        // 37^7 = 94931877133 has eleven digits, so the power is 10 and the result is "9.49×10^10";
        // the remaining digits are cut off, not rounded.
        int power = digits.length() - 1;
        return digits.charAt(0) + "." + digits.substring(1, SHOWN_FIGURES) + "\u00d710^" + power;
    }

    public static String compact(long value) {
        // Negative longs are raised to 0 before formatting.
        return compact(BigInteger.valueOf(Math.max(0L, value)));
    }

    /**
     * Packs {@code value} into a long: small values as they are, larger ones as the leading
     * fifteen digits with the power of ten in the bits above {@link #CARRIED_SHIFT}.
     */
    public static long carried(BigInteger value) {
        if (value == null || value.signum() <= 0) return 0;
        // Values below CARRIED_MANTISSA go back as a plain long, with no power bits.
        if (value.compareTo(BigInteger.valueOf(CARRIED_MANTISSA)) < 0) return value.longValue();
        String digits = value.toString();
        // For a 20-digit value such as 12345678901234567890, the power is 5 and the mantissa is
        // 123456789012345.
        int power = digits.length() - CARRIED_DIGITS;
        long mantissa = Long.parseLong(digits.substring(0, CARRIED_DIGITS));
        // The power sits above bit 50 and the mantissa in the low 50 bits; the trailing digits are
        // lost.
        return (long) power << CARRIED_SHIFT | mantissa;
    }

    /** The value a {@link #carried(BigInteger)} long stands for. */
    public static BigInteger uncarried(long carried) {
        // Non-positive longs, including any with the sign bit set, read back as zero.
        if (carried <= 0) return BigInteger.ZERO;
        // The power is taken from the bits above the shift and the mantissa from the low 50 bits,
        // so the example above reads back as 123456789012345×10^5 = 12345678901234500000.
        long power = carried >>> CARRIED_SHIFT;
        long mantissa = carried & ((1L << CARRIED_SHIFT) - 1);
        // The exponent is capped at 1000 to bound the size of the BigInteger built.
        return BigInteger.valueOf(mantissa).multiply(BigInteger.TEN.pow((int) Math.min(power, 1000L)));
    }

    /** How much of a bar {@code width} wide is filled, rounding any part up. */
    public static int barFill(long heldCarried, long capacityCarried, int width) {
        // Both sides are unpacked so that packed and plain values compare on the same scale.
        BigInteger held = uncarried(heldCarried);
        BigInteger capacity = uncarried(capacityCarried);
        if (width <= 0 || held.signum() <= 0 || capacity.signum() <= 0) return 0;
        // Holding as much as the capacity, or more, fills the whole bar.
        if (held.compareTo(capacity) >= 0) return width;
        // This is ceil(held × width / capacity): held 1, capacity 100, width 20 gives 20/100 = 0
        // remainder 20, so the fill is 1, and any nonzero holding shows at least one cell.
        BigInteger[] parts = held.multiply(BigInteger.valueOf(width)).divideAndRemainder(capacity);
        int fill = parts[0].intValue() + (parts[1].signum() > 0 ? 1 : 0);
        return Math.max(0, Math.min(width, fill));
    }

    // ….....................................................................
    // The configured press values.

    public static final long DEFAULT_PRESS_SE_STEP = 10;
    public static final int DEFAULT_PRESS_TICKS = 100;
    public static final long DEFAULT_PRESS_SE_BUFFER = 10_000;

    /**
     * These fields are volatile because config loading and reset replace them while machine code
     * reads them; the defaults apply until then.
     */
    public static volatile long pressSeStep = DEFAULT_PRESS_SE_STEP;
    public static volatile int pressTicks = DEFAULT_PRESS_TICKS;
    public static volatile long pressSeBuffer = DEFAULT_PRESS_SE_BUFFER;

    /** SE for one pressing: the configured step times the rungs above. */
    public static long pressCost(int rungsAbove) {
        // Zero or negative rungs cost nothing.
        if (rungsAbove <= 0) return 0;
        // A negative configured step counts as 0; with the default step of 10, three rungs cost 30
        // SE.
        return Math.max(0, pressSeStep) * rungsAbove;
    }

    /** SE to press ONE cube of {@code made}. */
    public static long coalCost(int made) {
        // A cube of tier N climbs N-1 rungs, so with the default step tier 2 costs 10 SE and tier
        // 100 costs 990 SE.
        return isDenseTier(made) ? pressCost(made - 1) : 0;
    }

    /** Ticks per pressing at {@code grade}. */
    public static int ticksAt(int grade) {
        // Ticks are floored at 1 before MachineGrades scales them for the grade.
        return MachineGrades.paced(Math.max(1, pressTicks), grade);
    }

    /** A grade's SE buffer. */
    public static long bufferAt(int grade) {
        // The configured buffer is scaled per grade by MachineGrades.store.
        return MachineGrades.store(pressSeBuffer, grade);
    }

    // ….....................................................................
    // The pressing grid: a plus — a 5x5 core with an arm three wide on each side, 37 slots.

    public static final int GRID_SIDE = 7;
    /**
     * On a 7×7 grid the 5×5 core leaves a one-cell border, and each arm is three cells wide,
     * centred on the middle row or column.
     */
    public static final int CORE_SIDE = 5;
    public static final int ARM = 3;
    public static final int SIDES = 4;
    /** 5*5 + 4 arms of 3 = 37. */
    public static final int SLOTS = CORE_SIDE * CORE_SIDE + SIDES * ARM;
    public static final int PER_SLOT = 1;
    /**
     * PER_PRESS is 37 × 1 = 37, the base of coalIn's powers and the count that fromBelow returns.
     */
    public static final int PER_PRESS = SLOTS * PER_SLOT;

    /** Whether grid cell ({@code row}, {@code col}) is part of the plus. */
    public static boolean inGrid(int row, int col) {
        if (row < 0 || col < 0 || row >= GRID_SIDE || col >= GRID_SIDE) return false;
        // edge = (7-5)/2 = 1, so the core covers rows and columns 1 to 5.
        final int edge = (GRID_SIDE - CORE_SIDE) / 2;
        boolean centre = row >= edge && row < edge + CORE_SIDE
                && col >= edge && col < edge + CORE_SIDE;
        // ARM/2 = 1 and the middle is 3, so a cell is in an arm when its row or its column is 2 to
        // 4; the only cells this adds beyond the core are the three in the middle of each outer
        // edge, which makes 25 + 12 = 37.
        boolean arm = Math.abs(row - GRID_SIDE / 2) <= ARM / 2
                || Math.abs(col - GRID_SIDE / 2) <= ARM / 2;
        return centre || arm;
    }

    /** The index of slot (row,col) in the 37-long store, or -1 outside the plus. */
    public static int gridSlot(int row, int col) {
        // Slots are numbered in row-major order over plus cells only: row 0 holds slots 0 to 2
        // (columns 2 to 4), so (1,1) is slot 3.
        if (!inGrid(row, col)) return -1;
        int n = 0;
        for (int r = 0; r < GRID_SIDE; r++) {
            for (int c = 0; c < GRID_SIDE; c++) {
                // The cell is checked before it is counted, so the returned index is the number of
                // plus cells that come before it.
                if (r == row && c == col) return n;
                if (inGrid(r, c)) n++;
            }
        }
        return -1;
    }

    /** How many slots the given grid row holds. */
    public static int rowSlots(int row) {
        // Rows 0 and 6 hold 3 slots, rows 1 and 5 hold 5 and rows 2 to 4 hold 7, 37 in all.
        int n = 0;
        for (int c = 0; c < GRID_SIDE; c++) if (inGrid(row, c)) n++;
        return n;
    }

    // ….....................................................................
    // One kind per press.

    /**
     * A press is complete when ONE kind fills ALL {@link #SLOTS} slots with at least
     * {@link #PER_SLOT} each. Kind 0 is a blank.
     */
    public static boolean ready(int[] counts, int[] kinds) {
        // Arrays that are not exactly SLOTS long are never ready.
        if (counts == null || kinds == null || counts.length != SLOTS || kinds.length != SLOTS) return false;
        int kind = kinds[0];
        // Slot 0 fixes the kind; a blank there means the press is not ready.
        if (kind == 0) return false;
        // A single slot of another kind, a blank, or a count below PER_SLOT blocks the press.
        for (int i = 0; i < SLOTS; i++) if (kinds[i] != kind || counts[i] < PER_SLOT) return false;
        return true;
    }

    /** How many slots hold enough of the grid's first non-blank kind. */
    public static int slotsReady(int[] counts, int[] kinds) {
        // Unlike ready, any array length is accepted, and only the shorter length's worth of slots
        // is counted.
        if (counts == null || kinds == null) return 0;
        int kind = 0;
        // The kind being counted is the first non-blank anywhere in the grid, so in a mixed grid
        // only that kind's slots count toward progress.
        for (int k : kinds) if (k != 0) { kind = k; break; }
        int n = 0;
        for (int i = 0; i < Math.min(counts.length, kinds.length); i++) {
            if (kind != 0 && kinds[i] == kind && counts[i] >= PER_SLOT) n++;
        }
        return n;
    }

    // ….....................................................................
    // What the grid keeps and what the hopper takes.

    /** How many a hopper may add to a slot already holding {@code held}: only the grid's own kind. */
    public static int hopperRoom(int held, boolean sameAsGrid) {
        if (!sameAsGrid) return 0;
        // With PER_SLOT 1, an empty slot of the grid's kind takes 1 and a filled one takes 0; a
        // negative held counts as empty.
        return Math.max(0, PER_SLOT - Math.max(0, held));
    }

    /** Whether a saved store has exactly one entry per grid slot. */
    public static boolean slotForSlot(int savedSlots) {
        // Only a store of exactly 37 entries maps one entry to each slot; other sizes go through
        // laidFrom instead.
        return savedSlots == SLOTS;
    }

    /** Which saved entry each grid slot is laid from — or -1 for a blank. */
    public static int[] laidFrom(int[] store) {
        // Slots not reached keep -1, meaning blank.
        int[] out = new int[SLOTS];
        Arrays.fill(out, -1);
        if (store == null) return out;
        int slot = 0;
        // Entries are laid in index order, each filling as many slots as its count: store {2, 1}
        // sets slots 0 and 1 to 0 and slot 2 to 1, and leaves slots 3 to 36 at -1.
        for (int kind = 0; kind < store.length && slot < SLOTS; kind++) {
            int n = Math.max(0, store[kind]);
            // Filling stops at 37 slots, and whatever is left over is what handedBack counts.
            while (n > 0 && slot < SLOTS) { out[slot++] = kind; n--; }
        }
        return out;
    }

    /** Stock a store holds above the grid. */
    public static int handedBack(int[] store) {
        if (store == null) return 0;
        // The sum is kept in a long so that many large entries do not wrap an int.
        long total = 0;
        for (int n : store) total += Math.max(0, n);
        // Store {3, 0, 50} totals 53, so 53 - 37 = 16 are handed back; totals of 37 or less hand
        // back 0.
        return (int) Math.max(0, total - SLOTS);
    }

    /** One tick further while the press may go on, back to 0 otherwise. */
    public static int progress(int progress, boolean may) {
        // Any interruption restarts the count from 0 instead of pausing it.
        return may ? Math.max(0, progress) + 1 : 0;
    }

    /** Whether a pressing has run its ticks. */
    public static boolean done(int progress, int ticks) {
        // The tick count is floored at 1, so a pressing takes at least one tick.
        return progress >= Math.max(1, ticks);
    }

    // ….....................................................................
    // The pressing machine's status codes.

    public static final int STATUS_BASE = 300;
    /**
     * The codes run in order from 300 to 311, and statusWord indexes STATUS_WORDS by code minus
     * 300.
     */
    public static final int IDLE = STATUS_BASE;
    public static final int FILLING = STATUS_BASE + 1;
    public static final int PRESSING = STATUS_BASE + 2;
    public static final int NO_SE = STATUS_BASE + 3;
    public static final int OUTPUT_FULL = STATUS_BASE + 4;
    public static final int TOO_HIGH = STATUS_BASE + 5;
    public static final int MIXED = STATUS_BASE + 6;
    public static final int TOP = STATUS_BASE + 7;
    /** Crafting mode statuses. */
    public static final int CRAFT_READY = STATUS_BASE + 8;
    public static final int CRAFT_NO_SE = STATUS_BASE + 9;
    public static final int CRAFT_DEAR = STATUS_BASE + 10;
    public static final int LAYING = STATUS_BASE + 11;

    /** The word for a status code, or null for none. */
    public static String statusWord(int status) {
        int i = status - STATUS_BASE;
        // Codes below 300 or past the last word give null.
        return (i < 0 || i >= STATUS_WORDS.length) ? null : STATUS_WORDS[i];
    }

    /**
     * The order of these words must match the status codes: word i belongs to code 300 + i.
     */
    public static final String[] STATUS_WORDS = {
            "press_idle", "press_filling", "press_pressing", "press_no_se", "press_output_full",
            "press_too_high", "press_mixed", "press_top",
            "press_craft", "press_craft_no_se", "press_craft_dear", "press_laying",
    };

    /** The single status a press shows — the first blocker wins. */
    public static int status(boolean empty, boolean mixed, boolean top,
                             boolean aboveGrade, boolean ready, boolean outputFits,
                             boolean paid) {
        // Blockers are checked in this fixed order, so an empty grid shows IDLE even if SE is
        // missing, and a mixed grid shows MIXED before any tier or grade problem.
        if (empty) return IDLE;
        if (mixed) return MIXED;
        if (top) return TOP;
        if (aboveGrade) return TOO_HIGH;
        if (!ready) return FILLING;
        if (!outputFits) return OUTPUT_FULL;
        if (!paid) return NO_SE;
        return PRESSING;
    }

    /** The output-lamp value for a press status. */
    public static int lampStatus(int status) {
        // Only PRESSING, OUTPUT_FULL and the two no-SE statuses give a nonzero lamp value; all
        // others give 0.
        if (status == PRESSING) return 22;
        if (status == OUTPUT_FULL) return 7;
        if (status == NO_SE || status == CRAFT_NO_SE) return 44;
        return 0;
    }

    /** Whether the status belongs to crafting mode. */
    public static boolean crafting(int status) {
        // LAYING is not in this set, so it does not count as a crafting status.
        return status == CRAFT_READY || status == CRAFT_NO_SE || status == CRAFT_DEAR;
    }

    // ….....................................................................
    // What each dense tier is used for.

    /** Per grade, the dense tier that upgrades to it (0 = none). */
    public static final int[] GRADE_UP_TIER = {0, 2, 3, 5, 6};

    /** First tier that crafts a heaven part. */
    public static final int FIRST_HEAVEN_TIER = 7;

    /** The heaven parts, one per tier from {@link #FIRST_HEAVEN_TIER}. */
    public static final String[] HEAVEN_PARTS = {
            "star_alloy_ingot", "heavenly_circuit", "immortal_casing_core", "anchor_core",
    };
    public static final int HEAVEN_PARTS_MADE = 10;

    /** Dark matter per press grade of the tier. */
    public static final int[] DARK_MATTER_BY_GRADE = {10, 20, 30, 40, 50};

    /** First tier that yields dark matter. */
    public static final int FIRST_DARK_TIER = FIRST_HEAVEN_TIER + 4;

    public static final String USE_GRADE_UP = "grade_up";
    public static final String USE_HEAVEN = "heaven";
    public static final String USE_DARK_MATTER = "dark_matter";
    public static final String USE_FURNACE = "furnace";

    /** Burn ticks of one piece of spirit coal. */
    public static final int FURNACE_COAL_TICKS = 1600;

    /** The lowest grade whose default top reaches {@code tier}. */
    public static int pressGradeOf(int tier) {
        // With the default tops, tiers up to 10 give grade 0, 11 to 20 give 1, 21 to 40 give 2, 41
        // to 70 give 3 and 71 to 100 give 4.
        int t = clampTier(tier);
        for (int grade = 0; grade < DEFAULT_TOP_TIER.length; grade++) {
            if (t <= DEFAULT_TOP_TIER[grade]) return grade;
        }
        // This is reached only if the defaults stop short of a clamped tier.
        return DEFAULT_TOP_TIER.length - 1;
    }

    /** The grade {@code tier} upgrades a machine to, or -1 where none. */
    public static int gradeUpOf(int tier) {
        for (int grade = 0; grade < GRADE_UP_TIER.length; grade++) {
            // Zero entries are skipped, so gradeUpOf(0) is -1 rather than grade 0.
            if (GRADE_UP_TIER[grade] != 0 && GRADE_UP_TIER[grade] == tier) return grade;
        }
        return -1;
    }

    /** Tier -> the heaven part it crafts, or null where none. */
    public static String heavenPartOf(int tier) {
        int i = tier - FIRST_HEAVEN_TIER;
        return (i >= 0 && i < HEAVEN_PARTS.length) ? HEAVEN_PARTS[i] : null;
    }

    public static int darkMatterOf(int tier) {
        if (!isDenseTier(tier) || tier < FIRST_DARK_TIER) return 0;
        // Tier 11 presses at grade 1 and yields 20; tiers 71 to 100 yield 50.
        return DARK_MATTER_BY_GRADE[Math.min(DARK_MATTER_BY_GRADE.length - 1, pressGradeOf(tier))];
    }

    public static String useOf(int tier) {
        // The checks run in this order, so each tier gets one use: 2, 3, 5 and 6 upgrade grades, 7
        // to 10 make heaven parts, 11 to 100 yield dark matter, and only tier 4 is left to the
        // furnace.
        if (gradeUpOf(tier) >= 0) return USE_GRADE_UP;
        if (heavenPartOf(tier) != null) return USE_HEAVEN;
        if (darkMatterOf(tier) > 0) return USE_DARK_MATTER;
        if (isDenseTier(tier) && furnaceTicks(tier) > 0) return USE_FURNACE;
        return null;
    }

    // ….....................................................................
    // The furnace: a cube burns as long as all the coal it holds.

    public static BigInteger burns(int tier, long oneCoal) {
        if (oneCoal <= 0) return BigInteger.ZERO;
        // A non-positive burn time for one coal gives zero rather than a negative product.
        return coalIn(tier).multiply(BigInteger.valueOf(oneCoal));
    }

    /** Furnace ticks of one cube, or 0 where they overflow an int. */
    public static int furnaceTicks(int tier) {
        BigInteger ticks = burns(tier, FURNACE_COAL_TICKS);
        // Tier 4 burns 50653 × 1600 = 81044800 ticks, which fits; tier 5 gives 2998657600, past
        // Integer.MAX_VALUE, so it reports 0.
        return ticks.compareTo(BigInteger.valueOf(Integer.MAX_VALUE)) <= 0 ? ticks.intValue() : 0;
    }

    /** The highest dense tier a furnace can still burn. */
    public static int topFurnaceTier() {
        int top = 0;
        // Every tier is scanned and the last positive one kept; since burn time only grows with
        // tier, the result is 4.
        for (int tier = FIRST_TIER; tier <= TOP_TIER; tier++) {
            if (furnaceTicks(tier) > 0) top = tier;
        }
        return top;
    }

    /** {@code banked} as a long, saturating at {@link Long#MAX_VALUE}. */
    public static long share(BigInteger banked) {
        if (banked == null || banked.signum() <= 0) return 0;
        // Values past Long.MAX_VALUE clamp to it rather than wrapping.
        return banked.min(BigInteger.valueOf(Long.MAX_VALUE)).longValue();
    }

    /** Whole seconds to work off {@code left} at {@code perTick}, rounded up. */
    public static BigInteger secondsLeft(BigInteger left, long perTick) {
        if (left == null || left.signum() <= 0 || perTick <= 0) return BigInteger.ZERO;
        BigInteger rate = BigInteger.valueOf(perTick);
        // This is ceil(left / perTick): left 1000 at 30 per tick gives (1000 + 29) / 30 = 34
        // ticks.
        BigInteger ticks = left.add(rate).subtract(BigInteger.ONE).divide(rate);
        BigInteger second = BigInteger.valueOf(20);
        // Ticks are then rounded up to seconds of 20 ticks, so 34 ticks give 2 seconds.
        return ticks.add(second).subtract(BigInteger.ONE).divide(second);
    }

    // ….....................................................................
    // Dense spirit stone blocks.

    public static final String[] STONE_GRADES = {"low", "mid", "high", "supreme"};

    public static final int TOP_DENSITY = 6;

    public static int clampDensity(int density) {
        // Densities outside 1 to 6 clamp; FIRST_DENSITY, though declared below, is a constant and
        // is set before this runs.
        return Math.max(FIRST_DENSITY, Math.min(TOP_DENSITY, density));
    }

    public static final int FIRST_DENSITY = 1;

    /** Spirit stones in one block: 37^density. */
    public static BigInteger stonesIn(int density) {
        // Unlike coalIn, the exponent is the density itself, so density 1 holds 37 stones and
        // density 6 holds 2565726409.
        return BigInteger.valueOf(37).pow(clampDensity(density));
    }

    /** A block's worth in base units of its own grade. */
    public static BigInteger blockWorth(long stoneQi, int density) {
        // A non-positive stone value makes the block worth nothing.
        if (stoneQi <= 0) return BigInteger.ZERO;
        return stonesIn(density).multiply(BigInteger.valueOf(stoneQi));
    }

    /** The same worth as a long, saturating at {@link Long#MAX_VALUE}. */
    public static long blockQi(long stoneQi, int density) {
        return share(blockWorth(stoneQi, density));
    }

    /** SE to press a block of this density. */
    public static long stoneCost(int density) {
        // Density d costs d rungs, so density 1 costs 10 SE with the default step; out-of-range
        // densities cost 0.
        return density >= FIRST_DENSITY && density <= TOP_DENSITY ? pressCost(density) : 0;
    }

    /** The block's id — the first density keeps the unsuffixed id. */
    public static String blockName(String grade, int density) {
        // blockName("low", 1) gives "dense_low_spirit_stone_block" and blockName("low", 3) gives
        // "dense_low_spirit_stone_block_3".
        int d = clampDensity(density);
        return "dense_" + grade + "_spirit_stone_block"
                + (d == FIRST_DENSITY ? "" : "_" + d);
    }

    private DenseRules() {}
}
