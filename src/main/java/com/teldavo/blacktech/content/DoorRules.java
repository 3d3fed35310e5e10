package com.teldavo.blacktech.content;

import java.util.List;

/**
 * The shape and timing of a sliding door: a two-wide, three-tall panel of six
 * parts that slides open in steps.
 */
public final class DoorRules {

    /** Parts across the door. */
    public static final int WIDTH = 2;

    /** Parts up the door. */
    public static final int HEIGHT = 3;

    /** Parts in one door. */
    public static final int PARTS = WIDTH * HEIGHT;

    /** Steps from shut to fully open. */
    public static final int SLIDE_STEPS = 10;

    /** Ticks per step. */
    public static final int STEP_TICKS = 1;

    /** Ticks a door stands fully open before it may close itself. */
    public static final int CLOSE_AFTER_TICKS = 100;

    /** Width of the door frame's jamb. */
    public static final int JAMB = 2;

    private DoorRules() {
    }

    /** Which way across the door the part stands. */
    public static int column(int part) {
        return part % WIDTH;
    }

    /** And how high up it. */
    public static int row(int part) {
        return part / WIDTH;
    }

    /** The number for a position, or −1 when there is not one. */
    public static int part(int column, int row) {
        if (column < 0 || column >= WIDTH || row < 0 || row >= HEIGHT) return -1;
        return row * WIDTH + column;
    }

    /**
     * The part a given way from this one, in the door's own frame: along the
     * door, or up or down the panel. Off the edge is −1.
     */
    public static int beside(int part, int alongDoor, int upDown) {
        return part(column(part) + alongDoor, row(part) + upDown);
    }

    /** The same part seen from the other edge of the opening. */
    public static int mirrored(int part) {
        return part(WIDTH - 1 - column(part), row(part));
    }

    /** One step toward open or shut, never past either end. */
    public static int next(int slide, boolean open) {
        return open ? Math.min(SLIDE_STEPS, slide + 1) : Math.max(0, slide - 1);
    }

    /** Whether the door still has steps to go toward where it is headed. */
    public static boolean moving(int slide, boolean open) {
        return open ? slide < SLIDE_STEPS : slide > 0;
    }

    /**
     * Whether the door should be open: it follows the power when the power
     * changes, and otherwise keeps what it had.
     */
    public static boolean openByRedstone(boolean open, boolean wasPowered, boolean powered) {
        if (wasPowered == powered) return open;
        return powered;
    }

    /**
     * The clock behind {@link #CLOSE_AFTER_TICKS}. It stops at that value
     * rather than growing further.
     */
    public static int openClock(int openTicks) {
        return Math.min(CLOSE_AFTER_TICKS, Math.max(0, openTicks) + 1);
    }

    /**
     * Whether an automatic, unpowered door that is fully open has stood open
     * long enough to close.
     */
    public static boolean closeDue(boolean auto, boolean powered, int slide, int openTicks) {
        return auto && !powered && slide == SLIDE_STEPS
                && openTicks >= CLOSE_AFTER_TICKS;
    }

    /** Whether the door is shut and fully closed. */
    public static boolean airtight(boolean open, int slide) {
        return !open && slide == 0;
    }

    /** A door can be walked through only once it has slid all the way open. */
    public static boolean passable(int slide) {
        return slide >= SLIDE_STEPS;
    }

    /** How far the panel moves when fully open. */
    public static int panelWidth() {
        return 14;
    }

    /** The panel's offset at this stage of the slide. */
    public static double slid(int slide) {
        return (double) panelWidth() * Math.max(0, Math.min(SLIDE_STEPS, slide)) / SLIDE_STEPS;
    }

    /** The doors this mod builds. */
    public static final List<String> DOORS = List.of(
            "blackened_iron_sliding_door",
            "glass_sliding_door",
            "lattice_sliding_door");

    /** The doors that can be seen through. */
    public static final List<String> SEE_THROUGH = List.of(
            "glass_sliding_door",
            "lattice_sliding_door");
}
