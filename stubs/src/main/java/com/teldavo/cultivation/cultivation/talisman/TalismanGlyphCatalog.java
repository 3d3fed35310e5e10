// Replacement for the cultivation mod's `TalismanGlyphCatalog`: only the members this mod calls.
package com.teldavo.cultivation.cultivation.talisman;

public class TalismanGlyphCatalog {
}
