// Replacement for the cultivation mod's `StorageBagItem`: only the members this mod calls.
package com.teldavo.cultivation.item;

public class StorageBagItem {
}
