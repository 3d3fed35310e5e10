/*
 * Pure static rules for the power a screen uses: converting between Joules, FE and SE, the
 * starting reserve of a card, the draw of each screen job, how a move is priced and paid, and how
 * a charge notice rises and fades. job picks a job string, and draw, secondDraw and store turn it
 * into numbers. held totals a screen's pools and spend drains them, fed pool first. The volatile
 * moveCost field is the only mutable state. All other members work only from their arguments and
 * constants.
 */
package com.teldavo.blacktech.content;

import java.util.List;

/**
 * The power the Desk Screens draw, as plain numbers: the Joules/FE/SE
 * conversions, the born reserve of a card, the draw of each screen job, the
 * price of a move and the shape of the charge notices.  Same shape as
 * {@link ScreenRules}: pure decisions, no state beyond the live move cost.
 */
public final class ScreenPowerRules {

    /**
     * Private so the class is never instantiated; every member is static.
     */
    private ScreenPowerRules() {}

    /** The Joules behind one hundred FE. */
    public static final long JOULES_PER_HUNDRED_FE = 250;
    /** The hundred FE that {@link #JOULES_PER_HUNDRED_FE} converts to. */
    public static final long HUNDRED_FE = 100;

    /** The native reserve, in Joules, a born-charged card starts with. */
    public static final long BORN_JOULES = 1_000_000;

    /**
     * These literals are repeated in JOBS, job and draw, so changing one here alone does not
     * change the others.
     */
    public static final String IDLE = "idle";
    public static final String REDSTONE = "redstone";
    public static final String INVENTORY = "inventory";
    public static final String ROOM = "room";
    public static final String TANK = "tank";
    public static final String ENERGY = "energy";
    public static final String MACHINE = "machine";

    /**
     * Joules converted to FE at 250 J per 100 FE, rounding down.  Split into
     * whole and remainder parts so large inputs do not overflow.
     */
    public static long feOfJoules(long joules) {
        // Negative input counts as zero, so the result is never negative.
        joules = Math.max(0, joules);
        // The remainder term is at most 249 * 100, so neither term can overflow; 375 J gives 1 *
        // 100 + 125 * 100 / 250 = 150 FE.
        return joules / JOULES_PER_HUNDRED_FE * HUNDRED_FE
                + joules % JOULES_PER_HUNDRED_FE * HUNDRED_FE / JOULES_PER_HUNDRED_FE;
    }

    /** FE back to Joules; saturates at {@link Long#MAX_VALUE} instead of overflowing. */
    public static long joulesOfFe(long fe) {
        fe = Math.max(0, fe);
        // Above Long.MAX_VALUE / 250, fe * 250 would overflow, so the result saturates instead.
        if (fe > Long.MAX_VALUE / JOULES_PER_HUNDRED_FE) return Long.MAX_VALUE;
        // Rounds down: 3 FE gives 750 / 100 = 7 J.
        return fe * JOULES_PER_HUNDRED_FE / HUNDRED_FE;
    }
    /** FE converted to SE at the given rate (a rate below one counts as one). */
    public static long seOfFe(long fe, long fePerSe) {
        // A rate of zero or below is treated as one, so it never divides by zero; 250 FE at 100
        // per SE gives 2.
        return Math.max(0, fe) / Math.max(1, fePerSe);
    }

    /** Whether a card of this grade lands charged: only the top grade does. */
    public static boolean bornCharged(int grade) {
        // Grades count from zero, so the top grade is count() - 1; any grade above that is treated
        // as charged too.
        return grade >= MachineGrades.count() - 1;
    }

    /** What a fresh card lands with, in FE: nothing, or the born reserve. */
    public static long bornCharge(int grade) {
        // The 1,000,000 J born reserve comes to 400,000 FE.
        return bornCharged(grade) ? feOfJoules(BORN_JOULES) : 0;
    }

    /**
     * The reserve a card carries: the full born charge when nothing was kept,
     * otherwise the kept ledger clamped to between zero and the born charge.
     *
     * @param held the stored ledger, FE, if one was kept
     */
    public static long reserveOf(int grade, boolean kept, long held) {
        long whole = bornCharge(grade);
        if (!kept) return whole;
        // For the top grade, a kept 500,000 becomes 400,000 and a kept -5 becomes 0; for any other
        // grade whole is 0, so the reserve is always 0.
        return Math.max(0L, Math.min(whole, held));
    }

    /** Whether a reserve needs saving: only when it is below the born charge. */
    public static boolean savesReserve(int grade, long held) {
        // A full top-grade reserve is not saved, because reserveOf with kept false gives back that
        // same full charge; for other grades only a negative ledger is below the charge of 0.
        return held < bornCharge(grade);
    }

