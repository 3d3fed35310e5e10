// Replacement for the cultivation mod's `TalismanPlan`: only the members this mod calls.
package com.teldavo.cultivation.cultivation.talisman;

public class TalismanPlan {
}
