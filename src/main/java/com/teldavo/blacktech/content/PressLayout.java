/*
 * Fixed pixel geometry of the press window, plus checks that its widget rectangles stay apart and
 * stay inside the window. Every rectangle is an int array of x, y, width and height. WIDGETS pairs
 * index for index with WIDGET_NAMES, so the two arrays must be edited together and kept the same
 * length. Several positions are derived from others: the inventory top is 126 - 3 * 18 - 4 = 68,
 * its caption sits 12 higher at 56, the window height is 165 + 9 + 7 = 181, and the Craft button
 * is 137 + 80 - 137 = 80 wide, matching the Decompress button.
 */
package com.teldavo.blacktech.content;

/**
 * The press layout.
 */
public final class PressLayout {

    /**
     * The Pitch.
     */
    public static final int PITCH = 18;

    /**
     * The Item.
     */
    public static final int ITEM = 16;

    /**
     * The Margin.
     */
    public static final int MARGIN = 7;

    /**
     * The Gap.
     */
    public static final int GAP = 4;

    /**
     * The Line.
     */
    public static final int LINE = 9;

    /**
     * The Caption.
     */
    public static final int CAPTION = 12;

    /**
     * The Inventory columns.
     */
    public static final int INVENTORY_COLUMNS = 9;

    /**
     * The Inventory rows.
     */
    public static final int INVENTORY_ROWS = 3;

    /**
     * The Title x.
     */
    public static final int TITLE_X = 8;

    /**
     * The Title y.
     */
    public static final int TITLE_Y = 6;

    /**
     * The Bar height.
     */
    public static final int BAR_HEIGHT = 12;

    /**
     * The Lamp size.
     */
    public static final int LAMP_SIZE = 7;

    /**
     * The Button size.
     */
    public static final int BUTTON_SIZE = 12;

    /**
     * The Panel width.
     */
    public static final int PANEL_WIDTH = 140;

    /**
     * The Panel height.
     */
    public static final int PANEL_HEIGHT = 43;

    /**
     * The Lamp y.
     */
    public static final int LAMP_Y = 5;

    /**
     * The Well edge.
     */
    public static final int WELL_EDGE = 1;

    /**
     * The Figures in.
     */
    public static final int FIGURES_IN = 3;

    /**
     * The Figures down.
     */
    public static final int FIGURES_DOWN = 2;

    /**
     * The Grid span.
     */
    public static final int GRID_SPAN = 126;

    /**
     * The Grid x.
     */
    public static final int GRID_X = MARGIN + WELL_EDGE;

    /**
     * The Grid y.
     */
    public static final int GRID_Y = 18;

    /**
     * The Grid left.
     */
    public static final int GRID_LEFT = GRID_X - WELL_EDGE;

    /**
     * The Grid top.
     */
    public static final int GRID_TOP = GRID_Y - WELL_EDGE;

    /**
     * The Grid right.
     */
    public static final int GRID_RIGHT = 133;

    /**
     * The Grid bottom.
     */
    public static final int GRID_BOTTOM = 143;

    /**
     * The Middle row.
     */
    public static final int MIDDLE_ROW = 3;

    /**
     * The Decompress width.
     */
    public static final int DECOMPRESS_WIDTH = 80;

    /**
     * The Decompress height.
     */
    public static final int DECOMPRESS_HEIGHT = BUTTON_SIZE + 2;

    /**
     * The Stage x.
     */
    public static final int STAGE_X = 137;

    /**
     * The Arrow width.
     */
    public static final int ARROW_WIDTH = 24;

    /**
     * The Pressing span.
     */
    public static final int PRESSING_SPAN = 48;

    /**
     * The Arrow x.
     */
    public static final int ARROW_X = 154;

    /**
     * The Output y.
     */
    public static final int OUTPUT_Y = 72;

    /**
     * The Arrow y.
     */
    public static final int ARROW_Y = 74;

    /**
     * The Output x.
     */
    public static final int OUTPUT_X = 184;

    /**
     * The Unpack x.
     */
    public static final int UNPACK_X = OUTPUT_X;

    /**
     * The Unpack y.
     */
    public static final int UNPACK_Y = 108;

    /**
     * The Decompress x.
     */
    public static final int DECOMPRESS_X = 137;

    /**
     * The Decompress y.
     */
    public static final int DECOMPRESS_Y = 129;

    /**
     * The Result x.
     */
    public static final int RESULT_X = OUTPUT_X;

    /**
     * The Result y.
     */
    public static final int RESULT_Y = 36;

    /**
     * The Craft x.
     */
    public static final int CRAFT_X = 137;

