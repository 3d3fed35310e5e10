/*
 * Converts counters sampled once per tick into per-second rates and formats them with a sign. Long
 * inputs are subtracted as BigInteger so the difference cannot overflow, scaled from the sampled
 * span to 20 ticks, then saturated back to a long. Readings and GreatReadings keep the last 21
 * samples in a ring, so a full ring spans exactly 20 ticks between oldest and newest.
 */
package com.teldavo.blacktech.content;

import java.math.BigInteger;
import java.util.Locale;

public final class RateRules {
    public static final int TICKS = 20;

    private RateRules() {}

    public static long perSecond(long newest, long oldest, int spanTicks) {
        if (spanTicks <= 0) return 0L;
        // Example: newest 500, oldest 100 over 10 ticks gives 400 × 20 / 10 = 800 per second.
        BigInteger diff = BigInteger.valueOf(newest).subtract(BigInteger.valueOf(oldest));
        return held(perSecond(diff, spanTicks));
    }

    public static BigInteger perSecond(BigInteger newest, BigInteger oldest, int spanTicks) {
        if (spanTicks <= 0 || newest == null || oldest == null) return BigInteger.ZERO;
        return perSecond(newest.subtract(oldest), spanTicks);
    }

    private static BigInteger perSecond(BigInteger diff, int spanTicks) {
        // A 20-tick span is already one second, so no scaling is done; other spans truncate toward
        // zero on division.
        if (spanTicks == TICKS) return diff;
        return diff.multiply(BigInteger.valueOf(TICKS)).divide(BigInteger.valueOf(spanTicks));
    }

    private static long held(BigInteger value) {
        if (value.compareTo(BigInteger.valueOf(Long.MAX_VALUE)) > 0) return Long.MAX_VALUE;
        if (value.compareTo(BigInteger.valueOf(Long.MIN_VALUE)) < 0) return Long.MIN_VALUE;
        return value.longValue();
    }

    public static String signed(long perSecond) {
        // Only positive rates get a plus; zero has none and negatives keep their own minus.
        return (perSecond > 0 ? "+" : "") + FigureRules.grouped(perSecond);
    }

    public static String signed(BigInteger perSecond) {
        if (perSecond == null) return "0";
        // Locale.ROOT keeps comma grouping fixed regardless of the player's locale.
        return (perSecond.signum() > 0 ? "+" : "") + String.format(Locale.ROOT, "%,d", perSecond);
    }

    public static final class Readings {
        /**
         * One slot more than TICKS, so a full ring holds 20 intervals.
         */
        private final long[] ring = new long[TICKS + 1];
        private int count;
        private int next;

        public void add(long reading) {
            ring[next] = reading;
            // When full, the next write overwrites the oldest sample and count stays at 21.
            next = (next + 1) % ring.length;
            if (count < ring.length) count++;
        }

        public int count() { return count; }
        public long newest() { return count == 0 ? 0 : ring[(next - 1 + ring.length) % ring.length]; }
        /**
         * With 3 samples and next at 3, oldest is (3 - 3 + 21) % 21 = slot 0.
         */
        public long oldest() { return count == 0 ? 0 : ring[(next - count + ring.length) % ring.length]; }

        public long perSecond() {
            return count < 2 ? 0 : RateRules.perSecond(newest(), oldest(), count - 1);
        }

        /**
         * Old slots are left in place; count alone decides which ones are read, so they are never
         * seen again.
         */
        public void clear() { count = 0; next = 0; }
    }

    public static final class GreatReadings {
        private final BigInteger[] ring = new BigInteger[TICKS + 1];
        private int count;
        private int next;

        public void add(BigInteger reading) {
            // Null readings are stored as zero so perSecond never meets a null.
            ring[next] = reading == null ? BigInteger.ZERO : reading;
            next = (next + 1) % ring.length;
            if (count < ring.length) count++;
        }

        public int count() { return count; }

        public BigInteger perSecond() {
            if (count < 2) return BigInteger.ZERO;
            BigInteger newest = ring[(next - 1 + ring.length) % ring.length];
            BigInteger oldest = ring[(next - count + ring.length) % ring.length];
            return RateRules.perSecond(newest, oldest, count - 1);
        }
    }
}
