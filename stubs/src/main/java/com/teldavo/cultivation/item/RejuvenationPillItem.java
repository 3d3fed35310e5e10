// Replacement for the cultivation mod's `RejuvenationPillItem`: only the members this mod calls.
package com.teldavo.cultivation.item;

public class RejuvenationPillItem {
}
