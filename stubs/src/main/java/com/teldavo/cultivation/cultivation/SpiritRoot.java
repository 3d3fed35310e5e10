// Replacement for the cultivation mod's `SpiritRoot`: only the members this mod calls.
package com.teldavo.cultivation.cultivation;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A being's spirit root: which elements it draws qi through and how fast it cultivates.
 * NONE is the lack of a root; every other root belongs to a category that decides how often it
 * is drawn and how rare it is.
 */
public enum SpiritRoot {
    NONE(Category.NONE, 0.0),
    FIVE_ELEMENT(Category.PSEUDO, 0.6),
    FOUR_ELEMENT(Category.PSEUDO, 0.8),
    THREE_ELEMENT(Category.TRUE, 1.0),
    TWO_ELEMENT(Category.TRUE, 1.4),
    METAL(Category.HEAVENLY, 2.5),
    WOOD(Category.HEAVENLY, 2.5),
    WATER(Category.HEAVENLY, 2.5),
    FIRE(Category.HEAVENLY, 2.5),
    EARTH(Category.HEAVENLY, 2.5),
    THUNDER(Category.VARIANT, 3.0),
    ICE(Category.VARIANT, 3.0),
    WIND(Category.VARIANT, 3.0);

    /** The kinds of root; drawing a new root first picks a kind by weight, then a root within it. */
    public enum Category {
        NONE(false, 0, TalentRarity.COMMON),
        PSEUDO(true, 60, TalentRarity.COMMON),
        TRUE(true, 30, TalentRarity.UNCOMMON),
        HEAVENLY(true, 9, TalentRarity.EPIC),
        VARIANT(true, 1, TalentRarity.LEGENDARY);

        private final boolean drawable;
        private final int drawWeight;
        private final TalentRarity rarity;

        Category(boolean drawable, int drawWeight, TalentRarity rarity) {
            this.drawable = drawable;
            this.drawWeight = drawWeight;
            this.rarity = rarity;
        }

        /** Whether a root of this kind can be drawn at all. */
        public boolean isDrawable() {
            return drawable;
        }

        /** The kind's weight in a draw among all drawable kinds. */
        public int drawWeight() {
            return drawWeight;
        }
    }

    private final Category category;
    private final double efficiency;

    SpiritRoot(Category category, double efficiency) {
        this.category = category;
        this.efficiency = efficiency;
    }

    public Category category() {
        return category;
    }

    /** How much cultivation progress one point of absorbed qi gives: 1.0 is an ordinary root. */
    public double cultivationEfficiencyMultiplier() {
        return efficiency;
    }

    public TalentRarity rarity() {
        return category.rarity;
    }

    public String translationKey() {
        return "spirit_root.teldavo_cultivation." + name().toLowerCase(Locale.ROOT);
    }

    /** Every root a being can be given: all but NONE. */
    public static List<SpiritRoot> selectableValues() {
        List<SpiritRoot> out = new ArrayList<>();
        for (SpiritRoot root : values()) {
            if (root != NONE) out.add(root);
        }
        return out;
    }

    /**
     * A root drawn from a seed: a kind by its weight, then a root of that kind evenly. The same
     * seed always gives the same root.
     */
    public static SpiritRoot draw(long seed) {
        java.util.Random random = new java.util.Random(seed);
        int total = 0;
        for (Category kind : Category.values()) {
            if (kind.isDrawable()) total += kind.drawWeight();
        }
        int pick = random.nextInt(total);
        Category chosen = Category.PSEUDO;
        for (Category kind : Category.values()) {
            if (!kind.isDrawable()) continue;
            if (pick < kind.drawWeight()) {
                chosen = kind;
                break;
            }
            pick -= kind.drawWeight();
        }
        List<SpiritRoot> roots = new ArrayList<>();
        for (SpiritRoot root : selectableValues()) {
            if (root.category == chosen) roots.add(root);
        }
        return roots.get(random.nextInt(roots.size()));
    }
}
