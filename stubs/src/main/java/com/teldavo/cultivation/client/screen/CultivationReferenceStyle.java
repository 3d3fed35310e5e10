// Replacement for the cultivation mod's `CultivationReferenceStyle`: only the members this mod calls.
package com.teldavo.cultivation.client.screen;

public class CultivationReferenceStyle {
}
