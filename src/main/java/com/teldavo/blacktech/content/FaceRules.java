/*
 * Pure helpers for drawing a machine's faces. For each of four kinds (items, liquids, gases,
 * energy), a face shows none, in, out or both, and these helpers build such a show from a pair of
 * take/give flags or a side mode. They also combine shows and map a show to a colour and a packed
 * ARGB value. Shows are two-bit values with IN and OUT as separate bits, so BOTH is their OR, and
 * shown reads any value outside 0..3 as NONE. Each kind also owns a fixed quarter of the face,
 * laid out as a 2×2 grid through column, row and quarterStart.
 */
package com.teldavo.blacktech.content;

import java.util.List;

/**
 * What a machine shows on one of its faces, for each kind it moves — pure, so
 * the game can be asked a few questions without it.
 */
public final class FaceRules {
    private FaceRules() {}

    // The kinds a face can show, each in its own quarter of the face.
    public static final int ITEMS = 0;
    public static final int LIQUIDS = 1;
    public static final int GASES = 2;
    public static final int ENERGY = 3;
    public static final int KINDS = 4;

    public static final List<String> KIND_NAMES = List.of("items", "liquids", "gases", "energy");

    // What a face shows: nothing, that the machine takes there, that it gives there, or both.
    public static final int NONE = 0, IN = 1, OUT = 2, BOTH = 3, SHOWS = 4;

    public static final List<String> SHOW_NAMES = List.of("none", "in", "out", "both");

    /** The colour each show is drawn in, in {@link #SHOW_NAMES} order. */
    public static final int GREY = 0x909090;
    public static final int RED = 0xD04040;
    public static final int BLUE = 0x4070E0;
    public static final int PURPLE = 0xA050D0;

    /** What a face shows: the machine takes at it / gives at it / both. */
    public static int show(boolean takesAtIt, boolean givesAtIt) {
        // Example: taking only gives 1 (IN); taking and giving gives 1 | 2 = 3 (BOTH).
        return (takesAtIt ? IN : 0) | (givesAtIt ? OUT : 0);
    }

    /**
     * Whether a machine has anything to show at its faces: either its faces
     * can be set, or at least one of them shows something.
     */
    public static boolean handles(int[] shows, boolean allFaces) {
        // When the faces can be set, the machine counts as handling them even if shows is null or
        // every entry is NONE.
        if (allFaces) {
            return true;
        }
        if (shows == null) {
            return false;
        }
        for (int show : shows) {
            if (shown(show) != NONE) {
                return true;
            }
        }
        return false;
    }

    /** What two shows amount to together. */
    public static int union(int a, int b) {
        // Out-of-range inputs become NONE first, so union(IN, 9) is IN; the mask keeps the result
        // inside 0..3.
        return (shown(a) | shown(b)) & BOTH;
    }

    /** The value itself when it is a show, otherwise {@link #NONE}. */
    public static int shown(int value) {
        return value >= 0 && value < SHOWS ? value : NONE;
    }

    /** A machine's side mode as a show: mode 1 takes, mode 2 gives, anything else shows nothing. */
    public static int fromMode(int mode) {
        return mode == 1 ? IN : mode == 2 ? OUT : NONE;
    }

    public static boolean takes(int value) {
        return (shown(value) & IN) != 0;
    }

    public static boolean gives(int value) {
        return (shown(value) & OUT) != 0;
    }

    private static final int[] COLOURS = {0x909090, 0xD04040, 0x4070E0, 0xA050D0};

    public static final List<String> COLOUR_NAMES = List.of("grey", "red", "blue", "purple");

    public static int colour(int show) {
        // Passing through shown keeps the index inside the four-entry table, so a bad show draws
        // grey rather than throwing.
        return COLOURS[shown(show)];
    }

    /** The alphas face colours are drawn with. */
    public static final int OVERLAY_ALPHA = 144;
    public static final int WINDOW_ALPHA = 112;

    /** Colour with an alpha, clamped to 0..255, in its top byte. */
    public static int argb(int show, int overlayAlpha) {
        // Example: an alpha of 300 clamps to 255. Shifting it into the top byte sets the sign bit,
        // so the packed value is a negative int.
        return (Math.max(0, Math.min(255, overlayAlpha)) << 24) | colour(show);
    }

    /**
     * Where a kind's quarter of a face lies: the four quarters form a 2×2
     * grid, the kind choosing the column and the row.
     */
    public static int column(int kind) {
        return Math.floorMod(kind, 2);
    }

    public static int row(int kind) {
        // Kinds wrap modulo KINDS first, so ENERGY (3) lands in column 1, row 1, and a kind of 5
        // acts like LIQUIDS, in column 1, row 0.
        return Math.floorMod(kind, KINDS) / 2;
    }

    /** A quarter's start, size and the gap between quarters, in sixteenths of a face. */
    public static final double QUARTER_FROM = 1;
    public static final double QUARTER_SIZE = 6.5;
    public static final double QUARTER_GAP = 1;

    public static double quarterStart(int place) {
        // Place 0 starts at 1; place 1 starts at 1 + 7.5 = 8.5 and ends at 15, leaving one
        // sixteenth at each edge and one between the quarters.
        return QUARTER_FROM + Math.floorMod(place, 2) * (QUARTER_SIZE + QUARTER_GAP);
    }

    /**
     * Which side a wrench turns: 0 for items, 1 for energy, -1 when neither can
     * be turned. Items come first, or energy first while sneaking.
     */
    public static int wrenchKind(int itemsHeld, int energyHeld, boolean sneaking) {
        // Only zero counts as holding nothing, so negative amounts count as held.
        boolean items = itemsHeld != 0;
        boolean energy = energyHeld != 0;
        // Sneaking only swaps the priority. With both held, not sneaking gives 0 and sneaking
        // gives 1.
        if (sneaking) {
            return energy ? 1 : items ? 0 : -1;
        }
        return items ? 0 : energy ? 1 : -1;
    }
}
