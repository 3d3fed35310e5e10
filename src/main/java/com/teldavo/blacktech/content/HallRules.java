/*
 * Holds shared constants and pure rules for the hall decor blocks: block and light names, light
 * levels, how glowing pillars stack, and how a model box is turned to face a side. All sizes are
 * in sixteenths of a block. The pillar rules chain together: pillarPart picks a part from the
 * neighbours above and below, the capped checks read that part, and the core bounds and coresMeet
 * build on them. Light names are built by pairing each dye with a suffix.
 */
package com.teldavo.blacktech.content;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class HallRules {
    private HallRules() {
    }

    public static final int BLOCK = 16;
    public static final List<String> METAL = List.of(
            "blackened_iron_block",
            "smooth_blackened_iron",
            "cut_blackened_iron",
            "chiseled_blackened_iron",
            "blackened_iron_tiles"
    );

    public static final int PILLAR_LIGHT = 10;
    public static final String PILLAR_SUFFIX = "_glowing_pillar";

    public static final int SINGLE = 0;
    public static final int BOTTOM = 1;
    public static final int MIDDLE = 2;
    public static final int TOP = 3;

    /** The name stairs and slabs are built from: "_block" dropped, "_tiles" made "_tile". */
    public static String shapeStem(String block) {
        // Example: "blackened_iron_block" becomes "blackened_iron", and "blackened_iron_tiles"
        // becomes "blackened_iron_tile" because only the final "s" is trimmed.
        String stem = block.endsWith("_block") ? block.substring(0, block.length() - "_block".length()) : block;
        return stem.endsWith("_tiles") ? stem.substring(0, stem.length() - 1) : stem;
    }

    public static String stairsOf(String block) {
        return shapeStem(block) + "_stairs";
    }

    public static String slabOf(String block) {
        return shapeStem(block) + "_slab";
    }

    public static final List<String> PILLAR_PARTS = List.of("single", "bottom", "middle", "top");

    public static final int CAP = 3;
    public static final int PANEL_LIGHT = 15;
    public static final int STRIP_LIGHT = 10;
    public static final int HANGING_LIGHT = 15;
    public static final String PANEL_SUFFIX = "_panel_light";
    public static final String STRIP_SUFFIX = "_strip_light";
    public static final String HANGING_SUFFIX = "_hanging_lamp";
    public static final String LANTERN_SUFFIX = "_qi_lantern";

    /**
     * The results match SINGLE, BOTTOM, MIDDLE and TOP. A pillar joined only above is the bottom
     * of a stack, and one joined only below is the top.
     */
    public static int pillarPart(boolean joinedBelow, boolean joinedAbove) {
        if (joinedBelow && joinedAbove) return 2;
        if (joinedAbove) return 1;
        if (joinedBelow) return 3;
        return 0;
    }

    public static boolean cappedBelow(int part) {
        return part == 0 || part == 1;
    }

    public static boolean cappedAbove(int part) {
        return part == 0 || part == 3;
    }

    /**
     * With CAP = 3, a SINGLE pillar's core runs from 3 to 13. A MIDDLE part's core runs the full 0
     * to 16.
     */
    public static int coreBottom(int part) {
        return cappedBelow(part) ? CAP : 0;
    }

    public static int coreTop(int part) {
        return cappedAbove(part) ? BLOCK - CAP : BLOCK;
    }

    /**
     * This is true only when the lower part is BOTTOM or MIDDLE and the upper part is MIDDLE or
     * TOP, so neither side has a cap at the seam.
     */
    public static boolean coresMeet(int lower, int upper) {
        return coreTop(lower) == BLOCK && coreBottom(upper) == 0;
    }

    public static final List<String> LIGHT_SUFFIXES = List.of(
            PANEL_SUFFIX,
            STRIP_SUFFIX,
            HANGING_SUFFIX,
            LANTERN_SUFFIX
    );

    public static String named(String dye, String suffix) {
        return dye + suffix;
    }

    public static List<String> lights() {
        // All pillar names come first, then one group per light suffix in LIGHT_SUFFIXES order,
        // each in DecorRules.DYES order.
        List<String> out = new ArrayList<>();
        for (String dye : DecorRules.DYES) {
            out.add(named(dye, PILLAR_SUFFIX));
        }

        for (String suffix : LIGHT_SUFFIXES) {
            for (String dye : DecorRules.DYES) {
                out.add(named(dye, suffix));
            }
        }

        return Collections.unmodifiableList(out);
    }

    public static int lightOf(String suffix) {
        if (PANEL_SUFFIX.equals(suffix)) {
            return PANEL_LIGHT;
        }

        if (STRIP_SUFFIX.equals(suffix)) {
            return STRIP_LIGHT;
        }

        if (PILLAR_SUFFIX.equals(suffix)) {
            return PILLAR_LIGHT;
        }

        // Any suffix that is not panel, strip or pillar gives 15, including the lantern suffix and
        // unknown ones.
        return HANGING_LIGHT;
    }

    public static boolean litByRedstone(boolean lit, boolean wasPowered, boolean powered) {
        // The light follows the power only when the power changes. With no change it keeps its
        // current state, so a light toggled by other means stays as it is while the power is
        // steady.
        return wasPowered == powered ? lit : powered;
    }

    public static boolean stripTurned(boolean onWall, boolean facingAlongX, boolean sneaking) {
        // On a wall, sneaking picks the unturned strip. On a floor or ceiling, the turn comes from
        // the facing axis alone.
        return onWall ? !sneaking : facingAlongX;
    }

    public static final int DOWN = 0;
    public static final int UP = 1;
    public static final int NORTH = 2;
    public static final int SOUTH = 3;
    public static final int WEST = 4;
    public static final int EAST = 5;

    /**
     * The box is given as it stands facing UP. DOWN mirrors it in y and z. The four sides first
     * tip the box onto the north face (y goes into z) and then turn it about the vertical.
     * Example: PANEL_BOX {1,0,1,15,2,15} facing NORTH gives {1,1,14,15,15,16}, a plate against the
     * block's south face.
     */
    public static int[] turnBox(int[] box, int facing) {
        int x0 = box[0];
        int y0 = box[1];
        int z0 = box[2];
        int x1 = box[3];
        int y1 = box[4];
        int z1 = box[5];

        if (facing == UP) {
            return new int[] { x0, y0, z0, x1, y1, z1 };
        }

        if (facing == DOWN) {
            return new int[] { x0, BLOCK - y1, BLOCK - z1, x1, BLOCK - y0, BLOCK - z0 };
        }

        int[] north = { x0, z0, BLOCK - y1, x1, z1, BLOCK - y0 };
        x0 = north[0];
        y0 = north[1];
        z0 = north[2];
        x1 = north[3];
        y1 = north[4];
        z1 = north[5];

        if (facing == NORTH) {
            return north;
        }

        if (facing == EAST) {
            return new int[] { BLOCK - z1, y0, x0, BLOCK - z0, y1, x1 };
        }

        if (facing == SOUTH) {
            return new int[] { BLOCK - x1, y0, BLOCK - z1, BLOCK - x0, y1, BLOCK - z0 };
        }

        // WEST is handled by this fall-through, as is any facing value outside 0 to 5.
        return new int[] { z0, y0, BLOCK - x1, z1, y1, BLOCK - x0 };
    }

    public static final int[] PANEL_BOX = { 1, 0, 1, 15, 2, 15 };
    public static final int[] STRIP_BOX = { 6, 0, 0, 10, 2, 16 };
    public static final int[] STRIP_TURNED_BOX = { 0, 0, 6, 16, 2, 10 };
}
