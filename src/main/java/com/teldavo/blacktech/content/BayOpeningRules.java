/*
 * Reduces a suit bay's behaviour to static arithmetic with no game state: who may use it, when the
 * owner counts as near, on which ticks it looks, and when it opens or draws back. It also decides
 * which face it opens toward and how far each opening stage has gone. Every configurable setting
 * is clamped into its LEAST..MOST range before use, so out-of-range settings give bounded results.
 * Progress flows one way: offered() turns timestamps into a single 0..1 value, and stages() splits
 * that value into glass, lift, slide and plates through part().
 */
package com.teldavo.blacktech.content;

/**
 * When a suit bay opens for its owner, which face it opens on, and how far each stage
 * of the opening has gone, as pure numbers.
 */
public final class BayOpeningRules {
    private BayOpeningRules() {
    }

    /** How near, in blocks, the owner must stand for the bay to open. */
    public static final int DEFAULT_REACH = 10;
    /**
     * Bounds used by reach(); a reach of 0 is allowed and turns proximity off entirely.
     */
    public static final int LEAST_REACH = 0;
    public static final int MOST_REACH = 30;

    /** How often, in ticks, the bay looks for its owner. */
    public static final int LOOK_TICKS = 10;

    /** How long, in ticks, an open bay stays open after its owner was last found. */
    public static final int DEFAULT_LINGER = 20;
    public static final int LEAST_LINGER = 0;
    public static final int MOST_LINGER = 200;

    /** Which face the bay opens on: out front, or to either side. */
    public static final int FRONT = 0;
    public static final int RIGHT = 1;
    public static final int LEFT = 2;
    /** No face is clear. */
    public static final int IN_PLACE = 3;

    /** Whether a clear front face is taken before the others. */
    public static final boolean DEFAULT_FRONT_FIRST = true;
    /**
     * The front when front-first is set and the front is clear; otherwise the clear
     * face the owner is most toward.
     */
    public static int side(double forward, double right, boolean frontClear, boolean rightClear,
            boolean leftClear, boolean frontFirst) {
        // With front-first set and the front clear, the owner's facing is ignored; otherwise the
        // choice falls through to the facing-based overload.
        return frontFirst && frontClear ? FRONT : side(forward, right, frontClear, rightClear, leftClear);
    }

    /**
     * The clear face the owner is most toward; ties keep the order right, front, left,
     * and with no clear face the answer is {@link #IN_PLACE}.
     */
    public static int side(double forward, double right, boolean frontClear, boolean rightClear,
            boolean leftClear) {
        // Starting from negative infinity lets any clear face win, even one the owner faces away
        // from; with no clear face, best stays IN_PLACE.
        int best = IN_PLACE;
        double most = Double.NEGATIVE_INFINITY;
        for (int side : new int[] { RIGHT, FRONT, LEFT }) {
            boolean clear = side == RIGHT ? rightClear : side == FRONT ? frontClear : leftClear;
            // Left is scored as -right, so one lateral value ranks both sides.
            double facing = side == RIGHT ? right : side == FRONT ? forward : -right;
            // The strict > keeps the earlier face on a tie: with forward 0.5, right 0.5 and every
            // face clear, RIGHT is chosen because FRONT only equals it.
            if (clear && facing > most) {
                best = side;
                most = facing;
            }
        }
        return best;
    }

    /** The block step along x toward the given face. */
    public static int stepX(int side) {
        // RIGHT steps -1 on x and LEFT steps +1, while FRONT steps only on z (stepZ gives -1);
        // IN_PLACE gives 0 on both axes.
        return side == RIGHT ? -1 : side == LEFT ? 1 : 0;
    }

    public static int stepZ(int side) {
        return side == FRONT ? -1 : 0;
    }

    /** Whether the rails draw back: only for a side face, and only on the rails' own side. */
    public static boolean railsDrawBack(int side, int railSide) {
        // The front and IN_PLACE never draw the rails back, even when railSide equals them.
        return side == railSide && (side == RIGHT || side == LEFT);
    }

