// Replacement for the cultivation mod's `TalismanGlyphDefinition`: only the members this mod calls.
package com.teldavo.cultivation.cultivation.talisman;

public class TalismanGlyphDefinition {
}
