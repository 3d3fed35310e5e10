/*
 * Pure arithmetic for the cultivation chamber: grade clamping, boost percents, qi costs in forge
 * energy and stone qi, status codes and countdown text. A feeding step chains drawn, then room and
 * wanted, then stonesToBurn, fed and gained, and charges with feFor and stoneQiFor. Negative
 * inputs are floored to zero throughout. times and plus saturate at Long.MAX_VALUE instead of
 * wrapping, so large buffers and rates cannot turn into negative costs.
 */
package com.teldavo.blacktech.content;

/**
Thresholds, caps and rules of the cultivation chamber, as pure
functions. A chamber's grade is the weakest grade among its shell
places.
*/
public final class ChamberRules {

    private ChamberRules() {
    }

    /** The number of chamber grades. */
    public static final int GRADES = 5;

    /** A grade clamped into range. */
    public static int grade(int grade) {
        // For example, -3 becomes 0 and 9 becomes 4.
        return Math.max(0, Math.min(GRADES - 1, grade));
    }

    /** The weakest grade among the shell places, or -1 for none. */
    public static int chamberGrade(int[] placeGrades) {
        if (placeGrades == null || placeGrades.length == 0) {
            return -1;
        }
        int weakest = Integer.MAX_VALUE;
        for (int grade : placeGrades) {
            // Each entry is clamped before comparing, so {3, -2, 7} gives 0. Only a null or empty
            // array gives -1.
            weakest = Math.min(weakest, grade(grade));
        }
        return weakest;
    }

    /** Percent of the drawn qi the chamber adds, by grade. */
    public static final int[] BOOST_PERCENT = { 50, 100, 200, 400, 800 };

    /** Forge energy a point of qi costs. */
    public static final long FE_PER_QI = 10;

    /** Stone qi a point of qi costs. */
    public static final long STONE_QI_PER_QI = 1;

    /** The chamber's buffer. */
    public static final long BUFFER = 1_000_000;

    /** Most forge energy taken in one tick. */
    public static final long RECEIVE_PER_TICK = 10_000;

    /** Ticks in a second. */
    public static final int SECOND = 20;

    /** How long a hold lasts, in ticks. */
    public static final int HOLD_TICKS = 2 * SECOND;

    /** The highest formation percent told. */
    public static final int FORMATION_TOLD_MOST = 30_000;

    /** Seconds in a minute. */
    public static final long MINUTE = 60L;

    /** Seconds in an hour. */
    public static final long HOUR = 3600L;

    /** The top face's index. */
    public static final int TOP = 1;

    /** Percent a chamber grade lifts the draw. */
    public static int boostPercent(int grade) {
        // The clamp keeps the table index in range. For example, grade 2 gives 200 and grade 12
        // gives 800.
        return BOOST_PERCENT[grade(grade)];
    }

    /**
     * The formation's multiplier told as an added percent, capped.
     * At or below one it adds nothing.
     */
    public static int formationPercent(double multiplier) {
        // Written as a negated comparison so that NaN also falls here, because NaN > 1 is false.
        if (!(multiplier > 1)) {
            return 0;
        }
        // For example, 1.25 gives round(25.0) = 25, while 500.0 gives 49900, which is capped to
        // 30000.
        return (int) Math.min(
                FORMATION_TOLD_MOST, Math.round((multiplier - 1) * 100)
        );
    }

    /**
     * The chamber's and the formation's percents combined,
     * multiplicatively.
     */
    public static long together(int chamber, int formation) {
        // Both percents are turned into factors over 100 and multiplied. For example, chamber 100
        // and formation 50 give 150 * 200 / 100 - 100 = 200. Negative percents count as 0.
        long weather = 100L + Math.max(0, formation);
        return times(weather, 100L + Math.max(0, chamber)) / 100 - 100;
    }

    /** Room left below the cap. */
    public static long room(long stored, long buffer) {
        // A negative stored amount counts as empty, so the full buffer is room.
        return Math.max(0, buffer - Math.max(0, stored));
    }

    /** What was drawn between two readings, never negative. */
    public static long drawn(long before, long now) {
        return Math.max(0, now - before);
    }

    /**
     * Qi the chamber asks for: the drawn qi lifted by the grade,
     * bounded by the room.
     */
    public static long wanted(int grade, long drawn, long room) {
        // Integer division floors the gain. For example, grade 0 (50%) with drawn 3 gives 1, and
        // grade 1 (100%) with drawn 37 and room 20 gives 20.
        long gain = times(Math.max(0, drawn), boostPercent(grade)) / 100;
        return Math.max(0, Math.min(gain, Math.max(0, room)));
    }

    /**
     * Stones to set burning to cover what the burning ones leave
     * short, rounded up, and no more than the stones there are.
     */
    public static int stonesToBurn(long wanted, long burning, long stoneQi, int slots) {
        // Nothing is started when stones are worthless, there are no slots, or the burning qi
        // already covers the wanted amount.
        if (stoneQi <= 0 || slots <= 0 || wanted <= Math.max(0, burning)) {
            return 0;
        }
        long shortfall = wanted - Math.max(0, burning);
        // Ceiling division: a shortfall of 25 with stoneQi 10 gives (25 + 9) / 10 = 3 stones,
        // which is then capped by the slots.
        long needed = (shortfall + stoneQi - 1) / stoneQi;
        return (int) Math.min(slots, needed);
    }

