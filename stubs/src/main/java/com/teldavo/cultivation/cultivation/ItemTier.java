// Replacement for the cultivation mod's `ItemTier`: only the members this mod calls.
package com.teldavo.cultivation.cultivation;

import java.util.Locale;

/** The grade of a cultivation item (spirit stones, formation flags, treasures), lowest first. */
public enum ItemTier {
    LOW,
    MID,
    HIGH,
    SUPREME,
    IMMORTAL;

    /** The tier's id, as used in item names: {@code low}, {@code mid}, ... */
    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }
}