    // ===================================================================
    // What each screen job draws.
    // ===================================================================

    /** Every job a screen can be doing. */
    public static final List<String> JOBS = List.of(
            "idle", "redstone", "inventory", "room", "tank", "energy", "machine");

    /** An idle screen's draw. */
    public static final long DRAW_IDLE = 10;
    /** A redstone page's standing draw. */
    public static final long DRAW_REDSTONE = 20;
    /** An inventory page's standing draw. */
    public static final long DRAW_INVENTORY = 20;
    /** A room page's standing draw. */
    public static final long DRAW_ROOM = 40;
    /** A tank page's standing draw. */
    public static final long DRAW_TANK = 40;
    /** An energy page's standing draw. */
    public static final long DRAW_ENERGY = 40;
    /** A machine page's standing draw. */
    public static final long DRAW_MACHINE = 100;
    /** The default price of a move. */
    public static final long DEFAULT_MOVE_COST = 10;

    /** The ceiling on a configured move cost. */
    public static final long MOST_MOVE_COST = 1_000_000;

    /**
     * What one job costs to hold.  An unknown or missing job costs what the
     * most expensive page costs, so a misspelled job is never free.
     */
    public static long draw(String job) {
        // A null job is billed at the machine rate of 100.
        if (job == null) return DRAW_MACHINE;
        return switch (job) {
            case "idle" -> DRAW_IDLE;
            case "redstone" -> DRAW_REDSTONE;
            case "inventory" -> DRAW_INVENTORY;
            case "room" -> DRAW_ROOM;
            case "tank" -> DRAW_TANK;
            case "energy" -> DRAW_ENERGY;
            // "machine" and every unknown string land here.
            default -> DRAW_MACHINE;
        };
    }

    /** The draw of the cheapest job other than idle. */
    public static long leastWorking() {
        long least = Long.MAX_VALUE;
        // With the current draws this yields 20, shared by redstone and inventory.
        for (String job : JOBS) if (!"idle".equals(job)) least = Math.min(least, draw(job));
        // This fallback is used only if JOBS holds nothing but idle.
        return least == Long.MAX_VALUE ? DRAW_IDLE : least;
    }

    /** The draw of the most expensive job. */
    public static long dearest() {
        long most = 0;
        // With the current constants this is 100, the machine draw.
        for (String job : JOBS) most = Math.max(most, draw(job));
        return most;
    }

    /**
     * The job a screen is doing, from whether it is on, whether it is reading,
     * and what it shows.
     */
    public static String job(boolean linked, boolean alive, String kind, boolean machine) {
        // A screen that is off, not reading, or showing nothing is idle.
        if (!linked || !alive || kind == null) return "idle";
        // Any kind that ScreenRules counts as gas maps to room here, before the switch cases are
        // tried.
        if (ScreenRules.isGas(kind)) return "room";
        return switch (kind) {
            case "signal", "powered" -> "redstone";
            case "items", "slots" -> "inventory";
            case "oxygen", "co2", "sealed", "pressurized", "volume" -> "room";
            case "fluid" -> "tank";
            case "energy" -> "energy";
            // SE readings cost the machine tariff when read off a machine.
            case "se", "ise" -> machine ? "machine" : "energy";
            // Any kind not listed above pays the machine tariff.
            default -> "machine";
        };
    }

    /** What a job draws across {@code count} blocks (at least one); saturates instead of overflowing. */
    public static long secondDraw(String job, int count) {
        // A count of zero or below is billed as one block; a tank over 3 blocks draws 40 * 3 =
        // 120.
        return product(draw(job), Math.max(1, count));
    }

    /** The store: ten times the dearest draw, per block (at least one); saturates instead of overflowing. */
    public static long store(int blocks) {
        // The dearest draw of 100 times 10 is 1,000 per block, so 4 blocks give 4,000.
        return product(product(dearest(), 10L), Math.max(1, blocks));
    }

    /**
     * What a screen holds for billing: the fed pool plus every companion
     * reserve, negatives counting as zero.  Saturates instead of wrapping.
     */
    public static long held(long fed, long[] companions) {
        long total = Math.max(0, fed);
        // With null companions the total is just the clamped fed pool.
        if (companions != null) for (long c : companions) {
            total += Math.max(0, c);
            // Every addend is non-negative, so a wrapped sum comes out negative, and that sign
            // marks the overflow.
            if (total < 0) return Long.MAX_VALUE;
        }
        return total;
    }

