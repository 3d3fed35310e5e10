// Replacement for the cultivation mod's `Physique`: only the members this mod calls.
package com.teldavo.cultivation.cultivation;

import java.util.Locale;

/** A being's body constitution. Most are ordinary; the others are rarer the stronger they are. */
public enum Physique {
    ORDINARY(TalentRarity.COMMON),
    IRON_BONE(TalentRarity.UNCOMMON),
    SPIRIT_BODY(TalentRarity.RARE),
    PURE_YANG(TalentRarity.EPIC),
    PURE_YIN(TalentRarity.EPIC),
    CHAOS_BODY(TalentRarity.LEGENDARY);

    private final TalentRarity rarity;

    Physique(TalentRarity rarity) {
        this.rarity = rarity;
    }

    public TalentRarity rarity() {
        return rarity;
    }

    public String translationKey() {
        return "physique.teldavo_cultivation." + name().toLowerCase(Locale.ROOT);
    }

    /** A physique drawn from a seed: ordinary four times in five, otherwise one of the others evenly. */
    public static Physique draw(long seed) {
        java.util.Random random = new java.util.Random(seed ^ 0x5DEECE66DL);
        if (random.nextInt(5) != 0) return ORDINARY;
        Physique[] all = values();
        return all[1 + random.nextInt(all.length - 1)];
    }
}
