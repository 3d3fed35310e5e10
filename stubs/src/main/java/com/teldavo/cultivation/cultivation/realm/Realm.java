// Replacement for the cultivation mod's `Realm`: only the members this mod calls.
package com.teldavo.cultivation.cultivation.realm;

import net.minecraft.network.chat.Component;

/**
 * The great realms of cultivation, lowest first. The callers fix the order: a mortal sits at
 * rank 0 (a rank of 1 or more counts as a cultivator), QI_REFINING up to TRIBULATION_TRANSCENDENCE
 * are the mortal-world realms, TRUE_IMMORTAL is the first immortal realm (ordinal 9) and
 * GOLDEN_IMMORTAL, SAINT and DAO_ANCESTOR follow it in that order.
 */
public enum Realm {
    MORTAL(80),
    QI_REFINING(120),
    FOUNDATION_BUILDING(200),
    GOLDEN_CORE(500),
    NASCENT_SOUL(1_000),
    SOUL_TRANSFORMATION(2_000),
    VOID_REFINING(3_500),
    BODY_INTEGRATION(5_000),
    TRIBULATION_TRANSCENDENCE(8_000),
    TRUE_IMMORTAL(20_000),
    GOLDEN_IMMORTAL(50_000),
    SAINT(200_000),
    DAO_ANCESTOR(Integer.MAX_VALUE);

    /** Years a being of this realm can live. */
    private final int lifespanYears;

    Realm(int lifespanYears) {
        this.lifespanYears = lifespanYears;
    }

    /** The great realm's rank: 0 for a mortal, 1 for qi refining, one more per realm above. */
    public int majorRank() {
        return ordinal();
    }

    /** The 0-based index of this realm on the power ladder (mortal 0). */
    public int powerIndex() {
        return ordinal();
    }

    /** Years a being of this realm can live; see LifespanHelper. */
    public int lifespanYears() {
        return lifespanYears;
    }

    public String translationKey() {
        return "realm.teldavo_cultivation." + name().toLowerCase(java.util.Locale.ROOT);
    }

    public Component displayName() {
        return Component.m_237115_(translationKey()); // translatable
    }
}
