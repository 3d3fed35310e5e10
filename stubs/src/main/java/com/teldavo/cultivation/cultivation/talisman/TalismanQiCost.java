// Replacement for the cultivation mod's `TalismanQiCost`: only the members this mod calls.
package com.teldavo.cultivation.cultivation.talisman;

public class TalismanQiCost {
}
