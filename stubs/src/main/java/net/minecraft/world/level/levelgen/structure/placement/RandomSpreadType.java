// Stand-in for Minecraft's `RandomSpreadType` (host): only the members this mod calls.
package net.minecraft.world.level.levelgen.structure.placement;

import net.minecraft.util.RandomSource;

/** How an offset inside a cell is picked. */
public enum RandomSpreadType {
    LINEAR, TRIANGULAR;

    /** evaluate: an offset from 0 (inclusive) to limit (exclusive). */
    public int m_227018_(RandomSource random, int limit) {
        return this == LINEAR ? random.m_188503_(limit) : (random.m_188503_(limit) + random.m_188503_(limit)) / 2;
    }
}
