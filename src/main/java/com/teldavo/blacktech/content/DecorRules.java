package com.teldavo.blacktech.content;

import java.util.List;

/**
 * Numbers and names for the decorative blocks: coloured Qi lamps and Qi
 * catwalks.
 */
public final class DecorRules {

    /** The light level a Qi lamp gives. */
    public static final int LAMP_LIGHT = 15;

    /** What every Qi lamp's name ends with. */
    public static final String LAMP_SUFFIX = "_qi_lamp";

    /** The sixteen dye colours, one Qi lamp each. */
    public static final List<String> DYES = List.of(
            "white", "orange", "magenta", "light_blue",
            "yellow", "lime", "pink", "gray",
            "light_gray", "cyan", "purple", "blue",
            "brown", "green", "red", "black");

    /** A catwalk's thickness, in sixteenths of a block. */
    public static final int CATWALK_THICKNESS = 3;

    /** Sixteenths in a block. */
    public static final int BLOCK = 16;

    private DecorRules() {
    }

    /** The name of a dye's Qi lamp. */
    public static String lampName(String dye) {
        return dye + "_qi_lamp";
    }

    /**
     * Whether a catwalk stands at the high or the low side: high when placed
     * on an underside, low when placed on a top, and otherwise high when the
     * hit lies above the middle of the face.
     */
    public static boolean catwalkHigh(boolean underside, boolean top, double height) {
        if (underside) return true;
        if (top) return false;
        return height > 0.5;
    }

    /** The lowest point of a catwalk of the given height, in sixteenths. */
    public static int catwalkBottom(boolean high) {
        return high ? 13 : 0;
    }

    /** ... and its highest, in sixteenths. */
    public static int catwalkTop(boolean high) {
        return high ? 16 : CATWALK_THICKNESS;
    }

    /** Whether two catwalks are at the same level and so join. */
    public static boolean catwalksJoin(boolean firstHigh, boolean secondHigh) {
        return firstHigh == secondHigh;
    }
}
