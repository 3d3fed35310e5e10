// Stand-in for Minecraft's `MapColor` (host): only the members this mod calls.
package net.minecraft.world.level.material;

/** A block's colour on maps: an id and an RGB value (0 for none). */
public class MapColor {
    public static final MapColor f_283743_ = new MapColor(1, 0x404040); // a vanilla map colour
    public static final MapColor f_283750_ = new MapColor(2, 0x4A4B4C); // a vanilla map colour
    public static final MapColor f_283757_ = new MapColor(3, 0x545658); // a vanilla map colour
    public static final MapColor f_283772_ = new MapColor(4, 0x5E6164); // a vanilla map colour
    public static final MapColor f_283808_ = new MapColor(5, 0x686C70); // a vanilla map colour
    public static final MapColor f_283818_ = new MapColor(6, 0x72777C); // a vanilla map colour
    public static final MapColor f_283825_ = new MapColor(7, 0x7C8288); // a vanilla map colour
    public static final MapColor f_283832_ = new MapColor(8, 0x868D94); // a vanilla map colour
    public static final MapColor f_283869_ = new MapColor(9, 0x9098A0); // a vanilla map colour
    public static final MapColor f_283889_ = new MapColor(10, 0x9AA3AC); // a vanilla map colour
    public static final MapColor f_283906_ = new MapColor(11, 0xA4AEB8); // a vanilla map colour
    public static final MapColor f_283916_ = new MapColor(12, 0xAEB9C4); // a vanilla map colour
    public static final MapColor f_283927_ = new MapColor(13, 0xB8C4D0); // a vanilla map colour
    public static final MapColor f_283942_ = new MapColor(14, 0xC2CFDC); // a vanilla map colour

    public final int f_283805_; // id
    public final int f_283871_; // col

    public MapColor(int id, int col) {
        this.f_283805_ = id;
        this.f_283871_ = col;
    }
}
