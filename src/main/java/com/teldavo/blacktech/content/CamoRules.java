/*
 * Holds the plain-number rules behind painting a block, making a block wear another block's look,
 * and the lens, so callers pass in booleans and ints and get back codes. readPaint and readBrush
 * read saved numbers back. brushOf, dyeOf and placeOf split a screen button id into a brush plus a
 * dye or place. struck, drawn and lensPressed turn a situation into one of the outcome constants.
 * No state is kept: every member is static, and every method depends only on its arguments.
 */
package com.teldavo.blacktech.content;

import java.util.Arrays;
import java.util.List;

/**
 * The rules of painting a block, of a block wearing another block's look,
 * and of the lens, with none of the Minecraft types around them.
 */
public final class CamoRules {
    private CamoRules() {
    }

    // ---- paint -------------------------------------------------------------

    /** No paint. */
    public static final int NO_PAINT = -1;

    /** How many paints there are. */
    public static final int PAINTS = 16;

    public static final int PAINT_TINT = 1000;

    public static boolean paint(int dye) {
        // Valid dyes are 0 to 15, so both NO_PAINT (-1) and 16 fail.
        return dye >= 0 && dye < PAINTS;
    }

    /** What a stored number means: a colour, or unpainted for anything else. */
    public static int readPaint(int stored) {
        // A stored 16 or -5 reads as NO_PAINT and a stored 4 stays 4, so a bad saved number drops
        // the paint instead of failing.
        return paint(stored) ? stored : NO_PAINT;
    }

    // ---- brushes and buttons -----------------------------------------------

    public static final int BRUSH_FACES = 0;
    public static final int BRUSH_PAINT = 1;
    public static final int BRUSH_WEAR = 2;
    public static final int BRUSH_CLEAR = 3;

    /** What a stored number means as a brush; anything unknown reads as the faces brush. */
    public static int readBrush(int stored) {
        // Only 0 to 3 survive, so a stored 7 reads as BRUSH_FACES.
        return stored >= BRUSH_FACES && stored <= BRUSH_CLEAR ? stored : BRUSH_FACES;
    }

    /** The screen's button ids. */
    public static final int BUTTON_FACES = 0;
    public static final int BUTTON_CLEAR = 1;
    /**
     * Paint buttons run from 10 to 25, one per dye, and wear buttons from 30 to 70, one per
     * place. The two ranges and the ids 0 and 1 never overlap, and all fit the game's one-byte
     * button press.
     */
    public static final int BUTTON_PAINT_FIRST = 10;
    public static final int BUTTON_WEAR_FIRST = 30;

    /** The places a wear button can name; the last one is the off hand. */
    public static final int PLACES = 41;

    /**
     * Place 40 is the off hand, so wearButton(OFF_HAND_PLACE) is 70, the last wear button.
     */
    public static final int OFF_HAND_PLACE = PLACES - 1;

    public static final int MOST_CHOICES = 40;

    /** What striking a block with a brush does: nothing. */
    public static final int STRUCK_NOTHING = 0;
    /** It painted the block. */
    public static final int STRUCK_PAINTED = 1;
    /** The block now wears a look. */
    public static final int STRUCK_WORN = 2;
    /** It cleared the look the block wore. */
    public static final int STRUCK_CLEARED = 3;
    /** The block is not whole, so it cannot wear a look. */
    public static final int STRUCK_NOT_WHOLE = 4;
    /** The block already wore a look, which was taken off. */
    public static final int STRUCK_TAKEN_OFF = 5;
    /** Clearing a block that wears nothing. */
    public static final int STRUCK_BARE = 6;

    public static int paintButton(int dye) {
        // The inverse of dyeOf for dyes 0 to 15: dye 3 gives button 13. No range check is made
        // here.
        return BUTTON_PAINT_FIRST + dye;
    }

    public static int wearButton(int place) {
        return BUTTON_WEAR_FIRST + place;
    }

    /** The brush a button picks, or -1 for a number that is not a brush. */
    public static int brushOf(int button) {
        return switch (button) {
            case BUTTON_FACES -> BRUSH_FACES;
            case BUTTON_CLEAR -> BRUSH_CLEAR;
            // Buttons 2 to 9, 26 to 29 and 71 up fall through to -1. For example, 13 picks the
            // paint brush and 70 the wear brush.
            default -> button >= BUTTON_PAINT_FIRST && button < BUTTON_PAINT_FIRST + PAINTS ? BRUSH_PAINT
                    : button >= BUTTON_WEAR_FIRST && button < BUTTON_WEAR_FIRST + PLACES ? BRUSH_WEAR
                    : -1;
        };
    }

    public static int dyeOf(int button) {
        // Checking the brush first keeps a wear button from being read as a dye: 13 gives dye 3,
        // while 35 gives NO_PAINT.
        return brushOf(button) == BRUSH_PAINT ? button - BUTTON_PAINT_FIRST : NO_PAINT;
    }

    public static int placeOf(int button) {
        // A button that is not a wear button gives -1, spelled NO_FRONT here; 70 gives place 40.
        return brushOf(button) == BRUSH_WEAR ? button - BUTTON_WEAR_FIRST : NO_FRONT;
    }

    // ---- wearing -----------------------------------------------------------

    /** Whether a block's look can be worn: not air, whole, drawn by its model, and not working. */
    public static boolean wearable(boolean air, boolean whole, boolean choice, boolean worked) {
        // All four must hold, so a working block is refused even when it is whole and drawn by its
        // model.
        return !air && whole && choice && !worked;
    }