    /** Ticks each stage of the opening takes; a stage of zero ticks is skipped. */
    public static final int GLASS_TICKS = 20;
    public static final int LIFT_TICKS = 10;
    public static final int SLIDE_TICKS = 20;
    public static final int PLATES_TICKS = 10;
    public static final int LEAST_TICKS = 0;
    public static final int MOST_TICKS = 100;
    /**
     * Clamps a stage length to 0..100 ticks; 0 is kept so that a stage can be skipped.
     */
    public static int ticks(int setting) {
        return Math.max(LEAST_TICKS, Math.min(MOST_TICKS, setting));
    }
    /** How far the lift rises, in hundredths. */
    public static final int LIFT_HUNDREDTHS = 10;
    public static final int LEAST_LIFT = 0;
    public static final int MOST_LIFT = 10;
    /** How far the sides slide, in hundredths. */
    public static final int SLIDE_HUNDREDTHS = 100;
    public static final int LEAST_SLIDE = 0;
    public static final int MOST_SLIDE = 100;
    /** How far the glass swings open, in degrees. */
    public static final int GLASS_DEGREES = 90;
    public static final int LEAST_GLASS_DEGREES = 0;
    public static final int MOST_GLASS_DEGREES = 90;
    /** How far the arms fold, in degrees. */
    public static final int ARMS_DEGREES = 20;
    public static final int LEAST_ARMS_DEGREES = 0;
    public static final int MOST_ARMS_DEGREES = 40;
    public static int armsDegrees(int degrees) {
        return Math.max(LEAST_ARMS_DEGREES, Math.min(MOST_ARMS_DEGREES, degrees));
    }
    public static int glassDegrees(int degrees) {
        return Math.max(LEAST_GLASS_DEGREES, Math.min(MOST_GLASS_DEGREES, degrees));
    }
    public static int slide(int hundredths) {
        return Math.max(LEAST_SLIDE, Math.min(MOST_SLIDE, hundredths));
    }
    public static int lift(int hundredths) {
        return Math.max(LEAST_LIFT, Math.min(MOST_LIFT, hundredths));
    }
    public static final int HUNDREDTHS = 100;
    /** Whether the owner stands within reach; a reach of zero never lets them. */
    public static boolean ownerNear(double distanceSquared, int reach) {
        int solid = reach(reach);
        // Reach is clamped first, then compared squared with the squared distance: a reach of 10
        // accepts a squared distance of up to 100. A negative squared distance is always rejected.
        return solid > 0 && distanceSquared >= 0 && distanceSquared <= (double) solid * solid;
    }

    public static int reach(int blocks) {
        return Math.max(LEAST_REACH, Math.min(MOST_REACH, blocks));
    }

    /** Whether this tick is one of the bay's staggered looks for its owner. */
    public static boolean looks(long gameTime, long stagger) {
        // floorMod keeps the remainder in 0..9 even when gameTime + stagger is negative; different
        // staggers make different bays look on different ticks.
        return Math.floorMod(gameTime + stagger, LOOK_TICKS) == 0L;
    }

    public static int linger(int ticks) {
        return Math.max(LEAST_LINGER, Math.min(MOST_LINGER, ticks));
    }

    /**
     * The bay offers to open when the owner may use it, is near, alive and not
     * spectating, and there is something to swap: a piece in the bay or one worn.
     */
    public static boolean offers(boolean mayUse, boolean near, boolean alive,
            boolean spectator, boolean bayHoldsAny, boolean wearsAnyPiece) {
        return mayUse && near && alive && !spectator && (bayHoldsAny || wearsAnyPiece);
    }

    /** The bay starts opening only from shut. */
    public static boolean opens(boolean open, boolean found) {
        return !open && found;
    }

    /** The bay draws back only when open and its owner has not been found for at least
     *  the linger. */
    public static boolean drawsBack(boolean open, boolean found, long now, long lastFound, int linger) {
        // Uses the clamped linger: with lastFound 100 and linger 20, the bay draws back from now =
        // 120 onward, provided the owner is still not found.
        return open && !found && now - lastFound >= linger(linger);
    }

