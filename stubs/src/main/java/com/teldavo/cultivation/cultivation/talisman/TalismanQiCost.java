// Replacement for the cultivation mod's `TalismanQiCost`: only the members this mod calls.
package com.teldavo.cultivation.cultivation.talisman;

import net.minecraft.resources.ResourceLocation;

/**
 * The qi a talisman costs: the sum of its glyphs' costs, and a quarter more for every glyph after
 * the first (glyphs drawn together strain each other). A glyph the catalog does not know costs
 * UNKNOWN_GLYPH.
 */
public final class TalismanQiCost {
    /** What a glyph missing from the catalog costs. */
    public static final long UNKNOWN_GLYPH = 100L;

    private TalismanQiCost() {
    }

    public static long total(TalismanPlan plan) {
        if (plan == null || plan.glyphs().isEmpty()) return 0L;
        long sum = 0L;
        for (ResourceLocation glyph : plan.glyphs()) {
            sum += TalismanGlyphCatalog.find(glyph).map(TalismanGlyphDefinition::qiCost).orElse(UNKNOWN_GLYPH);
        }
        int extra = plan.glyphs().size() - 1;
        return sum + sum * extra / 4;
    }
}
