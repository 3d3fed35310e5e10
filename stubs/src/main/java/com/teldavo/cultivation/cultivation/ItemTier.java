// Replacement for the cultivation mod's `ItemTier`: only the members this mod calls.
package com.teldavo.cultivation.cultivation;

public class ItemTier {
}
