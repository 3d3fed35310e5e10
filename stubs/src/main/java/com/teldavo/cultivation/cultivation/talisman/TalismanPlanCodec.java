// Replacement for the cultivation mod's `TalismanPlanCodec`: only the members this mod calls.
package com.teldavo.cultivation.cultivation.talisman;

public class TalismanPlanCodec {
}
