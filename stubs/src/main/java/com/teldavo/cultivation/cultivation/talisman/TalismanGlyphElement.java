// Replacement for the cultivation mod's `TalismanGlyphElement`: only the members this mod calls.
package com.teldavo.cultivation.cultivation.talisman;

public class TalismanGlyphElement {
}
