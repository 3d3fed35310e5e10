/*
 * Builds the relative places each multiblock diagram needs and decides how each place is drawn
 * against what occupies it. Shaped multiblocks hand both their places and their fit test to
 * WorksRules. The reservoir, turbine, array and grand battery build fixed prints here and are
 * matched against the kind numbers checked in fits and empty. A renderer combines fits and empty
 * through show and drawsBlock for each place, and uses layers, layerNumber, shownLayer and drawn
 * to limit drawing to one height at a time. Everything is static and only reads its arguments, and
 * the fixed prints are returned unmodifiable.
 */
package com.teldavo.blacktech.content;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

/**
 * Holographic build diagrams for the multiblocks: every place a multiblock needs, with the
 * block kind it takes, plus the rules for how each place is shown against what is really there.
 * <ul>
 *   <li><b>shaped</b> multiblocks take their places from {@code WorksRules.shape};</li>
 *   <li>the others (reservoir, turbine, array, grand battery) have fixed prints built here.</li>
 * </ul>
 */
public final class ImageRules {
    private ImageRules() {}

    public static final String BLAST_FURNACE = "blast_furnace";
    public static final String ELECTROLYSIS_HALL = "electrolysis_hall";
    public static final String ARC_FURNACE = "arc_furnace";
    public static final String DISTILLATION_COLUMN = "distillation_column";
    public static final String CHAMBER = "cultivation_chamber";
    public static final String RESERVOIR = "qi_reservoir";
    public static final String TURBINE = "spirit_turbine";
    public static final String ARRAY = "celestial_array";
    public static final String GRAND = "grand_qi_battery";

    /** Every multiblock a diagram can be drawn for. */
    public static final List<String> MULTIBLOCKS = List.of(
        BLAST_FURNACE, ELECTROLYSIS_HALL, ARC_FURNACE, DISTILLATION_COLUMN, CHAMBER,
        RESERVOIR, TURBINE, ARRAY, GRAND);

    // What a place in a fixed print takes ('.' means air).
    public static final char FRAME = 'F';
    public static final char WALL = 'W';
    public static final char POWER = 'P';
    public static final char CELL = 'L';
    public static final char VENT = 'E';
    public static final char SHAFT = 'S';
    public static final char COMPLEX = 'X';
    public static final char COIL = 'O';
    public static final char MIRROR = 'M';
    public static final char BATTERY = 'B';

    public static final int NOT_A_BATTERY = 0;
    public static final int BATTERY_FITS = 1;
    public static final int BATTERY_OTHER = 2;

    /** The three {@link #show} verdicts. */
    /** Nothing drawn. */
    public static final int NOTHING = 0;
    /** An empty place still to be filled. */
    public static final int HOLLOW = 1;
    /** A place holding the wrong block. */
    public static final int WRONG = 2;
    /** No single layer shown &mdash; draw the whole diagram. */
    public static final int NO_LAYER = -2147483648;

    public static final int HOLLOW_ALPHA = 90;
    public static final int OUTLINE_PERCENT = 50;
    public static final int WRONG_WASH_PERCENT = 40;
    public static final int REACH = 20;
    public static final int REFRESH_TICKS = 10;
    public static final int MOST_DRAWN = 2000;

    /** True for the multiblocks whose places come from {@code WorksRules.shape}. */
    public static boolean shaped(String multiblock) {
        // Any id that WorksRules.shape knows counts as shaped. image, fits and empty all test this
        // before their fixed-print switches.
        return WorksRules.shape(multiblock) != null;
    }

    /** Every place of {@code multiblock}'s diagram; empty for {@code null} or an unknown id. */
    public static List<WorksRules.Place> image(String multiblock) {
        // Only image guards against a null id; it returns an empty list before any lookup.
        if (multiblock == null) return List.of();
        if (shaped(multiblock)) {
            return WorksRules.places(WorksRules.shape(multiblock));
        }
        return switch (multiblock) {
            case RESERVOIR -> reservoir();
            case TURBINE -> turbine();
            case ARRAY -> array();
            case GRAND -> grand();
            default -> List.of();
        };
    }

    // The fixed prints, relative to the controller at the origin (up = y).

