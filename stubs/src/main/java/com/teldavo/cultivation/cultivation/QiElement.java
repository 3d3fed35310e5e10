// Replacement for the cultivation mod's `QiElement`: only the members this mod calls.
package com.teldavo.cultivation.cultivation;

public class QiElement {
}
