// Replacement for the cultivation mod's `TalismanGlyphFunction`: only the members this mod calls.
package com.teldavo.cultivation.cultivation.talisman;

/** What a talisman glyph does. */
public enum TalismanGlyphFunction {
    ATTACK,
    DEFENSE,
    MOVEMENT,
    HEALING,
    SENSING
}
