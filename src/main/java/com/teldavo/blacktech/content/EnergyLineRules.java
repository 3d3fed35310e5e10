/*
 * Turns an amount against a capacity into a share in thousandths, then maps that share to how a
 * line lights: dark at 0, a random flicker below FLICKER_BELOW, and above that a cosine pulse
 * whose period and brightness come from the band the share reaches. Every method is a pure
 * function of share, game time, piece and seed, so glow can be evaluated for any tick in any
 * order.
 */
package com.teldavo.blacktech.content;

/**
 * How a power line glows at the share of energy it carries: it pulses in
 * bands while it carries enough, flickers when nearly empty and is dark when
 * empty.
 */
public final class EnergyLineRules {

    private EnergyLineRules() {
    }

    public static final int WHOLE = 1000;
    /** Below this share the wire flickers instead of pulsing. */
    public static final int FLICKER_BELOW = 100;

    /** How full, in thousandths: 0 only when empty, 1000 only when full. */
    public static int share(long se, long capacity) {
        // Zero or negative capacity or amount reads as empty. Example: 250 of 1000 gives 250,
        // while 1 of 1,000,000 divides down to 0 and is lifted to 1 below, so any charge at all
        // never reads as dark.
        if (capacity > 0L && se > 0L) {
            if (se >= capacity) {
                return WHOLE;
            }
            // Large amounts divide the capacity first so the product cannot overflow.
            long share = se >= Long.MAX_VALUE / WHOLE ? se / (capacity / WHOLE) : se * WHOLE / capacity;
            return (int) Math.max(1L, Math.min(WHOLE, share));
        }
        return 0;
    }

    /** The share in percent, rounded up; a share at 1..999 reads 1..100. */
    public static int percent(long se, long capacity) {
        int share = share(se, capacity);
        // Adding 9 rounds up: share 1 gives 1, share 991 gives 100, share 0 stays 0.
        return (share + 9) / 10;
    }

    public static int fromPercent(int percent) {
        // Clamps to 0..100 first, so 150 gives 1000 and -5 gives 0.
        return Math.max(0, Math.min(100, percent)) * 10;
    }

    // --- the grammar: bands and pulse rhythms -------------------------------

    public static final int[] BAND_FROM = {800, 600, 400, 200, 100};
    /**
     * The four tables are read at the same index. Band 0 starts at 800 and pulses every 40 ticks
     * between 80% and 100%. The last band starts at 100, equal to FLICKER_BELOW, so every share
     * that neither flickers nor is dark has a band.
     */
    public static final int[] BAND_PULSE_TICKS = {40, 60, 80, 120, 160};
    public static final int[] BAND_PEAK_PERCENT = {100, 90, 70, 50, 40};
    public static final int[] BAND_TROUGH_PERCENT = {80, 60, 40, 20, 10};

    /** How bright a lit flicker is, in percent. */
    public static final int FLICKER_PERCENT = 40;
    /** How often a flickering piece is lit, in percent of its share. */
    public static final int FLICKER_LIT_PERCENT = 50;

    /** Each piece's beat is BEHIND the one before it: the dead read is the gap. */
    public static final int LAG_PERCENT = 10;

    /** Four pieces however long the tube: a lamp, not a puzzle to align. */
    public static final int PIECES = 4;

    /** The first band the share reaches, or -1 below every band. */
    public static int band(int share) {
        // Thresholds are tried from the highest down, so the first hit is the highest band
        // reached: share 450 misses 800 and 600 and lands on band 2.
        for (int i = 0; i < BAND_FROM.length; i++) {
            if (share >= BAND_FROM[i]) {
                return i;
            }
        }
        return -1;
    }

    public static boolean flickers(int share) {
        return share > 0 && share < FLICKER_BELOW;
    }

    /** Unpowered or starved: all legible dark, no matter the style. */
    public static boolean dark(int share) {
        return share <= 0;
    }

    /** The pulse rhythm at a share, for renderers that count their own clock. */
    public static int pulseTicks(int share) {
        int band = band(share);
        return band < 0 ? 0 : BAND_PULSE_TICKS[band];
    }

    /**
     * How lit a piece is, in 0..1, at a server tick and a partial tick. Pure
     * function of time and the tube's place, so every client shows every lamp
     * doing the same thing.
     */
    public static float glow(int share, long gameTime, float partialTick, int piece, int seed) {
        if (dark(share)) {
            return 0f;
        }
        if (flickers(share)) {
            // The lit threshold is share × 5 in thousandths: at share 50 it is 250, so a draw of
            // 0..999 lights the piece at 40% on about a quarter of ticks.
            long litPermille = share * (long) FLICKER_LIT_PERCENT * 10 / 100;
            return draw(gameTime, seed, piece) < litPermille ? FLICKER_PERCENT / 100f : 0f;
        }
        // Reaching here means share ≥ FLICKER_BELOW, so band is never -1.
        int band = band(share);
        int period = BAND_PULSE_TICKS[band];
        // The beat lags down the line, so a dead piece reads as a gap.
        double lag = period * Math.max(0, Math.min(PIECES - 1, piece)) * (double) LAG_PERCENT / 100;
        // Per-line offset: lines next to each other keep their own beat.
        double own = Math.floorMod(seed * 70L, period);
        // Adding period before % keeps the sum non-negative after lag is taken off, and
        // partialTick is clamped to 0..1. Example: period 80, seed 5 gives own 30, piece 3 lags
        // 24, so at tick 0 the phase is (0 + 30 + 80 − 24) % 80 / 80 = 0.075.
        double at = (Math.floorMod(gameTime, period) + Math.max(0f, Math.min(1f, partialTick)) + own + period - lag)
                % period / period;
        // One smooth round per period: rest, swell, rest.
        double wave = 0.5 - 0.5 * Math.cos(at * 2 * Math.PI);
        double low = BAND_TROUGH_PERCENT[band];
        double high = BAND_PEAK_PERCENT[band];
        // wave 0 gives the trough and 1 the peak, so band 2 glows between 0.40 and 0.70.
        return (float) ((low + (high - low) * wave) / 100);
    }

    /** A stateless draw over time: no mutable state to desync a renderer or a net. */
    public static long draw(long gameTime, int seed, int piece) {
        // Mixes time, seed and piece into one word and scrambles it with shifts and multiplies;
        // floorMod then brings even a negative result into 0..999.
        long x = gameTime * 0x9E3779B97F4A7C15L ^ ((long) seed << 20) ^ piece * 0xC2B2AE3D27D4EB4FL;
        x ^= x >>> 30;
        x *= 0xBF58476D1CE4E5B9L;
        x ^= x >>> 27;
        x *= 0x94D049BB133111EBL;
        x ^= x >>> 31;
        return Math.floorMod(x, WHOLE);
    }
}
