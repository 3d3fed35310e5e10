/*
 * Works out the beam's energy arithmetic in whole FE with longs. power() turns a raw setting into
 * a percent, sent() caps what leaves by that percent and by what is held, arrived() applies the
 * world-dependent loss, and paid() scales what was actually taken back up to the cost for the
 * sender. arrived() and paid() split their multiplications so that large amounts do not overflow.
 */
package com.teldavo.blacktech.content;

/**
 * The energy beam's arithmetic: what a beam sends, what arrives, and what is paid.
 * Across worlds less arrives ({@link BeamRules#OTHER_WORLD_PERCENT}%) than within one
 * ({@link BeamRules#SAME_WORLD_PERCENT}%).
 */
public final class BeamRules {
    private BeamRules() {
    }

    /** The most FE a beam sends at once, at full power. */
    public static final long BEAM_FE = 100_000L;

    /** The beamer's buffer, in FE. */
    public static final long BEAM_BUFFER = 1_000_000L;

    /** How much a receiver takes in at once, in FE. */
    public static final long BEAM_RECEIVE = 100_000L;

    /** How much a receiver passes on at once, in FE. */
    public static final long RECEIVER_PUSH = 100_000L;

    /** How long the beam glows, in ticks. */
    public static final int GLOW_TICKS = 20;

    /** The percent of what is sent that arrives, within one world and across worlds. */
    public static final int SAME_WORLD_PERCENT = 90;
    public static final int OTHER_WORLD_PERCENT = 80;
    public static final int WHOLE = 100;

    /** The percent that arrives, by whether both ends share a world. */
    public static int arrives(boolean sameWorld) {
        return sameWorld ? SAME_WORLD_PERCENT : OTHER_WORLD_PERCENT;
    }

    /**
     * The power setting as a whole percent, rounded and capped at {@link #WHOLE}; a
     * non-positive or NaN setting is 0.
     */
    public static int power(double set) {
        // The negated test also catches NaN, which fails every comparison.
        if (!(set > 0)) {
            return 0;
        }
        // Rounds first, then caps: 99.6 gives 100 and 150 gives 100.
        return (int) Math.min(WHOLE, Math.round(set));
    }

    /** What is sent: 1000 FE per percent of power, never more than is held. */
    public static long sent(long offered, int percent) {
        // Each percent allows 1000 FE, so 100% equals BEAM_FE; with 40% set and only 25,000 held,
        // 25,000 is sent.
        long scan = 1000L * Math.max(0, Math.min(WHOLE, percent));
        return Math.max(0L, Math.min(offered, scan));
    }

    /** What arrives of what was sent, split so the product does not overflow. */
    public static long arrived(long sent, int percent) {
        if (sent <= 0 || percent <= 0) {
            return 0L;
        }
        // For 12,345 FE sent at 90%: 123 * 90 = 11,070, plus 45 * 90 / 100 = 40, which arrives as
        // 11,110.
        return sent / WHOLE * percent + sent % WHOLE * percent / WHOLE;
    }

    /**
     * What the sender pays for what was taken: the taken amount scaled back by the
     * percent, rounded up, and never more than was sent.
     */
    public static long paid(long arrived, int percent, long sent) {
        if (arrived <= 0 || percent <= 0) {
            return 0L;
        }
        // Divided first so the product does not overflow.
        long whole = arrived / percent * WHOLE + (arrived % percent * WHOLE + percent - 1) / percent;
        // Rounding up can never charge the sender more than was actually sent.
        return Math.min(sent, whole);
    }
}
