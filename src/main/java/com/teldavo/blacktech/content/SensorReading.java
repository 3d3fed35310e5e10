package com.teldavo.blacktech.content;

/** Something that can answer sensor readings by key. */
public interface SensorReading {
    /** Whether a reading is offered for this key. */
    boolean offersReading(String equipment);

    /** The reading for this key. */
    ScreenSources.Reading sensorReading(String targetId);
}
