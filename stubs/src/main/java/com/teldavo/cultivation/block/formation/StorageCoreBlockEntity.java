// Replacement for the cultivation mod's `StorageCoreBlockEntity`: only the members this mod calls.
package com.teldavo.cultivation.block.formation;

public class StorageCoreBlockEntity {
}
