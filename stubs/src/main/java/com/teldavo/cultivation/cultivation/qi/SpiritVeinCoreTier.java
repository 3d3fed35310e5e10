// Replacement for the cultivation mod's `SpiritVeinCoreTier`: only the members this mod calls.
package com.teldavo.cultivation.cultivation.qi;

/** The grades of spirit vein core, weakest first, and the qi each supplies per second. */
public enum SpiritVeinCoreTier {
    LOW(10L),
    MID(40L),
    HIGH(160L),
    SUPREME(640L),
    IMMORTAL(2_560L);

    private final long supplyPerSecond;

    SpiritVeinCoreTier(long supplyPerSecond) {
        this.supplyPerSecond = supplyPerSecond;
    }

    /** Qi this core grade supplies each second. */
    public long supplyPerSecond() {
        return supplyPerSecond;
    }
}