    static List<WorksRules.Place> reservoir() {
        // A cube with side 3 and edge 1, boxed from corner (-1, -1, 0) with size 3 each way. The
        // loops run upward, then toward, then sideways.
        int side = 3;
        int edge = side / 2;
        FormationRules.Box box = new FormationRules.Box(-edge, -edge, 0, side, side, side);
        List<WorksRules.Place> places = new ArrayList<>();
        for (int up = box.y(); up <= box.maxY(); up++)
            for (int toward = box.z(); toward <= box.maxZ(); toward++)
                for (int side2 = box.x(); side2 <= box.maxX(); side2++) {
                    if (side2 == 0 && up == 0 && toward == 0) continue; // the controller's own block
                    // FormationRules.place classifies the position: 1 becomes FRAME, 2 becomes
                    // WALL, and any other value becomes CELL.
                    int place = FormationRules.place(box, side2, up, toward);
                    char takes = place == 1 ? FRAME
                        : place == 2 ? WALL : CELL;
                    places.add(new WorksRules.Place(side2, up, toward, takes));
                }
        return Collections.unmodifiableList(places);
    }

    static List<WorksRules.Place> turbine() {
        int side = 5;
        // top = mostShafts(5) + 4 and last = top - 3. If mostShafts gives M, the centre column is
        // a wall at row 0, shafts on rows 1..M, the complex at M+1, a coil at M+2, and the vent at
        // the top row M+3.
        int top = TurbineRules.mostShafts(side) + 5 - 1;
        int center = side / 2;
        int last = top - 3;                              // the complex row; coils above it
        List<WorksRules.Place> places = new ArrayList<>();
        for (int up = 0; up < top; up++)
            for (int toward = 0; toward < side; toward++)
                for (int side2 = 0; side2 < side; side2++) {
                    // Converts loop indices to controller-relative coordinates. The controller is
                    // the centre column (side2 = 2), one row up (up = 1), on the toward = 0 face.
                    int x = side2 - center, y = up - 1, z = toward;
                    if (x == 0 && y == 0 && z == 0) continue; // the controller's own block
                    // Counts how many axes sit on an outer row. Two or three means an edge or
                    // corner and gives FRAME; one means a face; zero means the interior. For
                    // example, side2 0, up 0, toward 2 gives 2, so FRAME.
                    int edges = (side2 == 0 || side2 == side - 1 ? 1 : 0) + (up == 0 || up == top - 1 ? 1 : 0)
                        + (toward == 0 || toward == side - 1 ? 1 : 0);
                    char takes;
                    if (edges >= 2) takes = FRAME;
                    else if (edges == 1) {
                        // The vent sits at the centre of the top face. The power port sits on the
                        // back face (toward = 4) at the controller's height.
                        takes = up == top - 1 && side2 == center && toward == center ? VENT
                            : up == 1 && side2 == center && toward == side - 1 ? POWER
                            : WALL;
                    } else if (side2 == center && toward == center) {
                        // Interior places off the centre column below the complex row must be air
                        // ('.'); those beside the complex and coils are left out.
                        takes = up < last ? SHAFT
                            : up == last ? COMPLEX : COIL;
                    } else if (up < last) takes = '.';
                    else continue;                       // inner places beside the complex and coils are left out
                    places.add(new WorksRules.Place(x, y, z, takes));
                }
        return Collections.unmodifiableList(places);
    }

    static List<WorksRules.Place> array() {
        List<WorksRules.Place> places = new ArrayList<>();
        // Eight MIRROR places ring the controller on its own height, with x and z each running
        // from -1 to 1.
        for (int toward = -1; toward <= 1; toward++)
            for (int side = -1; side <= 1; side++) {
                if (side == 0 && toward == 0) continue; // the controller's own block
                places.add(new WorksRules.Place(side, 0, toward, MIRROR));
            }
        return Collections.unmodifiableList(places);
    }

    static List<WorksRules.Place> grand() {
        // A battery in every octant but the controller's own (octant 0).
        List<WorksRules.Place> places = new ArrayList<>();
        for (int octant = 1; octant < 8; octant++)
            places.add(new WorksRules.Place(FormationRules.octantX(octant),
                FormationRules.octantY(octant), FormationRules.octantZ(octant), BATTERY));
        return Collections.unmodifiableList(places);
    }

