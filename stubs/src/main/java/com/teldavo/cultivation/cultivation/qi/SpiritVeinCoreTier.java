// Replacement for the cultivation mod's `SpiritVeinCoreTier`: only the members this mod calls.
package com.teldavo.cultivation.cultivation.qi;

public class SpiritVeinCoreTier {
}
