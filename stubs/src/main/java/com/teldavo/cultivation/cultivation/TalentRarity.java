// Replacement for the cultivation mod's `TalentRarity`: only the members this mod calls.
package com.teldavo.cultivation.cultivation;

import java.util.Locale;

/** How rare a spirit root or physique is (what their rarity() answers; callers name it by translationKey). */
public enum TalentRarity {
    COMMON,
    UNCOMMON,
    RARE,
    EPIC,
    LEGENDARY;

    public String translationKey() {
        return "rarity.teldavo_cultivation." + name().toLowerCase(Locale.ROOT);
    }
}
