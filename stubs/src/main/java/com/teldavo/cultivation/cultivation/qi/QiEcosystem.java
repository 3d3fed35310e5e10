// Replacement for the cultivation mod's `QiEcosystem`: only the members this mod calls.
package com.teldavo.cultivation.cultivation.qi;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/**
 * The qi held in the world's blocks. A block starts full (its spec's baseMaxQi); drawing from it
 * leaves it emptier, and a block regains one point for every 20 game ticks since it was last
 * drawn from, up to full again. Kept per level.
 */
public final class QiEcosystem {
    /** Per level: packed position to {qi taken at that time, game time it was taken}. */
    private static final Map<Level, Map<Long, long[]>> DRAWN = new WeakHashMap<>();

    /** Game ticks a block needs to regain one point of qi. */
    public static final int TICKS_PER_POINT = 20;

    private QiEcosystem() {
    }

    /** The qi the block at this position holds now; 0 for a block that holds none. */
    public static synchronized int peekBlock(Level level, BlockPos pos) {
        if (level == null || pos == null) return 0;
        BlockQiSpec spec = BlockQiSpecs.of(level.m_8055_(pos)); // getBlockState
        if (spec == null) return 0;
        long missing = missing(level, pos);
        return (int) Math.max(0L, spec.baseMaxQi() - missing);
    }

    /** Draws up to {@code wanted} qi from the block at this position; returns what it gave. */
    public static synchronized int drawBlock(Level level, BlockPos pos, int wanted) {
        if (level == null || pos == null || wanted <= 0) return 0;
        BlockQiSpec spec = BlockQiSpecs.of(level.m_8055_(pos)); // getBlockState
        if (spec == null) return 0;
        long missing = missing(level, pos);
        int given = (int) Math.max(0L, Math.min(wanted, spec.baseMaxQi() - missing));
        if (given > 0) {
            DRAWN.computeIfAbsent(level, l -> new HashMap<>())
                    .put(pos.m_121878_(), new long[]{missing + given, level.m_46467_()}); // asLong, getGameTime
        }
        return given;
    }

    private static long missing(Level level, BlockPos pos) {
        Map<Long, long[]> drawn = DRAWN.get(level);
        long[] taken = drawn == null ? null : drawn.get(pos.m_121878_()); // asLong
        if (taken == null) return 0L;
        long regained = Math.max(0L, level.m_46467_() - taken[1]) / TICKS_PER_POINT; // getGameTime
        return Math.max(0L, taken[0] - regained);
    }
}