    /**
     * Per slot, whether armour moves: something is there, and the owner either wears
     * nothing in that slot or wears a suit piece.
     */
    public static boolean[] swaps(boolean[] bayHolds, boolean[] ownerWears,
            boolean[] ownerWearsSuitPiece) {
        // The result has the length of bayHolds, and the other two arrays are indexed by the same
        // slots, so they must be at least that long.
        boolean[] out = new boolean[bayHolds.length];
        for (int slot = 0; slot < out.length; slot++) {
            boolean something = bayHolds[slot] || ownerWears[slot];
            // An owner wearing a piece that is not a suit piece blocks that slot, so non-suit
            // armour is never swapped away.
            boolean mannequinTakes = !ownerWears[slot] || ownerWearsSuitPiece[slot];
            out[slot] = something && mannequinTakes;
        }
        return out;
    }

    /** Whether this bay is this body's to use: a bay with no owner is everyone's. */
    public static boolean mayUse(boolean hasOwner, boolean isOwner) {
        return !hasOwner || isOwner;
    }

    /** Whether any slot moves. */
    public static boolean movesAny(boolean[] swaps) {
        for (boolean moves : swaps) {
            if (moves) {
                return true;
            }
        }
        return false;
    }

    /**
     * How far the whole opening has gone, 0..1. Never opened is 0; with no ticks it
     * jumps straight to open or shut; when shut it runs back from where it had reached.
     */
    public static double offered(boolean open, long openAt, long shutAt, long now, float partial, int total) {
        // A negative openAt marks a bay that has never opened; it reads as fully shut whatever the
        // other arguments are.
        if (openAt < 0L) {
            return 0.0;
        }
        if (total <= 0) {
            return open ? 1.0 : 0.0;
        }
        if (open) {
            return within(((double) (now - openAt) + partial) / total);
        }
        // Closing runs back from the point the opening had reached. With total 60, openAt 0 and
        // shutAt 30, reached is 0.5; at now 45 with partial 0 the result is 0.5 - 15/60 = 0.25. A
        // shutAt earlier than openAt counts as having reached 0.
        double reached = shutAt < openAt ? 0.0 : within((double) (shutAt - openAt) / total);
        return within(reached - ((double) (now - shutAt) + partial) / total);
    }

    /**
     * How far one stage has gone, 0..1, given the whole opening's progress and the
     * stage's start and length in ticks.
     */
    public static float part(double offered, int before, int length, int total) {
        if (total <= 0) {
            return offered >= 1 ? 1 : 0;
        }
        // Converts progress back to ticks. With total 60, glass 20 and lift 10, an offered value
        // of 0.4 is 24 ticks, so the lift stage is (24 - 20) / 10 = 0.4.
        double ticks = offered * total;
        if (length <= 0) {
            // A zero-length stage flips to done once its start tick is reached; the offered > 0
            // test keeps a stage that starts at tick 0 from reading as done while the bay is fully
            // shut.
            return offered > 0 && ticks >= before ? 1 : 0;
        }
        return (float) within((ticks - before) / length);
    }

    /** The progress of the four stages in turn: glass, lift, slide, plates. */
    public static float[] stages(double offered, int glass, int lift, int slide, int plates) {
        // Each length is clamped the same way as in total(), so the stage offsets always add up to
        // the total used for the division.
        int g = ticks(glass);
        int l = ticks(lift);
        int s = ticks(slide);
        int p = ticks(plates);
        int total = g + l + s + p;
        return new float[] {
                part(offered, 0, g, total),
                part(offered, g, l, total),
                part(offered, g + l, s, total),
                part(offered, g + l + s, p, total)
        };
    }

    /** Ticks the whole opening takes. */
    public static int total(int glass, int lift, int slide, int plates) {
        return ticks(glass) + ticks(lift) + ticks(slide) + ticks(plates);
    }

    /** Clamps to 0..1. */
    private static double within(double part) {
        return Math.max(0, Math.min(1, part));
    }
}
