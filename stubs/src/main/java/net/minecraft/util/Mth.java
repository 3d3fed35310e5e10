// Stand-in for Minecraft's `Mth` (host): only the members this mod calls.
package net.minecraft.util;

/** Small math helpers. */
public final class Mth {
    private Mth() {
    }

    public static float m_14031_(float radians) { return (float) Math.sin(radians); } // sin
    public static float m_14089_(float radians) { return (float) Math.cos(radians); } // cos
    public static float m_14116_(float value) { return (float) Math.sqrt(value); } // sqrt
    public static int m_14107_(double value) { return (int) Math.floor(value); } // floor
    public static double m_14136_(double y, double x) { return Math.atan2(y, x); } // atan2

    public static int m_14045_(int value, int min, int max) { return Math.min(Math.max(value, min), max); } // clamp
    public static float m_14036_(float value, float min, float max) { return Math.min(Math.max(value, min), max); } // clamp

    /** hsvToRgb: hue, saturation, value (0..1) to a packed 0xRRGGBB colour. */
    public static int m_14169_(float hue, float saturation, float value) {
        int sector = (int) (hue * 6.0F) % 6;
        float f = hue * 6.0F - (float) Math.floor(hue * 6.0F);
        float p = value * (1.0F - saturation);
        float q = value * (1.0F - f * saturation);
        float t = value * (1.0F - (1.0F - f) * saturation);
        float r, g, b;
        switch (sector) {
            case 0 -> { r = value; g = t; b = p; }
            case 1 -> { r = q; g = value; b = p; }
            case 2 -> { r = p; g = value; b = t; }
            case 3 -> { r = p; g = q; b = value; }
            case 4 -> { r = t; g = p; b = value; }
            // Sector 5 and any other value, such as a negative one from a negative hue, land here,
            // where the game's Mth throws instead.
            default -> { r = value; g = p; b = q; }
        }
        return ((int) (r * 255.0F) & 255) << 16 | ((int) (g * 255.0F) & 255) << 8 | ((int) (b * 255.0F) & 255);
    }
}
