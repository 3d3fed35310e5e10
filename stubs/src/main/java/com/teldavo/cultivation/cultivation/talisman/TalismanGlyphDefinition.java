// Replacement for the cultivation mod's `TalismanGlyphDefinition`: only the members this mod calls.
package com.teldavo.cultivation.cultivation.talisman;

import net.minecraft.resources.ResourceLocation;

/**
 * One glyph a talisman can carry.
 *
 * @param id       the glyph's id
 * @param function what the glyph does
 * @param element  the element it calls on
 * @param qiCost   the qi the glyph alone costs to set off
 */
public record TalismanGlyphDefinition(ResourceLocation id, TalismanGlyphFunction function,
                                      TalismanGlyphElement element, long qiCost) {
}