    /** Only a whole block can wear a look. */
    public static boolean canWear(boolean whole) {
        return whole;
    }

    /** What striking a block with a brush does. */
    public static int struck(int brush,
                             boolean whole, boolean camoBelow, boolean wearerLeft) {
        return switch (brush) {
            case BRUSH_FACES -> STRUCK_NOTHING;
            // Wholeness is checked before camoBelow, so striking a part block that already wears a
            // look gives STRUCK_NOT_WHOLE, not STRUCK_TAKEN_OFF.
            case BRUSH_WEAR -> !canWear(whole) ? STRUCK_NOT_WHOLE
                    : camoBelow ? STRUCK_TAKEN_OFF : STRUCK_WORN;
            // Clearing ignores whole and camoBelow and depends only on wearerLeft.
            case BRUSH_CLEAR -> wearerLeft ? STRUCK_CLEARED : STRUCK_BARE;
            // The paint brush also gives STRUCK_TAKEN_OFF when camoBelow is set, instead of
            // painting.
            case BRUSH_PAINT -> camoBelow ? STRUCK_TAKEN_OFF : STRUCK_PAINTED;
            default -> STRUCK_NOTHING;
        };
    }

    /** Whether that outcome leaves the block wearing nothing. */
    public static boolean leavesBare(int struck) {
        // Only these two outcomes count; STRUCK_WORN, STRUCK_PAINTED and the rest return false.
        return struck == STRUCK_CLEARED || struck == STRUCK_TAKEN_OFF;
    }

    /**
     * What a block draws: nothing when hidden, else the look it wears,
     * else its paint, else its own look.
     */
    public static int drawn(boolean seeThrough, boolean worn, boolean painted) {
        // The order of checks sets precedence: seeThrough with worn still gives DRAW_NOTHING, and
        // worn with painted gives DRAW_WORN.
        if (seeThrough) {
            return DRAW_NOTHING;
        }
        if (worn) {
            return DRAW_WORN;
        }
        return painted ? DRAW_PAINTED : DRAW_OWN;
    }

    public static final int DRAW_OWN = 0;
    /** Nothing is drawn. */
    public static final int DRAW_NOTHING = 1;
    public static final int DRAW_WORN = 2;
    public static final int DRAW_PAINTED = 3;

    /** The face opposite the given one. */
    public static int opposite(int on) {
        // Flipping the low bit pairs faces 0 with 1, 2 with 3 and 4 with 5, so opposite(3) is 2
        // and opposite(2) is 3.
        return on ^ 1;
    }

    /**
     * The order faces are tried in after the opposite of the front, with faces 0 and 1 last.
     */
    private static final int[] AROUND = {2, 3, 4, 5, 0, 1};

    /**
     * The faces to look at: the one opposite the front first, then the rest
     * around, skipping the front and its opposite; all six when there is no front.
     */
    public static int[] lookOrder(int front) {
        // Any front outside 0 to 5, such as NO_FRONT, counts as no front, and then all six faces
        // are returned in AROUND order.
        boolean whole = front >= 0 && front < FACES;
        int[] order = new int[FACES];
        int count = 0;
        if (whole) {
            order[count++] = opposite(front);
        }
        for (int around : AROUND) {
            // Trace for front 2: its opposite 3 goes first, then 2 and 3 are skipped from AROUND,
            // giving [3, 4, 5, 0, 1].
            if (!whole || (around != front && around != opposite(front))) {
                order[count++] = around;
            }
        }
        // Trimming drops the unused tail, so a real front yields five faces and no front yields
        // six.
        return Arrays.copyOf(order, count);
    }

    // ---- a working lens ------------------------------------------------------

    public static final int LENS_EVERY_TICKS = 20;
    public static final long LENS_FE_A_SECOND = 200L;

    /** A front is one of the six faces. */
    public static final int FACES = 6;

    public static final int NO_FRONT = -1;

    /** The machine statuses that mean it has no power. */
    public static final List<String> UNPOWERED = List.of("no_power", "no_se", "no_ise", "waiting_power", "short",
            "emitter_empty", "emitter_short", "holo_no_fe", "holo_no_se");

    /** What pressing the lens button does. */
    public static final int LENS_SET = 1;
    public static final int LENS_TAKEN = 2;
    public static final int LENS_NONE_CARRIED = 3;
    public static final int LENS_NOT_WHOLE = 4;

    /** Whether a status means the machine is powered; no status counts as powered. */
    public static boolean powered(String status) {
        // A null status counts as powered, and so does any string not in UNPOWERED; "short", for
        // example, is unpowered.
        return status == null || !UNPOWERED.contains(status);
    }

    /** Whether the lens works: it is set, the machine is powered, and the block is whole. */
    public static boolean lensWorks(boolean lens, boolean powered, boolean wholeBlock) {
        // All three must hold; the wholeness test goes through canWear, so it follows the same
        // rule as wearing a look.
        return lens && powered && canWear(wholeBlock);
    }

    /** A set lens is taken out; otherwise a carried lens is set, on a whole block only. */
    public static int lensPressed(boolean set, boolean carried, boolean wholeBlock) {
        // Taking the lens out is checked first, so a set lens comes out even from a block that is
        // not whole.
        if (set) {
            return LENS_TAKEN;
        }
        if (!canWear(wholeBlock)) {
            return LENS_NOT_WHOLE;
        }
        // On a whole block with no lens set, the outcome depends only on whether one is carried.
        return carried ? LENS_SET : LENS_NONE_CARRIED;
    }
}
