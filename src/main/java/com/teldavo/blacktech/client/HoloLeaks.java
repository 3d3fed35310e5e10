/*
 * Finds the air leaks that oxygen detectors on the client have reported and that lie inside a
 * projector's shown box, and turns them into line edges for HoloRenderer. inBox walks the guiding
 * detectors of the projector's own level, keeps each leak whose offset from the projector falls
 * within the drawn box (and on the shown level, when one level is shown), and packs the offsets
 * with HoloRules.pack, each once. edges draws a breathing box round every such cell, in the same
 * drawing units as the mesh: one unit a block, offsets from the projector.
 */
package com.teldavo.blacktech.client;

import com.teldavo.blacktech.content.GaugeRules;
import com.teldavo.blacktech.content.HoloProjectorBlockEntity;
import com.teldavo.blacktech.content.HoloRules;
import com.teldavo.blacktech.content.OxygenDetectorBlockEntity;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/** Leaks in a hologram: the vents the oxygen detectors found, boxed in red lines. */
final class HoloLeaks {

    /** How far each leak's box is grown past its cell, and how much more it swells. */
    private static final float OFF = 0.02F;
    private static final float BREATH = 0.10F;
    /** One swell and shrink every this many ticks. */
    private static final int BREATH_TICKS = 20;

    private HoloLeaks() {
    }

    /** The packed offsets of the known leaks inside the projector's shown box, each once. */
    static int[] inBox(HoloProjectorBlockEntity projector, int levelShown, int drawnHeight) {
        Level level = projector.m_58904_();
        if (level == null) {
            return new int[0];
        }
        BlockPos origin = projector.m_58899_();
        int width = projector.drawnWidth();
        int depth = projector.drawnDepth();
        // A set keeps each cell once when two detectors report the same vent.
        Set<Integer> found = new LinkedHashSet<>();
        for (OxygenDetectorBlockEntity detector : OxygenDetectorBlockEntity.guiding()) {
            if (detector.m_58904_() != level) {
                continue;
            }
            for (long leak : detector.leaks()) {
                int dx = GaugeRules.x(leak) - origin.m_123341_();
                int dy = GaugeRules.y(leak) - origin.m_123342_();
                int dz = GaugeRules.z(leak) - origin.m_123343_();
                if (!HoloRules.inBox(dx, dy, dz, width, drawnHeight, depth)) {
                    continue;
                }
                int place = HoloRules.pack(dx, dy, dz);
                // The same level test the mesh cells pass; the kind given is irrelevant to it.
                if (HoloRules.onLevel(HoloRules.cell(place, HoloRules.PRESENT, false), levelShown, drawnHeight)) {
                    found.add(place);
                }
            }
        }
        int[] out = new int[found.size()];
        int n = 0;
        for (int place : found) {
            out[n++] = place;
        }
        return out;
    }

    /** Twelve edges, six floats each, of a breathing box round every packed cell. */
    static float[] edges(int[] places, float tick) {
        // grow runs from OFF to OFF + BREATH and back once per BREATH_TICKS.
        float grow = OFF + BREATH * (0.5F + 0.5F * (float) Math.sin(tick * 2.0 * Math.PI / BREATH_TICKS));
        float[] out = new float[places.length * 12 * 6];
        int at = 0;
        for (int place : places) {
            float x0 = HoloRules.dx(place) - grow, y0 = HoloRules.dy(place) - grow, z0 = HoloRules.dz(place) - grow;
            float x1 = HoloRules.dx(place) + 1 + grow, y1 = HoloRules.dy(place) + 1 + grow,
                    z1 = HoloRules.dz(place) + 1 + grow;
            at = HoloMesh.box(out, at, x0, y0, z0, x1, y1, z1);
        }
        return out;
    }
}
