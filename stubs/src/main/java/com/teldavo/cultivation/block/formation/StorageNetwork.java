// Replacement for the cultivation mod's `StorageNetwork`: only the members this mod calls.
package com.teldavo.cultivation.block.formation;

public class StorageNetwork {
}
