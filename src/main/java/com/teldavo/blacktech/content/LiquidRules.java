/*
 * Works out the size of a liquid storage block for a grade, and wraps the shared bookkeeping for
 * moving one kind across several holders. places and each both cap the graded figure at the int
 * range. room reuses DriveRules.put in simulate mode to measure free capacity without storing
 * anything.
 */
package com.teldavo.blacktech.content;

import java.util.List;

/**
 * 液体子网的规格公式：液体仓的占位与每位容量由 {@link MachineGrades#store} 按档位从
 * {@link #LIQUIDS} / {@link #LIQUID_MB} 推得；簿记沿用 {@link DigitalRules} 与 {@link DriveRules}。
 */
public final class LiquidRules {

    /** 液体仓占位基数。 */
    public static final int LIQUIDS = 10;

    /** 每位液体容量基数（毫桶）。 */
    public static final long LIQUID_MB = 100_000L;

    private LiquidRules() {}

    // ---- 规格 ----

    /** 某等级液体仓的占位数。 */
    public static int places(int grade) {
        // The cap is applied before the narrowing cast, so a large graded value gives
        // Integer.MAX_VALUE instead of wrapping to a negative number.
        return (int) Math.min(Integer.MAX_VALUE, MachineGrades.store(LIQUIDS, grade));
    }

    /** 某等级液体仓每位可存的量。 */
    public static long each(int grade) {
        // The result is a long, but it is still capped at Integer.MAX_VALUE.
        return Math.min(Integer.MAX_VALUE, MachineGrades.store(LIQUID_MB, grade));
    }

    /** 满格空间（字节）。 */
    public static long space(int places, long each) {
        return DigitalRules.space(places, each);
    }

    // ---- 簿记 ----

    /** 依次从各持有者搬走某种至多 amount；simulate 只算不动。返回实际搬走的量。 */
    public static <K> long take(List<? extends DigitalRules.Places<K>> holders,
                                K kind, long amount, boolean simulate) {
        // A negative request becomes 0, so the loop never runs and 0 is returned.
        long left = Math.max(0, amount);
        long moved = 0;
        for (int h = 0; h < holders.size() && left > 0; h++) {
            DigitalRules.Places<K> holder = holders.get(h);
            int place = holder.placeOf(kind);
            // Holders without the kind are skipped, and the loop stops once nothing is left, so
            // holders earlier in the list are drained first. Example: asking 500 from holders with
            // 300 and 400 takes 300, then 200, and returns 500.
            if (place < 0) continue;
            long taken = holder.take(place, left, simulate);
            moved += taken;
            left -= taken;
        }
        return moved;
    }

    /** 名下还能再收某种多少：用极大量试放（simulate）得出。 */
    public static <K> long room(java.util.List<? extends DigitalRules.Places<K>> blocks,
                                java.util.List<? extends DigitalRules.Places<K>> drives, K kind) {
        // Because this is a simulation, no holder is changed; the return value is how much of the
        // very large amount would fit.
        return DriveRules.put(blocks, null, drives, null, kind, 2305843009213693951L, true);
    }
}
