/*
 * Read-only view of one room's air: percentages, seal and pressure flags, volume, freshness, open
 * air and gas mix.
 */
package com.teldavo.blacktech.content;

import java.util.Map;

/**
 * A room's air figures, read once and shared by the machines that judge them.
 */
public interface RoomReading {
    int oxygenPercent();
    int co2Percent();
    boolean sealed();
    boolean pressurized();
    long volume();
    boolean fresh();
    /** The room's measured gas mixture. */
    Map<String, Integer> gases();
    boolean openAir();
}
