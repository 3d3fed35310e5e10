// Replacement for the cultivation mod's `SubStage`: only the members this mod calls.
package com.teldavo.cultivation.cultivation.realm;

/** The stage within a great realm (what CultivationData.getSubStage answers; callers read its ordinal). */
public enum SubStage {
    EARLY,
    MIDDLE,
    LATE,
    PEAK
}