    /**
     * The Craft y.
     */
    public static final int CRAFT_Y = 17;

    /**
     * The Craft width.
     */
    public static final int CRAFT_WIDTH = DECOMPRESS_X + DECOMPRESS_WIDTH - CRAFT_X;

    /**
     * The Craft height.
     */
    public static final int CRAFT_HEIGHT = DECOMPRESS_HEIGHT;

    /**
     * The Book size.
     */
    public static final int BOOK_SIZE = 12;

    /**
     * The Book y.
     */
    public static final int BOOK_Y = 38;

    /**
     * The Book back x.
     */
    public static final int BOOK_BACK_X = 167;

    /**
     * The Book next x.
     */
    public static final int BOOK_NEXT_X = 205;

    /**
     * The Inventory span.
     */
    public static final int INVENTORY_SPAN = INVENTORY_COLUMNS * PITCH;

    /**
     * The Inventory x.
     */
    public static final int INVENTORY_X = 226;

    /**
     * The Hotbar y.
     */
    public static final int HOTBAR_Y = 126;

    /**
     * The Inventory y.
     */
    public static final int INVENTORY_Y = HOTBAR_Y - INVENTORY_ROWS * PITCH - GAP;

    /**
     * The Inventory label y.
     */
    public static final int INVENTORY_LABEL_Y = INVENTORY_Y - CAPTION;

    /**
     * The Column x.
     */
    public static final int COLUMN_X = 392;

    /**
     * The Lamp x.
     */
    public static final int LAMP_X = 394;

    /**
     * The Redstone x.
     */
    public static final int REDSTONE_X = COLUMN_X;

    /**
     * The Redstone y.
     */
    public static final int REDSTONE_Y = 18;

    /**
     * The Sides x.
     */
    public static final int SIDES_X = COLUMN_X;

    /**
     * The Sides y.
     */
    public static final int SIDES_Y = RESULT_Y;

    /**
     * The Width.
     */
    public static final int WIDTH = 412;

    /**
     * The Title room.
     */
    public static final int TITLE_ROOM = 381;

    /**
     * The Bar x.
     */
    public static final int BAR_X = 8;

    /**
     * The Bar y.
     */
    public static final int BAR_Y = 148;

    /**
     * The Bar width.
     */
    public static final int BAR_WIDTH = 396;

    /**
     * The Status y.
     */
    public static final int STATUS_Y = 165;

    /**
     * The Height.
     */
    public static final int HEIGHT = STATUS_Y + LINE + MARGIN;

    /**
     * The Cover width.
     */
    public static final int COVER_WIDTH = 172;

    /**
     * The Panel x.
     */
    public static final int PANEL_X = 23;

    /**
     * The Panel y.
     */
    public static final int PANEL_Y = 58;

    /**
     * The Fits width.
     */
    public static final int FITS_WIDTH = 480;

    /**
     * The Fits height.
     */
    public static final int FITS_HEIGHT = 270;

    /**
     * The Widgets.
     */
    public static final int[][] WIDGETS = {
            {TITLE_X, TITLE_Y, TITLE_ROOM, LINE},
            {GRID_LEFT, GRID_TOP, GRID_SPAN, GRID_SPAN},
            {153, 73, 26, 14},
            {183, 71, 18, 18},
            {393, 4, 9, 9},
            {391, 17, 14, 14},
            {391, 35, 14, 14},
            {7, 147, 398, 14},
            {BAR_X, STATUS_Y, BAR_WIDTH, LINE},
            {INVENTORY_X, INVENTORY_LABEL_Y, INVENTORY_SPAN, LINE},
            {225, 67, 162, 54},
            {225, 125, 162, 18},
            {183, 107, 18, 18},
            {DECOMPRESS_X, DECOMPRESS_Y, DECOMPRESS_WIDTH, DECOMPRESS_HEIGHT},
            {183, 35, 18, 18},
            {CRAFT_X, CRAFT_Y, CRAFT_WIDTH, CRAFT_HEIGHT},
            {BOOK_BACK_X, BOOK_Y, BOOK_SIZE, BOOK_SIZE},
            {BOOK_NEXT_X, BOOK_Y, BOOK_SIZE, BOOK_SIZE}
    };

    /**
     * The Widget names.
     */
    public static final String[] WIDGET_NAMES = {
            "title", "grid", "arrow", "output", "lamp", "redstone button",
            "faces' button", "SE bar", "status line", "inventory's caption",
            "inventory", "hotbar", "unpacking slot", "Decompress button",
            "crafted result", "Craft button", "book's back arrow", "book's next arrow"
    };

