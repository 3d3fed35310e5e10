// Replacement for the cultivation mod's `TalismanGlyphCatalog`: only the members this mod calls.
package com.teldavo.cultivation.cultivation.talisman;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/** Every glyph a talisman can carry, by id. */
public final class TalismanGlyphCatalog {
    private static final Map<ResourceLocation, TalismanGlyphDefinition> GLYPHS = new LinkedHashMap<>();

    public static final ResourceLocation SWIFTNESS =
            add("swiftness", TalismanGlyphFunction.MOVEMENT, TalismanGlyphElement.NEUTRAL, 20);
    public static final ResourceLocation FIREBALL =
            add("fireball", TalismanGlyphFunction.ATTACK, TalismanGlyphElement.FIRE, 40);
    public static final ResourceLocation FLAME_WARD =
            add("flame_ward", TalismanGlyphFunction.DEFENSE, TalismanGlyphElement.FIRE, 50);
    public static final ResourceLocation GOLDEN_BELL =
            add("golden_bell", TalismanGlyphFunction.DEFENSE, TalismanGlyphElement.METAL, 60);
    public static final ResourceLocation WATER_CURTAIN =
            add("water_curtain", TalismanGlyphFunction.DEFENSE, TalismanGlyphElement.WATER, 40);
    public static final ResourceLocation EARTH_WALL =
            add("earth_wall", TalismanGlyphFunction.DEFENSE, TalismanGlyphElement.EARTH, 50);
    public static final ResourceLocation VERDANT_MENDING =
            add("verdant_mending", TalismanGlyphFunction.HEALING, TalismanGlyphElement.WOOD, 30);
    public static final ResourceLocation THUNDER_STRIKE =
            add("thunder_strike", TalismanGlyphFunction.ATTACK, TalismanGlyphElement.THUNDER, 80);
    public static final ResourceLocation SPIRIT_SENSE =
            add("spirit_sense", TalismanGlyphFunction.SENSING, TalismanGlyphElement.NEUTRAL, 10);

    private TalismanGlyphCatalog() {
    }

    private static ResourceLocation add(String path, TalismanGlyphFunction function,
                                        TalismanGlyphElement element, long qiCost) {
        ResourceLocation id = new ResourceLocation("teldavo_cultivation", path);
        GLYPHS.put(id, new TalismanGlyphDefinition(id, function, element, qiCost));
        return id;
    }

    /** The glyph with this id, if the catalog has it. */
    public static Optional<TalismanGlyphDefinition> find(ResourceLocation id) {
        return Optional.ofNullable(id == null ? null : GLYPHS.get(id));
    }
}
