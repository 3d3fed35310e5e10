// Replacement for the cultivation mod's `RefiningRank`: only the members this mod calls.
package com.teldavo.cultivation.cultivation.refining;

import com.teldavo.cultivation.cultivation.ItemTier;

import java.util.Locale;

import net.minecraft.network.chat.Component;

/** A refiner's rank, earned with refining experience; each rank needs the experience shown. */
public enum RefiningRank {
    APPRENTICE(0),
    ADEPT(100),
    EXPERT(500),
    MASTER(2_000),
    GRANDMASTER(10_000);

    /** Refining experience needed to hold this rank. */
    private final int experienceNeeded;

    RefiningRank(int experienceNeeded) {
        this.experienceNeeded = experienceNeeded;
    }

    /** The rank's id, as stored in marks: {@code apprentice}, {@code adept}, ... */
    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    public Component displayName() {
        return Component.m_237115_("refining_rank.teldavo_cultivation." + id()); // translatable
    }

    /** The rank with this id, or null when no rank has it. */
    public static RefiningRank byId(String id) {
        if (id == null) return null;
        for (RefiningRank rank : values()) {
            if (rank.id().equals(id)) return rank;
        }
        return null;
    }

    /** The highest rank the given experience reaches. */
    public static RefiningRank forExperience(long experience) {
        RefiningRank held = APPRENTICE;
        for (RefiningRank rank : values()) {
            if (experience >= rank.experienceNeeded) held = rank;
        }
        return held;
    }

    /** Refining experience for making one treasure of a tier. */
    public static int xpGainFor(ItemTier tier) {
        if (tier == null) return 0;
        return switch (tier) {
            case LOW -> 5;
            case MID -> 15;
            case HIGH -> 40;
            case SUPREME -> 100;
            case IMMORTAL -> 250;
        };
    }
}
