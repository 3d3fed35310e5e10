// Replacement for the cultivation mod's `InscribedTalismanItem`: only the members this mod calls.
package com.teldavo.cultivation.item.talisman;

public class InscribedTalismanItem {
}
