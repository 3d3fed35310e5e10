/*
 * Turns a room's data compound into a fixed set of gauge figures, leaving the harder sums to
 * OxygenRules and GasRules. read checks that the sampling mark is present and fresh before it
 * takes any figure, so an unmarked or stale compound always gives NONE. gasesOf, limits and
 * dangers pass each tag together with a flag saying whether it was written, so the rules can tell
 * a written zero from an absent tag. packed folds the record back into one long.
 */
package com.teldavo.blacktech.content;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;

/**
 * The figures a gauge shows for a room, read once out of the room data it was marked with.
 */
public record RoomGauge(boolean fresh, int oxygen, int co2, boolean sealed,
                        boolean pressurized, long volume, Map<String, Integer> gases) {

    /** The gauge over no room: not fresh, every figure zero. */
    public static final RoomGauge NONE = new RoomGauge(false, 0, 0, false, false, 0L, Map.of());

    /** The gauge the room data speaks; {@link #NONE} where no sampling has marked one or the marking has gone stale. */
    public static RoomGauge read(CompoundTag data, long now) {
        // A null compound reads as no room rather than throwing.
        if (data == null) return NONE;
        // 99: any numeric tag
        boolean written = data.m_128425_("RealmExpansionRoomAt", 99);
        // The written flag is passed alongside the stored tick, so a missing mark is not taken for
        // a real tick of 0.
        if (!OxygenRules.fresh(written, data.m_128454_("RealmExpansionRoomAt"), now)) return NONE;
        // Oxygen and CO2 go through OxygenRules.percent. The two flags are true for any nonzero
        // byte, and a negative stored volume is clamped up to 0.
        return new RoomGauge(true,
                OxygenRules.percent(data.m_128451_("RealmExpansionRoomOxygen")), OxygenRules.percent(data.m_128451_("RealmExpansionRoomCo2")),
                data.m_128445_("RealmExpansionRoomSealed") != 0, data.m_128445_("RealmExpansionRoomPressurized") != 0,
                Math.max(0, data.m_128451_("RealmExpansionRoomVolume")), gasesOf(data.m_128469_("RealmExpansionRoomGases")));
    }

    /** The gas mix a compound speaks, its numeric keys gathered first — {@link OxygenRules#gases} takes it from there. */
    public static Map<String, Integer> gasesOf(CompoundTag compound) {
        // An absent or empty compound gives an empty immutable map without consulting OxygenRules.
        if (compound == null || compound.m_128456_()) return Map.of();
        Map<String, Integer> given = new LinkedHashMap<>();
        for (String name : compound.m_128431_()) {
            // Only numeric entries are kept, in the compound's key order; a key holding a string
            // or a nested tag is skipped rather than read as 0.
            if (compound.m_128425_(name, 99)) given.put(name, compound.m_128451_(name));
        }
        return OxygenRules.gases(given);
    }

    /** The bounds a room's data gives, each with whether it was written — {@link GasRules#limits} takes it from there. */
    public static GasRules.Limits limits(CompoundTag data) {
        // With no data, every bound is reported as unwritten.
        if (data == null) return GasRules.UNTOLD;
        return GasRules.limits(
                data.m_128425_("RealmExpansionRoomCapacity", 99), data.m_128451_("RealmExpansionRoomCapacity"),
                data.m_128425_("RealmExpansionRoomOutside", 99), data.m_128451_("RealmExpansionRoomOutside"),
                data.m_128425_("RealmExpansionRoomTemperature", 99), data.m_128451_("RealmExpansionRoomTemperature"));
    }

    /** The outside temperature in kelvin — {@code -1} where none was written or it is not positive. */
    public static double outsideKelvin(CompoundTag data) {
        if (data == null || !data.m_128425_("RealmExpansionRoomOutsideTemperature", 99)) return -1.0D;
        int told = data.m_128451_("RealmExpansionRoomOutsideTemperature");
        // Zero and negative values both collapse to -1, so callers only need to test for a
        // positive result: 293 gives 293.0, while 0 gives -1.0.
        return told > 0 ? told : -1.0D;
    }

    /** What the air of this room is dangerous from — {@link GasRules#dangers} takes it from there. */
    public GasRules.Dangers dangers(CompoundTag data) {
        // Null data reads as SAFE even when this gauge is fresh.
        if (data == null) return GasRules.SAFE;
        // Pressure is passed with its written flag, and the bounds come from limits on the same
        // compound.
        return GasRules.dangers(fresh, sealed, gases,
                data.m_128425_("RealmExpansionRoomPressure", 99), data.m_128451_("RealmExpansionRoomPressure"), limits(data));
    }

    /** The gauge folded into one word — {@link OxygenRules#packRoom} of these figures. */
    public long packed() {
        // The oxygen percent and the gas mix are not part of the packed word; only the figures
        // passed here survive.
        return OxygenRules.packRoom(co2, sealed, pressurized, fresh, volume);
    }
}
