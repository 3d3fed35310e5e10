// Replacement for the cultivation mod's `TalismanGlyphFunction`: only the members this mod calls.
package com.teldavo.cultivation.cultivation.talisman;

public class TalismanGlyphFunction {
}
