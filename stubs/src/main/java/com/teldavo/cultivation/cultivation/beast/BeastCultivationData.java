// Replacement for the cultivation mod's `BeastCultivationData`: only the members this mod calls.
package com.teldavo.cultivation.cultivation.beast;

public class BeastCultivationData {
}