    /** Whether a block of {@code kind} fits a place that takes {@code takes}. */
    public static boolean fits(String multiblock, char takes, int kind) {
        // For shaped multiblocks, kind is cast to a char and compared by WorksRules.fits.
        if (shaped(multiblock)) return WorksRules.fits(takes, (char) kind);
        return switch (multiblock) {
            case RESERVOIR -> switch (takes) {
                case FRAME -> kind == 2;
                case CELL -> kind == 6;
                // A reservoir wall accepts any kind that FormationRules.wall accepts, except 5.
                case WALL -> FormationRules.wall(kind) && kind != 5;
                default -> false;
            };
            case TURBINE -> switch (takes) {
                case '.' -> kind == 0;
                case VENT -> kind == 4;
                case FRAME -> kind == 1;
                case COIL -> kind == 7;
                case POWER -> kind == 10;
                case SHAFT -> kind == 5;
                // Turbine faces also accept the frame kind 1 and the power kind 10, so a face
                // place holding a frame block fits.
                case WALL -> kind == 1 || kind == 2 || kind == 3 || kind == 10;
                case COMPLEX -> kind == 6;
                default -> false;
            };
            // Array and grand prints have only one kind of place each, so takes is not consulted.
            case ARRAY -> kind == 2;
            case GRAND -> kind == 1;
            default -> false;
        };
    }

    /** Whether {@code kind} counts as an empty place for {@code multiblock}. */
    public static boolean empty(String multiblock, int kind) {
        // The turbine's empty kind, 0, is also the kind that fits its '.' places, so an air place
        // holding kind 0 fits and draws nothing.
        if (shaped(multiblock)) return kind == 46;
        return switch (multiblock) {
            case RESERVOIR -> kind == 1;
            case TURBINE -> kind == 0;
            case ARRAY -> kind == 1;
            case GRAND -> kind == 0;
            default -> false;
        };
    }

    /** How a place is shown: {@link #NOTHING}, {@link #HOLLOW} or {@link #WRONG}. */
    public static int show(boolean fits, boolean empty, char takes) {
        // A fitting place never draws. Example: a turbine '.' place holding kind 3 neither fits
        // nor is empty, so it is WRONG; a FRAME place holding an empty kind is HOLLOW.
        if (fits) return NOTHING;
        if (takes == '.') return empty ? NOTHING : WRONG;
        return empty ? HOLLOW : WRONG;
    }

    /** Whether a ghost block is drawn for a place shown as {@code shown}. */
    public static boolean drawsBlock(int shown, char takes) {
        // show never returns HOLLOW for a '.' place, so air places never get a ghost block.
        return shown == HOLLOW && takes != '.';
    }

    /** The distinct heights of {@code image}, lowest first. */
    public static int[] layers(List<WorksRules.Place> image) {
        // The TreeSet drops duplicate heights and orders them ascending. An empty image gives an
        // empty array.
        TreeSet<Integer> ups = new TreeSet<>();
        for (WorksRules.Place place : image) ups.add(place.up());
        int[] out = new int[ups.size()];
        int i = 0;
        for (int up : ups) out[i++] = up;
        return out;
    }

    /** The 1-based number of layer {@code up}, or 0 if it is not one of {@code layers}. */
    public static int layerNumber(int[] layers, int up) {
        // Example: layers {-1, 0, 1} with up 0 gives 2.
        for (int i = 0; i < layers.length; i++) {
            if (layers[i] == up) return i + 1;
        }
        return 0;
    }

    /** Cycles through the lacking layers, lowest first; {@link #NO_LAYER} when none lack. */
    public static int shownLayer(int[] lacking, int steps) {
        // Sorts a copy, so the caller's array keeps its order. floorMod keeps negative step counts
        // in range. Example: lacking {3, 1} with steps 5 sorts to {1, 3}, and 5 mod 2 = 1 gives 3;
        // steps -1 also gives index 1, so 3.
        if (lacking == null || lacking.length == 0) return NO_LAYER;
        int[] sorted = lacking.clone();
        Arrays.sort(sorted);
        return sorted[Math.floorMod(steps, sorted.length)];
    }

    /** Whether {@code place} is drawn when only {@code layer} is shown (if {@code oneLayer}). */
    public static boolean drawn(WorksRules.Place place, boolean oneLayer, int layer) {
        // When oneLayer is false every place is drawn and layer is ignored, so NO_LAYER can be
        // passed through as it is.
        return !oneLayer || place.up() == layer;
    }
}
