// Replacement for the cultivation mod's `UnifiedPopupStyle`: only the members this mod calls.
package com.teldavo.cultivation.client.screen;

public class UnifiedPopupStyle {
}
