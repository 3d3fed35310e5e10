// Replacement for the cultivation mod's `BlockQiSpec`: only the members this mod calls.
package com.teldavo.cultivation.cultivation.qi;

import com.teldavo.cultivation.cultivation.QiElement;

/**
 * How much qi a kind of block holds when full, and of which element.
 *
 * @param element   the qi's element
 * @param baseMaxQi the qi a full block of this kind holds
 */
public record BlockQiSpec(QiElement element, int baseMaxQi) {
}
