// Stand-in for Minecraft's `SignalGetter` (host): only the members this mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/** Redstone power read from the blocks around. */
public interface SignalGetter extends BlockGetter {
    /** getSignal: the power coming from the block at pos toward the given side. */
    default int m_277185_(BlockPos pos, Direction side) {
        var state = m_8055_(pos);
        int own = state.m_60746_(this, pos, side);
        if (!state.m_60796_(this, pos)) return own;
        return Math.max(own, m_277075_(pos));
    }

    /** getDirectSignalTo: the strongest direct power into a block from its neighbours. */
    default int m_277075_(BlockPos pos) {
        int best = 0;
        for (Direction side : Direction.values()) {
            BlockPos from = pos.m_121945_(side);
            best = Math.max(best, m_8055_(from).m_60775_(this, from, side));
            if (best >= 15) break;
        }
        return best;
    }

    /** hasNeighborSignal: any neighbour powers this block. */
    default boolean m_276867_(BlockPos pos) { return m_277086_(pos) > 0; }

    /** getBestNeighborSignal: the strongest power coming in from the six neighbours. */
    default int m_277086_(BlockPos pos) {
        int best = 0;
        for (Direction side : Direction.values()) {
            best = Math.max(best, m_277185_(pos.m_121945_(side), side));
            if (best >= 15) break;
        }
        return best;
    }
}
