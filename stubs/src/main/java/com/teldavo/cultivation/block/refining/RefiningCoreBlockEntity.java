// Replacement for the cultivation mod's `RefiningCoreBlockEntity`: only the members this mod calls.
package com.teldavo.cultivation.block.refining;

public class RefiningCoreBlockEntity {
}