    /**
     * Spends {@code cost}: the fed pool pays first, then each reserve in turn.
     *
     * <p>Returns the remainders, fed pool first: {@code out[0]} the fed pool,
     * {@code out[1+i]} reserve i.  Never overdraws; what could not be paid
     * is simply left unpaid.</p>
     */
    public static long[] spend(long cost, long fed, long[] extra) {
        // A null extra still yields a one-element array that holds only the fed pool.
        int n = extra == null ? 0 : extra.length;
        long[] out = new long[n + 1];
        long left = Math.max(0, cost);
        long fedLeft = Math.max(0, fed);
        // With cost 50, fed 30 and extra [10, 40], the fed pool pays 30, the first reserve pays 10
        // and the second pays 10, giving [0, 0, 30].
        long took = Math.min(fedLeft, left);
        out[0] = fedLeft - took;
        left -= took;
        for (int i = 0; i < n; i++) {
            // A negative reserve comes back as zero, so no element of the result is negative.
            long hold = Math.max(0, extra[i]);
            took = Math.min(hold, left);
            out[1 + i] = hold - took;
            left -= took;
        }
        return out;
    }

    private static long product(long per, long n) {
        try {
            // multiplyExact throws on overflow; the callers here pass only non-negative factors,
            // so saturating at Long.MAX_VALUE matches the direction of overflow.
            return Math.multiplyExact(per, n);
        } catch (ArithmeticException e) {
            return Long.MAX_VALUE;
        }
    }

    // ===================================================================
    // What a move costs, and when it is refused.
    // ===================================================================

    /** The live move cost setting. */
    public static volatile long moveCost = DEFAULT_MOVE_COST;

    /**
     * What a move owes: nothing when no payment is needed, otherwise the
     * setting clamped to between zero and {@link #MOST_MOVE_COST}.
     */
    public static long moveCost(boolean granted, long fare) {
        // Uses only its arguments; the volatile field with the same name is not read here.
        if (!granted) return 0;
        // A fare of 2,000,000 becomes 1,000,000, and a negative fare becomes 0.
        return Math.max(0, Math.min(MOST_MOVE_COST, fare));
    }

    /** The price of a move: the cost only when exactly one end is linked. */
    public static long price(long cost, boolean fromLinked, boolean toLinked) {
        // A move between two linked ends, or between two unlinked ends, is free.
        return fromLinked != toLinked ? Math.max(0, cost) : 0;
    }

    /** Whether a pool holding {@code held} can pay {@code cost}. */
    public static boolean canPay(long held, long cost) {
        // A negative balance counts as zero, and a cost of zero or below can always be paid.
        return Math.max(0, held) >= Math.max(0, cost);
    }

    /** What is charged after a move: the cost if anything moved, nothing otherwise. */
    public static long charged(long cost, long moved) {
        // A move of zero or fewer units is never charged.
        return moved > 0 ? Math.max(0, cost) : 0;
    }

    // ===================================================================
    // How a charge notice is shown.
    // ===================================================================

    /** The life of a notice, in ticks. */
    public static final int NOTICE_TICKS = 40;

    /** How far a notice climbs over its life. */
    public static final int NOTICE_RISE = NOTICE_TICKS / 2;

    /** How many notices stand at once. */
    public static final int MOST_NOTICES = 10;

    /** The lowest alpha a living notice is drawn with. */
    public static final int FAINTEST = 20;

    /** The alpha a fresh notice starts at. */
    public static final int OPAQUE = 255;

    /** How far a notice has climbed at the given age, rising evenly over its life. */
    public static float rise(float age) {
        // Age is clamped to 0 to 40, so age 10 climbs 20 * 10 / 40 = 5, and any later age stays at
        // 20.
        float a = Math.max(0f, Math.min(NOTICE_TICKS, age));
        return (float) NOTICE_RISE * a / NOTICE_TICKS;
    }

    /**
     * Its alpha: fading linearly from {@link #OPAQUE} over its life, never below
     * {@link #FAINTEST} while alive, and zero once its life is over.
     */
    public static int opacity(float age) {
        // This check comes before the FAINTEST floor, so a dead notice really drops to zero.
        if (age >= NOTICE_TICKS) return 0;
        float a = Math.max(0f, age);
        // Age 10 gives round(255 * 0.75) = 191; age 39 gives about 6, which is raised to 20; a
        // negative age gives 255.
        return Math.max(FAINTEST, Math.round(OPAQUE * (1f - a / NOTICE_TICKS)));
    }

    /** Whether a notice of this age is still alive. */
    public static boolean alive(float age) {
        // The same cutoff opacity uses, so a notice is alive exactly while its alpha is above
        // zero.
        return age < NOTICE_TICKS;
    }
}
