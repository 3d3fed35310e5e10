// Replacement for the cultivation mod's `SectSettlementFeature`: only the members this mod calls.
package com.teldavo.cultivation.worldgen;

public class SectSettlementFeature {
}
