// Replacement for the cultivation mod's `TalismanPlan`: only the members this mod calls.
package com.teldavo.cultivation.cultivation.talisman;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

/**
 * What is drawn on a talisman: its glyphs, in the order they were drawn.
 *
 * @param glyphs the glyph ids
 */
public record TalismanPlan(List<ResourceLocation> glyphs) {
    public TalismanPlan {
        glyphs = List.copyOf(glyphs);
    }
}
