/*
 * Measures qi around a position. It scans every block within reach, sums the current and maximum
 * qi of blocks that have a qi spec, and splits the current qi by element. It also records the
 * gathering-formation percentage at the origin. The Found record's helpers turn these raw sums
 * into density, share, band and leading element. Any failure gives NOTHING, and a linkage failure
 * switches the survey off for the rest of the run.
 */
package com.teldavo.blacktech.content;

import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.cultivation.qi.BlockQiSpec;
import com.teldavo.cultivation.cultivation.qi.BlockQiSpecs;
import com.teldavo.cultivation.cultivation.qi.QiEcosystem;
import com.teldavo.cultivation.cultivation.qi.field.IQiFieldEffect;
import com.teldavo.cultivation.cultivation.qi.field.QiFieldRegistry;
import com.teldavo.cultivation.cultivation.qi.formation.FormationType;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

public final class QiSurvey {

    /**
     * blocks is the size of the whole reach, not the number of blocks with qi, and density is
     * computed against it.
     */
    public record Found(boolean read, long held, long most, long blocks, long[] elements, int gathering) {
        public long density() {
            return SensorRules.density(held, blocks);
        }

        public int share() {
            return SensorRules.share(held, most);
        }

        public int band() {
            return SensorRules.band(density());
        }

        public int leading() {
            return SensorRules.leading(elements);
        }
    }

    /**
     * read is false and the element array is empty, so callers can tell that no survey happened.
     */
    public static final Found NOTHING = new Found(false, 0, 0, 0, new long[0], 0);

    /**
     * Set once the linked classes fail; every later call returns NOTHING without scanning.
     */
    private static volatile boolean gone;

    private QiSurvey() {
    }

    public static Found at(ServerLevel level, BlockPos origin) {
        if (gone || level == null || origin == null) return NOTHING;
        try {
            QiElement[] letters = QiElement.values();
            long[] elements = new long[letters.length];
            long held = 0;
            long most = 0;
            // A 21 by 21 by 21 cube (9261 offsets) is walked, and SensorRules.inReach narrows it
            // to the reach shape.
            int radius = 10;
            BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dy = -radius; dy <= radius; dy++) {
                    for (int dz = -radius; dz <= radius; dz++) {
                        if (!SensorRules.inReach(dx, dy, dz)) continue;
                        at.m_122178_(origin.m_123341_() + dx, origin.m_123342_() + dy, origin.m_123343_() + dz);
                        // Unloaded positions are skipped rather than loaded.
                        if (!level.m_46749_(at)) continue;
                        BlockState state = level.m_8055_(at);
                        if (state.m_60795_()) continue;
                        BlockQiSpec spec = BlockQiSpecs.of(state);
                        if (spec == null) continue;

                        // Negative values count as 0 in both sums.
                        most += Math.max(0, spec.baseMaxQi());
                        int now = Math.max(0, QiEcosystem.peekBlock(level, at.m_7949_()));
                        held += now;
                        QiElement element = spec.element();
                        if (element != null) elements[element.ordinal()] += now;
                    }
                }
            }
            // blocks comes from SensorRules.reachBlocks, not from the number of positions the loop
            // visited.
            return new Found(true, held, most, SensorRules.reachBlocks(), elements, gathering(level, origin));
        } catch (LinkageError changed) {
            gone = true;
            return NOTHING;
        } catch (RuntimeException unread) {
            return NOTHING;
        }
    }

    /**
     * Starts from 1.0 and multiplies in the emit multiplier of every active gathering formation
     * with a flag tier covering the spot. For example, 1.5 and 2.0 give 3.0, which
     * ChamberRules.formationPercent then converts.
     */
    static int gathering(ServerLevel level, BlockPos at) {
        double mult = 1.0;
        for (IQiFieldEffect field : QiFieldRegistry.of(level).activeFieldsAt(at)) {
            if (!(field instanceof FormationCorePlateBlockEntity plate)
                    || !plate.containsActiveFormation(FormationType.QI_GATHERING, at)) {
                continue;
            }
            ItemTier tier = plate.getActiveFlagTier(FormationType.QI_GATHERING);
            if (tier != null) {
                mult *= FormationType.QI_GATHERING.modifierForTier(tier).emitMult();
            }
        }
        return ChamberRules.formationPercent(mult);
    }

    /**
     * Out-of-range ordinals and linkage failures both give an empty component.
     */
    public static Component elementName(int ordinal) {
        try {
            QiElement[] letters = QiElement.values();
            return ordinal >= 0 && ordinal < letters.length ? letters[ordinal].displayName() : Component.m_237119_();
        } catch (LinkageError changed) {
            return Component.m_237119_();
        }
    }
}
