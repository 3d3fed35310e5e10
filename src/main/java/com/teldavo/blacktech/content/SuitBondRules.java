/*
 * Pure int helpers for the bond; SuitBond uses climbed, counted and holds.
 */
package com.teldavo.blacktech.content;

/**
 * The rules of the cultivator bond: counting climbed realms, its cap, the processor bonus, and
 * whether it holds for a wearer.
 */
public final class SuitBondRules {

    private SuitBondRules() {
    }

    /** The deepest the bond can be. */
    public static final int MOST = 20;

    /** Realms climbed from {@code seen} to {@code now}; nothing if {@code seen} is unset or there was no climb. */
    public static int climbed(int seen, int now) {
        // With seen 3, now 5 gives 2, while now 3 or now 2 gives 0, and a negative seen always
        // gives 0.
        return seen < 0 || now <= seen ? 0 : now - seen;
    }

    /** The bond depth with the climbs added, capped at {@link #MOST}. */
    public static int counted(int realms, int climbed) {
        // Negative inputs count as 0, so counted(18, 5) gives 20 and counted(-4, 2) gives 2.
        return Math.min(MOST, Math.max(0, realms) + Math.max(0, climbed));
    }

    /** The processor runs raised by the capped bond depth, or nothing if the processor has no runs. */
    public static int runs(int processorRuns, int realms) {
        // runs(4, 25) gives 24 and runs(0, 10) gives 0, so the bonus never creates runs on its
        // own.
        return processorRuns <= 0 ? 0 : processorRuns + Math.min(MOST, Math.max(0, realms));
    }

    /**
     * Whether the bond holds for the wearer: an empty bond holds for anyone, a deepened one only for
     * its owner.
     */
    public static boolean holds(int realms, boolean sameWearer) {
        return realms <= 0 || sameWearer;
    }
}
