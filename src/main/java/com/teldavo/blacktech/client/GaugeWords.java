/*
 * Builds the translated lines a gauge shows, every key prefixed by line with
 * gauge.teldavo_black_tech. leakLines, which GaugeRenderer.powered draws, grows with the
 * detector's grade: counting adds the count and rate lines, guiding adds where the nearest leak
 * lies, and listing adds every other leak. Positions are packed longs, so place packs the
 * detector's own block like its leaks before pointLine compares them.
 */
package com.teldavo.blacktech.client;

import com.teldavo.blacktech.content.GaugeRules;
import com.teldavo.blacktech.content.OxygenDetectorBlockEntity;
import com.teldavo.blacktech.content.ScreenRules;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * The gauge's shared reading lines, built in one place. Gauge-only lines are gated on the detector's own
 * grade.
 */
final class GaugeWords {
    private static final String NS = "teldavo_black_tech";

    private GaugeWords() {
    }

    /** One screen line in this mod's gauge keys, with its arguments. */
    static Component line(final String key, final Object... args) {
        // line("leaks", 3) gives the key gauge.teldavo_black_tech.leaks with 3 as its argument;
        // Component arguments, as in pointLine, are shown nested inside.
        return Component.m_237110_("gauge." + NS + "." + key, args);
    }

    /**
     * The leak lines: the count and the rate when the grade counts, then the nearest vent (or every vent
     * when the grade lists them) when it guides.
     */
    static List<Component> leakLines(final OxygenDetectorBlockEntity detector,
            final OxygenDetectorBlockEntity.Face room) {
        final var out = new ArrayList<Component>();
        final int grade = detector.machineGrade();
        if (!GaugeRules.counts(grade)) {
            return out;
        }
        out.add(countLine(detector, room));
        out.add(rateLine(detector.rate(), room.oxygen()));
        // Guiding is only tested after counting passes, so a grade that guides without counting
        // still gets no lines.
        if (!GaugeRules.guides(grade)) {
            return out;
        }
        final long[] leaks = detector.leaks();
        final long at = place(detector.m_58899_());
        for (int i = 0; i < leaks.length; i++) {
            // The same first-only-unless-listing rule as GaugeGuide's vent boxes.
            if (i != 0 && !GaugeRules.lists(grade)) {
                break;
            }
            out.add(pointLine(i, at, leaks[i]));
        }
        return out;
    }

    /** The leak count; else "none" when all is clear (verdict 0); else how far the search got. */
    static Component countLine(final OxygenDetectorBlockEntity detector, final OxygenDetectorBlockEntity.Face room) {
        final int count = detector.leakCount();
        if (count > 0) {
            return line("leaks", count);
        }
        if (room.verdict() == 0) {
            return line("leaks.none");
        }
        // found is clamped into the word list: with four words, 7 becomes index 3 and −1 becomes
        // 0.
        final int now = Math.max(0, Math.min(GaugeRules.FOUND_WORDS.size() - 1,
                detector.found()));
        return line("found." + GaugeRules.FOUND_WORDS.get(now));
    }

    /** The oxygen trend, with the minutes left when it is falling; {@link Integer#MIN_VALUE} means unknown. */
    static Component rateLine(final int rate, final int oxygen) {
        if (rate == Integer.MIN_VALUE) {
            return line("rate.unknown");
        }
        if (rate == 0) {
            return line("rate.steady");
        }
        if (rate > 0) {
            return line("rate.rising", rate);
        }
        // A falling rate is shown positive, so −3 reads as 3, and the minutes left never show
        // below zero.
        final int left = GaugeRules.minutesLeft(oxygen, rate);
        return line("rate.falling", -rate, ScreenRules.figure(Math.max(0, left)));
    }

    /** How far a leak lies from {@code from}, in which direction and at what height; bearing -1 is straight. */
    static Component pointLine(final int index, final long from, final long leak) {
        final var way = GaugeRules.pointing(from, leak);
        final var height = line("height." + GaugeRules.HEIGHT_WORDS.get(way.height()));
        // Shown numbers start at 1; index 0 takes the nearest key and every other index the other
        // key.
        final String key = index == 0 ? "nearest" : "other";
        // The straight key takes one argument fewer, with no bearing word.
        if (way.bearing() == -1) {
            return line(key + ".straight", index + 1, ScreenRules.figure(way.distance()), height);
        }
        return line(key, index + 1, ScreenRules.figure(way.distance()),
                line("bearing." + GaugeRules.BEARING_WORDS.get(way.bearing())), height);
    }

    /** A leak's coordinates. */
    static Component placeLine(final long leak) {
        return line("place", GaugeRules.x(leak), GaugeRules.y(leak), GaugeRules.z(leak));
    }

    /** The way out, leg by leg: each leg's length and the face it leaves by; "none" when there are no legs. */
    static Component wayLine(final int[][] legs) {
        // A null or empty way reads as none rather than failing.
        if (legs == null || legs.length == 0) {
            return line("way.none");
        }
        final MutableComponent body = Component.m_237119_();
        for (int i = 0; i < legs.length; i++) {
            if (i > 0) {
                // The join word goes between legs, never before the first.
                body.m_7220_(line("leg.join"));
            }
            // legs[i][0] is the face index, clamped into FACE_WORDS; legs[i][1] is the leg's
            // length.
            final var face = line("face." + GaugeRules.FACE_WORDS.get(
                    Math.max(0, Math.min(GaugeRules.FACE_WORDS.size() - 1, legs[i][0]))));
            body.m_7220_(line("leg", ScreenRules.figure(legs[i][1]), face));
        }
        return line("way", body);
    }

    /** A block's position, packed by {@link GaugeRules#pack}. */
    static long place(final BlockPos pos) {
        return GaugeRules.pack(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
    }
}
