// Replacement for the cultivation mod's `SpiritStoneItem`: only the members this mod calls.
package com.teldavo.cultivation.item;

public class SpiritStoneItem {
}
