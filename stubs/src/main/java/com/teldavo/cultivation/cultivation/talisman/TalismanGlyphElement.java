// Replacement for the cultivation mod's `TalismanGlyphElement`: only the members this mod calls.
package com.teldavo.cultivation.cultivation.talisman;

/** The element a talisman glyph calls on; NEUTRAL glyphs call on none. */
public enum TalismanGlyphElement {
    NEUTRAL,
    METAL,
    WOOD,
    WATER,
    FIRE,
    EARTH,
    THUNDER
}
