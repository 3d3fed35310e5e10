// Replacement for the cultivation mod's `AlchemyCoreBlockEntity`: only the members this mod calls.
package com.teldavo.cultivation.block.alchemy;

public class AlchemyCoreBlockEntity {
}
