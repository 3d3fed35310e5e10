/*
 * Clamps the numbers used to place spread prefabs and converts between chunk coordinates and
 * placement cells. spacing keeps a cell side within 10..200. separation keeps the blocked margin
 * below that side, and room is the span left over for a random offset. cell and chunkOf turn a
 * chunk into its cell and back. Every method clamps the spacing it is given itself, so callers may
 * pass raw values, and known accepts only the three location names.
 */
package com.teldavo.blacktech.content;

/**
 * The prefab rules.
 */
public final class PrefabRules {

    /**
     * The Surface.
     */
    public static final String SURFACE = "surface";

    /**
     * The Void.
     */
    public static final String VOID = "void";

    /**
     * The Nether.
     */
    public static final String NETHER = "nether";

    /**
     * The Surface spacing.
     */
    public static final int SURFACE_SPACING = 30;

    /**
     * The Void spacing.
     */
    public static final int VOID_SPACING = 20;

    /**
     * The Nether spacing.
     */
    public static final int NETHER_SPACING = 30;

    /**
     * The Surface separation.
     */
    public static final int SURFACE_SEPARATION = 10;

    /**
     * The Void separation.
     */
    public static final int VOID_SEPARATION = 10;

    /**
     * The Nether separation.
     */
    public static final int NETHER_SEPARATION = 10;

    /**
     * The Spacing least.
     */
    public static final int SPACING_LEAST = 10;

    /**
     * The Spacing most.
     */
    public static final int SPACING_MOST = 200;

    /**
     * The Separation least.
     */
    public static final int SEPARATION_LEAST = 0;

    /**
     * The Separation most.
     */
    public static final int SEPARATION_MOST = 190;

    private PrefabRules() {
    }

    /**
     * Spacing int.
     *
     * @param asked the asked
     * @return the int
     */
    public static int spacing(int asked) {
        return Math.max(SPACING_LEAST, Math.min(SPACING_MOST, asked));
    }

    /**
     * Separation int.
     *
     * @param asked   the asked
     * @param spacing the spacing
     * @return the int
     */
    public static int separation(int asked, int spacing) {
        int side = spacing(spacing);
        // The cap is side - 1, so separation always stays strictly below spacing: for asked 15 and
        // spacing 12 the cap is min(190, 11) = 11 and the result is 11, while a negative ask
        // becomes 0.
        return Math.max(SEPARATION_LEAST, Math.min(Math.min(SEPARATION_MOST, side - 1), asked));
    }

    /**
     * Cell int.
     *
     * @param chunk   the chunk
     * @param spacing the spacing
     * @return the int
     */
    public static int cell(int chunk, int spacing) {
        // floorDiv rounds toward negative infinity, so chunk -1 with spacing 30 falls in cell -1;
        // plain division would give 0 and merge the cells on either side of the origin.
        return Math.floorDiv(chunk, spacing(spacing));
    }

    /**
     * Chunk of int.
     *
     * @param cell    the cell
     * @param spacing the spacing
     * @param offset  the offset
     * @return the int
     */
    public static int chunkOf(int cell, int spacing, int offset) {
        return cell * spacing(spacing) + offset;
    }

    /**
     * Room int.
     *
     * @param spacing    the spacing
     * @param separation the separation
     * @return the int
     */
    public static int room(int spacing, int separation) {
        int side = spacing(spacing);
        // Because separation is below side, room is always at least 1; spacing 30 with separation
        // 10 leaves 20.
        return side - separation(separation, side);
    }

    /**
     * Known boolean.
     *
     * @param where the where
     * @return the boolean
     */
    public static boolean known(String where) {
        return SURFACE.equals(where) || VOID.equals(where) || NETHER.equals(where);
    }
}
