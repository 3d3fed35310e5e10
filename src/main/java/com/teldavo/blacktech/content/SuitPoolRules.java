/*
 * Works out how much energy a battlesuit wearer can use and what things cost. Amounts are counted
 * in a working unit where one SE is worth the realm number, so working() and added() scale SE up,
 * while seOf() and carryOf() split a working amount back into whole SE and a remainder. Element
 * costs, shield figures and the blow share scale with the realm too. Negative inputs are raised to
 * zero and realms below one become one, and plus and times stop at Long.MAX_VALUE.
 */
package com.teldavo.blacktech.content;

/**
 * The arithmetic of the battlesuit's working pool: the wearer's own pool and the suit's, held at
 * the wearer's realm. Everything saturates rather than overflows.
 */
public final class SuitPoolRules {

    /** The lowest realm number. */
    public static final int FIRST_REALM = 1;

    private SuitPoolRules() {
    }

    public static final int[] EXAMPLE_REALMS = {10, 23};

    /** The realm number for a stage index, the first realm for a negative one. */
    public static int realmNumber(int realmIndex) {
        // Stage indices count from zero: index 0 gives realm 1, index 4 gives realm 5, and -1
        // gives 1.
        return realmIndex < 0 ? FIRST_REALM : realmIndex + 1;
    }

    public static int clampRealm(int realm) {
        return Math.max(FIRST_REALM, realm);
    }

    /** The SE worth of the qi above the cap, or nothing when the pool is not open. */
    public static long ownPool(boolean sharing, long qi, long maxQi, long qiPerSpiritualEnergy) {
        return sharing ? SuitRules.seOfQi(SuitRules.qiAbove(qi, maxQi), qiPerSpiritualEnergy) : 0L;
    }

    /** Both pools together, multiplied by the realm. */
    public static long workingPool(long own, long suit, int realm) {
        // For example, own 3, suit 5 and realm 2 give (3 + 5) × 2 = 16. A negative pool counts as
        // zero.
        return times(plus(Math.max(0, own), Math.max(0, suit)), clampRealm(realm));
    }

    /** A carried remainder clamped to what the realm can hold, below one SE's worth. */
    public static long clampCarry(long carry, int realm) {
        // The carry stays between 0 and realm − 1, so at realm 1 it is always 0.
        return Math.max(0, Math.min(carry, clampRealm(realm) - 1));
    }

    /** The working amount for an SE figure and a carried remainder at a realm. */
    public static long working(long seShown, long carry, int realm) {
        // For example, SE 4, carry 5 and realm 3 give 4 × 3 + min(5, 2) = 14.
        return plus(times(Math.max(0, seShown), clampRealm(realm)), clampCarry(carry, realm));
    }

    /** Whether the working amount can pay a non-negative cost. */
    public static boolean pays(long working, long cost) {
        return cost >= 0 && working >= cost;
    }

    /** What is left once the cost is paid, nothing when it cannot be. */
    public static long drawn(long working, long cost) {
        // A cost that cannot be paid leaves 0, not a negative remainder.
        return pays(working, cost) ? working - cost : 0L;
    }

    /** The whole SE in a working amount at a realm. */
    public static long seOf(long working, int realm) {
        // seOf and carryOf invert working(): 14 at realm 3 splits into 4 SE with a carry of 2.
        return Math.max(0, working) / clampRealm(realm);
    }

    /** The remainder below one SE's worth. */
    public static long carryOf(long working, int realm) {
        return Math.max(0, working) % clampRealm(realm);
    }

    /** The working amount with more SE added at this realm. */
    public static long added(long working, long seAdded, int realm) {
        return plus(Math.max(0, working), times(Math.max(0, seAdded), clampRealm(realm)));
    }

    /** A working cost in SE, rounded up. */
    public static long storeCost(long cost, int realm) {
        long r = clampRealm(realm);
        long whole = Math.max(0, cost);
        // This is a ceiling division: a cost of 7 at realm 3 takes 2 + 1 = 3 SE, and a cost of 6
        // takes exactly 2.
        return whole / r + (whole % r == 0 ? 0 : 1);
    }

    /** Whether an element's cost is left unscaled by the realm; only the enhancement rune array is not. */
    public static boolean stretched(String element) {
        return !"enhancement_rune_array".equals(element);
    }

    /** The elements whose cost is multiplied by the realm. */
    public static final String[] WHOLE_PRICE = {"enhancement_rune_array"};

    /** The elements held in step with the realm. */
    public static final String[] IN_STEP = {
        "crystal_reactor", "qi_shield_emitter",
        "power_rune_array", "enhancement_rune_array"};

    public static boolean inStep(String element) {
        for (String asked : IN_STEP) {
            if (asked.equals(element)) {
                return true;
            }
        }
        return false;
    }

    /** What an element costs at this realm: its figure, multiplied by the realm unless stretched. */
    public static long cost(String element, long magnitude, int realm) {
        // For example, a magnitude of 10 at realm 3 costs 30 for the enhancement rune array and 10
        // for every other element.
        return stretched(element) ? Math.max(0, magnitude) : times(Math.max(0, magnitude), clampRealm(realm));
    }

    /** The shield's points at a realm. */
    public static long shieldPoints(long gradePoints, int realm) {
        return times(Math.max(0, gradePoints), clampRealm(realm));
    }

    /** The shield's recharge at a realm. */
    public static long shieldRecharge(long gradeRate, int realm) {
        return times(Math.max(0, gradeRate), clampRealm(realm));
    }

    /** The grade's blow share multiplied by the realm. */
    public static double blowShare(double gradeShare, int realm) {
        return Math.max(0, gradeShare) * clampRealm(realm);
    }

    static long plus(long a, long b) {
        long sum = a + b;
        // The sum has overflowed when its sign differs from both operands. With the non-negative
        // values used above, that means the sum passed Long.MAX_VALUE, and the result is pinned
        // there.
        return (((a ^ sum) & (b ^ sum)) < 0) ? Long.MAX_VALUE : sum;
    }

    static long times(long a, long m) {
        if (a <= 0 || m <= 0) {
            return 0;
        }
        // Checking against MAX_VALUE / m before multiplying catches overflow without performing
        // it. A zero or negative operand gives 0.
        return a > Long.MAX_VALUE / m ? Long.MAX_VALUE : a * m;
    }
}
