// Replacement for the cultivation mod's `BlockQiSpecs`: only the members this mod calls.
package com.teldavo.cultivation.cultivation.qi;

public class BlockQiSpecs {
}
