/*
 * Stateless rules plus a small counter class for energy networks. share splits a supply among ends
 * by delivery tier and marks the ends that went without. mode, cap, allowed and gated decide how
 * much a network may take each tick, and nextDraw steps through the networks to draw from. state
 * turns a second's totals into a status code. Ledger keeps those totals per kind and current and
 * rolls them over every 20-tick second.
 */
package com.teldavo.blacktech.content;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Pure rules of energy networks: delivery tiers, modes, per-tick caps, draw rates, names, the
 * state a network reports, and a per-second ledger of what moved.
 */
public final class NetworkRules {
    private NetworkRules() {
    }

    // -------------------------------------------- delivery tiers

    public static final int PLAIN = 0;
    /**
     * Tiers are ordered numbers; share serves the highest first, and tierOf clamps anything
     * outside 0 to 3.
     */
    public static final int OVERCLOCKED = 1;
    public static final int FOCUSED = 2;
    public static final int FOCUSED_OVERCLOCKED = 3;

    public static final int MOST_NETWORKS = 10;
    /** Longest name a network may carry. */
    public static final int NAME_MOST = 20;
    /** No network. */
    public static final int NONE = -1;

    /** The delivery tier: focused ranks above overclocked. */
    public static int tier(boolean focused, boolean overclocked) {
        // Focused adds 2 and overclocked adds 1, so focused alone (2) outranks overclocked alone
        // (1), and both together give 3.
        return (focused ? 2 : 0) + (overclocked ? 1 : 0);
    }