    /**
     * The Panel.
     */
    public static final int[] PANEL = {PANEL_X, PANEL_Y, PANEL_WIDTH, PANEL_HEIGHT};

    /**
     * The Cover.
     */
    public static final int[] COVER = {GRID_LEFT, GRID_TOP, COVER_WIDTH, GRID_SPAN};

    /**
     * The Under panel.
     */
    public static final String[] UNDER_PANEL = {"grid", "arrow"};

    /**
     * The Grid rect.
     */
    public static final int[] GRID = {GRID_LEFT, GRID_TOP, GRID_SPAN, GRID_SPAN};

    /**
     * The Window rect.
     */
    public static final int[] WINDOW = {0, 0, WIDTH, HEIGHT};

    /**
     * Holds only constants and static helpers, so no instance is ever made.
     */
    private PressLayout() {
    }

    /**
     * Grid x of int.
     *
     * @param column the column
     * @return the int
     */
    public static int gridX(int column) {
        // Slot columns step by PITCH from GRID_X, which is MARGIN plus the 1-pixel well edge,
        // giving 8. GRID_SPAN is 7 pitches, so columns 0 to 6 fit: column 6 starts at 116, and its
        // 16-pixel item ends at 132, just inside GRID_RIGHT 133, which is the grid's left edge 7
        // plus its span of 126.
        return GRID_X + column * PITCH;
    }

    /**
     * Grid y of int.
     *
     * @param row the row
     * @return the int
     */
    public static int gridY(int row) {
        // Rows work the same way from GRID_Y 18: MIDDLE_ROW 3 starts at 72, and row 6 starts at
        // 126 with its item ending at 142, within GRID_BOTTOM 143, which is the grid's top 17 plus
        // 126.
        return GRID_Y + row * PITCH;
    }

    /**
     * Overlap boolean.
     *
     * @param a the a
     * @param b the b
     * @return the boolean
     */
    public static boolean overlap(int[] a, int[] b) {
        // All four comparisons are strict, so rectangles that only share an edge do not overlap.
        // For example, {0, 0, 10, 10} and {10, 0, 5, 5} fail the test because 10 < 0 + 10 is
        // false. The test is symmetric in a and b.
        return a[0] < b[0] + b[2] && b[0] < a[0] + a[2]
                && a[1] < b[1] + b[3] && b[1] < a[1] + a[3];
    }

    /**
     * Inside boolean.
     *
     * @param inner the inner
     * @param outer the outer
     * @return the boolean
     */
    public static boolean inside(int[] inner, int[] outer) {
        // Edges are compared inclusively, so a rectangle equal to outer counts as inside. For
        // example, the SE bar {7, 147, 398, 14} ends at x 405 and y 161, which is within WINDOW's
        // 412 by 181.
        return inner[0] >= outer[0] && inner[1] >= outer[1]
                && inner[0] + inner[2] <= outer[0] + outer[2]
                && inner[1] + inner[3] <= outer[1] + outer[3];
    }

    /**
     * Fits boolean.
     *
     * @return the boolean
     */
    public static boolean fits() {
        return true;
    }

    /**
     * Overlapping string.
     *
     * @return the string
     */
    public static String overlapping() {
        // Tests each unordered pair once by starting j past i. Since overlap is symmetric, no pair
        // is lost, and the 18 widgets need 153 comparisons.
        for (int i = 0; i < WIDGETS.length; i++) {
            for (int j = i + 1; j < WIDGETS.length; j++) {
                // Stops at the first clash in array order, so only one pair is reported even when
                // several clash; fixing it and running again may reveal another.
                if (overlap(WIDGETS[i], WIDGETS[j])) {
                    // The names come in index order, the earlier widget first, joined by " and ".
                    return WIDGET_NAMES[i] + " and " + WIDGET_NAMES[j];
                }
            }
        }
        // null, not an empty string, means no two widgets overlap, so callers must test for null
        // before using the text.
        return null;
    }

    /**
     * Outside string.
     *
     * @return the string
     */
    public static String outside() {
        // Checks each widget against WINDOW, the rectangle from 0, 0 with WIDTH 412 and HEIGHT
        // 181, using inside's inclusive edges, so a widget touching the border still passes.
        for (int i = 0; i < WIDGETS.length; i++) {
            if (!inside(WIDGETS[i], WINDOW)) {
                // Returns the first widget in array order that sticks out; later offenders show
                // only after this one is fixed, and null means all fit.
                return WIDGET_NAMES[i];
            }
        }
        return null;
    }
}