    /**
     * What flows, capped three ways — what was asked, what the
     * stone qi covers, and what the forge energy covers.
     */
    public static long fed(long wanted, long stoneCan, long energy) {
        // For example, wanted 100, stoneCan 80 and energy 500 give fromStones 80 and fromEnergy
        // 50, so 50 flows.
        long fromStones = Math.max(0, stoneCan) / STONE_QI_PER_QI;
        long fromEnergy = Math.max(0, energy) / FE_PER_QI;
        return Math.max(
                0, Math.min(Math.max(0, wanted), Math.min(fromStones, fromEnergy))
        );
    }

    /** Forge energy a gain costs. */
    public static long feFor(long gained) {
        return times(Math.max(0, gained), FE_PER_QI);
    }

    /** Stone qi a gain costs. */
    public static long stoneQiFor(long gained) {
        return times(Math.max(0, gained), STONE_QI_PER_QI);
    }

    /**
     * What the holder gained this call, against what the chamber
     * fed.
     */
    public static long gained(long before, long after, long fed) {
        // A drop between readings gives 0, and a rise beyond fed is cut to fed, so gains from
        // elsewhere are never billed to the chamber.
        return Math.max(0, Math.min(Math.max(0, fed), after - before));
    }

    /**
     * Why a chamber is, or is not, feeding — the first cause that
     * stops it.
     */
    public static int status(
            boolean formed, boolean gathered, boolean inWorking, boolean working,
            long room, long energy, long burning
    ) {
        // Checks run in a fixed order and the first failing one returns its code. Only when every
        // check passes does it return 91, the one code feeding accepts. Energy below FE_PER_QI
        // cannot pay for a single qi.
        if (!formed) {
            return 92;
        }
        if (!gathered) {
            return 86;
        }
        if (!inWorking) {
            return 87;
        }
        if (!working) {
            return 88;
        }
        if (room <= 0) {
            return 89;
        }
        if (energy < FE_PER_QI) {
            return 9;
        }
        if (burning < STONE_QI_PER_QI) {
            return 90;
        }
        return 91;
    }

    /** Whether a status means qi actually flows. */
    public static boolean feeding(int status) {
        return status == 91;
    }

    /** Whether the door holds: only while all three hold. */
    public static boolean holdsDoor(boolean formed, boolean gathered, boolean inWorking) {
        return formed && gathered && inWorking;
    }

    /**
     * Stone qi on hand: what the burning stones still hold, plus
     * what the waiting stones would make.
     */
    public static long stoneQiInHand(long burning, long stoneWorth, int slots) {
        // For example, burning 5, stoneWorth 100 and 3 slots give 5 + 300 = 305.
        return plus(
                Math.max(0, burning),
                times(Math.max(0, stoneWorth), Math.max(0, slots))
        );
    }

    /**
     * How long the energy and the stone qi last at a rate of qi a
     * second — the shorter of the two.
     */
    public static long secondsLeft(long energy, long fuel, long perSecond) {
        if (perSecond <= 0) {
            return 0;
        }
        // Math.max(1, ...) guards the division. For example, energy 1000, fuel 300 and perSecond 5
        // give 1000 / 50 = 20 and 300 / 5 = 60, so 20 seconds.
        long fromEnergy = Math.max(0, energy) / Math.max(1, times(perSecond, FE_PER_QI));
        long fromStones = Math.max(0, fuel) / Math.max(1, times(perSecond, STONE_QI_PER_QI));
        return Math.min(fromEnergy, fromStones);
    }

    /**
     * A length of time as h:mm:ss, or m:ss under an hour.
     */
    public static String clock(long seconds) {
        long total = Math.max(0, seconds);
        // For example, 3725 seconds gives 1:02:05, and 125 seconds gives 2:05.
        long hours = total / 3600;
        long minutes = (total % 3600) / 60;
        long rest = total % 60;
        if (hours > 0) {
            return hours + ":" + two(minutes) + ":" + two(rest);
        }
        return minutes + ":" + two(rest);
    }

    private static String two(long value) {
        // Pads single digits with a leading zero, so 5 becomes "05".
        return value < 10 ? "0" + value : Long.toString(value);
    }

    /** Whether a face takes: every face but the top. */
    public static boolean takes(int face) {
        // Only index TOP is refused; every other value takes, including ones outside the usual
        // face range.
        return face != TOP;
    }

    /**
     * On overflow it returns Long.MAX_VALUE instead of wrapping around.
     */
    private static long plus(long a, long b) {
        try {
            return Math.addExact(a, b);
        } catch (ArithmeticException tooMuch) {
            return Long.MAX_VALUE;
        }
    }

    /**
     * On overflow it returns Long.MAX_VALUE, so a huge rate gives a huge cost rather than a
     * negative one.
     */
    private static long times(long a, long b) {
        try {
            return Math.multiplyExact(a, b);
        } catch (ArithmeticException tooMuch) {
            return Long.MAX_VALUE;
        }
    }
}