    /**
     * Shares {@code amount} among the ends, highest tier first; within a tier
     * {@link SpiritRules#share} splits it starting at {@code turn}. When all ends share one tier
     * the whole list is split at once. Ends of a lower tier left without anything are marked in
     * {@code late}: 2 when a focused tier took the supply and theirs is not focused, otherwise 1.
     * Returns what was given.
     */
    public static long share(long amount, List<SpiritRules.End> ends, int[] tiers, int turn, int[] late) {
        // Negative amounts count as zero; with nothing to give or no ends it returns 0 without
        // touching late.
        long left = Math.max(0L, amount);
        if (ends == null || ends.isEmpty() || left <= 0L) {
            return 0L;
        }
        int count = ends.size();
        int top = PLAIN;
        int bottom = FOCUSED_OVERCLOCKED;
        // Finds the highest and lowest tier present; ends beyond the tiers array read as PLAIN.
        for (int i = 0; i < count; i++) {
            int t = tierOf(tiers, i);
            top = Math.max(top, t);
            bottom = Math.min(bottom, t);
        }
        if (top == bottom) {
            // Single tier: turn passes through unwrapped, and late is never written.
            return SpiritRules.share(left, ends, turn);
        }
        long given = 0L;
        // tookAt holds the first tier to receive anything, which is the highest, since tiers are
        // walked downward; it stays -1 until then.
        int tookAt = -1;
        for (int t = top; t >= bottom; t--) {
            // Collects this tier's ends along with their places in the full list, so late is
            // indexed by the caller's positions.
            List<SpiritRules.End> tier = new ArrayList<>();
            List<Integer> places = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                if (tierOf(tiers, i) == t) {
                    tier.add(ends.get(i));
                    places.add(i);
                }
            }
            if (tier.isEmpty()) {
                continue;
            }
            // Supply ran out before this tier, so its ends are marked only if a higher tier took
            // something. For example, tiers {3, 0, 0} with 50 all taken by the tier-3 end marks
            // both tier-0 ends with 2, and tiers {1, 0} marks the tier-0 end with 1. A tier that
            // got only part of the supply is not marked, and entries never marked keep whatever
            // the caller put there.
            if (left <= 0L) {
                if (late != null && tookAt > t) {
                    int why = tookAt >= FOCUSED && t < FOCUSED ? 2 : 1;
                    for (int at : places) {
                        // Places beyond a short late array are skipped.
                        if (at < late.length) {
                            late[at] = why;
                        }
                    }
                }
            } else {
                // turn is wrapped into this tier's size, negative values included: turn -1 with
                // three ends starts at 2.
                long took = SpiritRules.share(left, tier, Math.floorMod(turn, tier.size()));
                if (took > 0L && tookAt < 0) {
                    tookAt = t;
                }
                left -= took;
                given += took;
            }
        }
        return given;
    }

    // --------------------------------- kinds and modes

    /** The kinds of networks. */
    public static final List<String> FIRST_NAMES = List.of("power", "life_support");

    /** The modes a network can be set to; {@link #MODE_WORDS} holds their words in order. */
    public static final int NORMAL = 0;
    public static final int FOCUS = 1;
    public static final int CUT = 2;

    /**
     * Indexed by mode number, so the order must match NORMAL, FOCUS and CUT.
     */
    public static final List<String> MODE_WORDS = List.of("normal", "focus", "cut");

    /** A known mode as it is; anything else reads as {@link #NORMAL}. */
    public static int mode(int asked) {
        // For example, 5 or -1 read as NORMAL.
        return asked == FOCUS || asked == CUT ? asked : NORMAL;
    }

    /** The per-tick caps a menu steps through; 0 means uncapped. */
    public static final long[] CAPS = {0L, 100L, 1000L, 10000L, 100000L};

    /** Default FE per tick a draw takes. */
    public static final long DEFAULT_DRAW_FE_PER_TICK = 10000L;

    /** Default SE per second a draw takes. */
    public static final long DEFAULT_DRAW_SE_PER_SECOND = 10000L;

    /** Clamps a cap index into {@link #CAPS}. */
    public static int cap(int asked) {
        // Index 9 clamps to 4, and -3 clamps to 0.
        return Math.max(0, Math.min(CAPS.length - 1, asked));
    }

    /** The next cap index, wrapping around. */
    public static int nextCap(int cap) {
        // From the last index, 4, it wraps to 0; an out-of-range index is clamped first, so -3
        // steps to 1.
        return (cap(cap) + 1) % CAPS.length;
    }

    /** What of {@code offered} the cap still allows this tick; a cap of 0 or less allows all. */
    public static long allowed(long offered, long cap, long takenThisTick) {
        // A negative offer counts as zero.
        long o = Math.max(0, offered);
        if (cap <= 0) {
            return o;
        }
        // Offered 500 under a cap of 1000 with 700 already taken allows min(500, 300) = 300; a
        // taken count above the cap gives 0, never a negative amount.
        return Math.max(0, Math.min(o, cap - Math.max(0, takenThisTick)));
    }

    /** A cut network takes nothing; any other mode takes what the cap allows. */
    public static long gated(int mode, long offered, long cap, long takenThisTick) {
        // The mode is normalised first, so an unknown mode is gated like NORMAL.
        return mode(mode) == CUT ? 0L : allowed(offered, cap, takenThisTick);
    }

    /** Whether a network in this mode gives anything. */
    public static boolean gives(int mode) {
        return mode(mode) != CUT;
    }

    /**
     * The network to draw from after {@code current} among {@code networks}, skipping
     * {@code self}: the first one when {@code current} is not among them, and -1 past the last
     * one or when there is none.
     */
    public static int nextDraw(int self, int current, int[] networks) {
        List<Integer> others = new ArrayList<>();
        if (networks != null) {
            for (int id : networks) {
                if (id != self) {
                    others.add(id);
                }
            }
        }
        if (others.isEmpty()) {
            return -1;
        }
        // Works on network ids, not positions, and a null array counts as no networks: self 2 in
        // {1, 2, 3} leaves [1, 3]; current 1 then gives 3, current 3 gives -1, and current 7 gives
        // 1.
        int at = others.indexOf(current);
        if (at < 0) {
            return others.get(0);
        }
        return at + 1 < others.size() ? others.get(at + 1) : -1;
    }

    // -------------------------------------------------------------- draw, measured

    /** FE per tick a draw takes. */
    public static volatile long drawFePerTick = DEFAULT_DRAW_FE_PER_TICK;
    /** SE per second a draw takes. */
    public static volatile long drawSePerSecond = DEFAULT_DRAW_SE_PER_SECOND;

    /** The states a network reports; {@link #STATE_WORDS} holds their words in the same order. */
    public static final int EMPTY = 0;
    /**
     * Used as indexes into STATE_WORDS, so the values must stay 0 to 6 in this order.
     */
    public static final int FED = 1;
    public static final int SHORT = 2;
    public static final int FOCUSED_STATE = 3;
    public static final int CUT_STATE = 4;
    public static final int CAPPED = 5;
    public static final int DRAWING = 6;

    /** Puts the draw rates back to their defaults. */
    public static void reset() {
        // Both fields are volatile, so readers on other threads see the defaults once this
        // returns.
        drawFePerTick = DEFAULT_DRAW_FE_PER_TICK;
        drawSePerSecond = DEFAULT_DRAW_SE_PER_SECOND;
    }

    /** The least of rate left, held and room, never negative. */
    public static long drawn(long rateLeft, long held, long room) {
        // Every input below zero counts as zero: rate 100, held 50 and room 80 draw 50.
        return Math.max(0L, Math.min(Math.max(0L, rateLeft), Math.min(Math.max(0L, held), Math.max(0L, room))));
    }

    /** A typed name cleaned up: at most {@link #NAME_MOST} letters, digits, spaces and
     *  {@code - ' . &}, trimmed, runs of spaces collapsed; null when nothing is left. */
    public static String named(String typed) {
        if (typed == null) {
            return null;
        }
        StringBuilder out = new StringBuilder();
        // Stops once 20 characters are kept, so later characters are never looked at; trimming
        // afterwards can leave fewer than 20.
        for (int i = 0; i < typed.length() && out.length() < NAME_MOST; i++) {
            char c = typed.charAt(i);
            // isLetterOrDigit accepts letters and digits of any script, not only ASCII.
            if (Character.isLetterOrDigit(c) || c == ' ' || c == '-' || c == '\'' || c == '.' || c == '&') {
                out.append(c);
            }
        }
        // Example: "  a   b! " keeps "  a   b " and ends as "a b".
        String name = out.toString().trim().replaceAll(" +", " ");
        return name.isEmpty() ? null : name;
    }

    // ------------------------------------------------- the state

    /** The kinds the {@link Ledger} counts, each kept per current. */
    public static final int SUPPLIED = 0;
    /**
     * Kinds index the Ledger rows; TAKEN is the only kind also tracked per tick.
     */
    public static final int TAKEN = 1;
    public static final int REFUSED = 2;
    public static final int DRAWN = 3;
    /**
     * COUNTS is the number of kinds and CURRENTS, which equals 3, the number of currents; a Ledger
     * cell sits at kind * CURRENTS + current.
     */
    public static final int COUNTS = DRAWN + 1;
    public static final int CURRENTS = REFUSED + 1;

    /**
     * The state a network reports: {@link #EMPTY} without members, {@link #CUT_STATE} when cut,
     * {@link #SHORT} when something was refused or supply and draw fell below what was taken;
     * otherwise focused, capped, drawing or plain fed, in that order.
     */
    public static int state(int mode, long cap, boolean drawing, int members, long supplied, long taken, long refused,
            long drawn) {
        if (members <= 0) {
            return EMPTY;
        }
        if (mode(mode) == CUT) {
            return CUT_STATE;
        }
        // Fed needs nothing refused and supply plus draw covering what was taken: supplied 40,
        // drawn 20 and taken 50 counts as fed, while supplied 40, drawn 0 and taken 50 is SHORT.
        // FOCUS is checked before the cap, so a capped focused network still reports focused.
        if (refused <= 0L && supplied + drawn >= taken) {
            if (mode(mode) == FOCUS) {
                return FOCUSED_STATE;
            }
            if (cap > 0L) {
                return CAPPED;
            }
            if (drawing) {
                return DRAWING;
            }
            return FED;
        }
        return SHORT;
    }

    /** Totals per kind and current over the running second, the last whole second kept for
     *  reading, and what was taken per current in the current tick. */
    public static final class Ledger {
        /**
         * Sized 4 * CURRENTS, which is COUNTS rows of CURRENTS cells each.
         */
        private final long[] gathering = new long[4 * CURRENTS];
        private final long[] last = new long[4 * CURRENTS];
        /**
         * Index of the second being gathered; Long.MIN_VALUE means nothing has been gathered yet.
         */
        private long second = Long.MIN_VALUE;
        private final long[] tickTaken = new long[CURRENTS];
        /**
         * Game time of the tick that tickTaken belongs to.
         */
        private long tick = Long.MIN_VALUE;

        private void roll(long now) {
            // Seconds are 20-tick buckets found by floor division, so negative times also fall
            // into whole buckets.
            long at = Math.floorDiv(now, SECOND);
            if (at == second) {
                return;
            }
            // Moving straight to the next second keeps the finished totals for reading. A jump of
            // two or more seconds, or the very first call, clears them instead, since the second
            // just before now gathered nothing.
            if (at == second + 1) {
                System.arraycopy(gathering, 0, last, 0, gathering.length);
            } else {
                Arrays.fill(last, 0L);
            }
            Arrays.fill(gathering, 0L);
            second = at;
        }

        public void add(int kind, int current, long amount, long now) {
            // Zero or negative amounts and out-of-range kinds or currents are dropped without
            // rolling.
            if (amount <= 0 || kind < 0 || kind >= COUNTS || current < 0 || current >= CURRENTS) {
                return;
            }
            roll(now);
            int at = kind * CURRENTS + current;
            // Saturates at Long.MAX_VALUE instead of wrapping.
            gathering[at] = gathering[at] > Long.MAX_VALUE - amount ? Long.MAX_VALUE : gathering[at] + amount;
            if (kind == TAKEN) {
                // The per-tick count restarts whenever a TAKEN entry arrives with a different now,
                // and unlike gathering it does not saturate.
                if (tick != now) {
                    Arrays.fill(tickTaken, 0L);
                    tick = now;
                }
                tickTaken[current] += amount;
            }
        }

        public long lastSecond(int kind, int current, long now) {
            if (kind < 0 || kind >= COUNTS || current < 0 || current >= CURRENTS) {
                return 0;
            }
            // Reading also rolls, so a second with no adds still moves into last.
            roll(now);
            return last[kind * CURRENTS + current];
        }

        public long takenThisTick(int current, long now) {
            if (current < 0 || current >= CURRENTS) {
                return 0;
            }
            // No roll here; a count from an earlier tick reads as 0 taken.
            return tick == now ? tickTaken[current] : 0;
        }
    }

    /**
     * Indexed by state number, from EMPTY through DRAWING.
     */
    public static final List<String> STATE_WORDS = List.of("empty", "fed", "short", "focused", "cut", "capped", "drawing");

    /**
     * Ticks per second for Ledger; a long, separate from NatalFurnaceRules.SECOND.
     */
    public static final long SECOND = 20;

    /** The tier of the end at {@code at}, clamped to the known tiers; plain when not given. */
    private static int tierOf(int[] tiers, int at) {
        // Tiers outside 0 to 3 clamp to the nearest one, e.g. 7 reads as FOCUSED_OVERCLOCKED and
        // -2 as PLAIN.
        if (tiers != null && at >= 0 && at < tiers.length) {
            return Math.max(PLAIN, Math.min(FOCUSED_OVERCLOCKED, tiers[at]));
        }
        return PLAIN;
    }
}
