// Replacement for the cultivation mod's `BlockQiSpec`: only the members this mod calls.
package com.teldavo.cultivation.cultivation.qi;

public class BlockQiSpec {
}
