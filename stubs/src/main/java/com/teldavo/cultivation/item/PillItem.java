// Replacement for the cultivation mod's `PillItem`: only the members this mod calls.
package com.teldavo.cultivation.item;

public class PillItem {
}
