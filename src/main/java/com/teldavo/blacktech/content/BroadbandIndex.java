/*
 * Keeps a per-dimension set of adapter positions that note, forget and clear maintain, and that
 * reachOf and reaching read to find adapters whose store position is near a box or a point. Only
 * adapters with a reach above zero are listed. Lookups re-check each position in the level, so the
 * set may hold stale entries; reaching removes them as it meets them, while reachOf only skips
 * them.
 */
package com.teldavo.blacktech.content;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * The positions of the chest adapters with a reach above zero, per dimension, on the server, so
 * a lookup walks those adapters rather than the world.
 */
public final class BroadbandIndex {

    private BroadbandIndex() {
    }

    /** Positions of adapters with a reach, keyed by dimension. */
    private static final Map<ResourceKey<Level>, Set<BlockPos>> ON = new HashMap<>();

    /**
     * Record an adapter's current state: kept when its reach is above zero, dropped otherwise.
     * Ignored on the client and for a removed adapter.
     */
    static void note(ChestAdapterBlockEntity adapter) {
        // Only adapters in a server level that are not removed are recorded, so client levels
        // never add to the map.
        if (!(adapter.m_58904_() instanceof ServerLevel level) || adapter.m_58901_()) return;
        // The dimension's set is created on first use, even when this call only removes.
        Set<BlockPos> here = ON.computeIfAbsent(level.m_46472_(), k -> new HashSet<>());
        // A reach of zero or less removes the position, so an adapter that loses its reach leaves
        // the index on its next note.
        if (adapter.reach() > 0) here.add(adapter.m_58899_().m_7949_());
        else here.remove(adapter.m_58899_());
    }

    /** Forget one position in a server level. */
    static void forget(Level level, BlockPos pos) {
        if (!(level instanceof ServerLevel server)) return;
        Set<BlockPos> here = ON.get(server.m_46472_());
        if (here != null) here.remove(pos);
    }

    /** Drop every recorded position. */
    public static void clear() {
        ON.clear();
    }

    /**
     * The farthest reach of the loaded adapters whose store position lies in the box.
     *
     * @param level the dimension
     * @param chest the box
     * @return the farthest reach, {@code 0} when none
     */
    static int reachOf(ServerLevel level, QiankunRules.Box chest) {
        Set<BlockPos> here = ON.get(level.m_46472_());
        if (here == null || here.isEmpty() || chest == null) return 0;
        int reach = 0;
        // Walks a snapshot of the dimension's set.
        for (BlockPos pos : List.copyOf(here)) {
            // Unloaded positions and positions without an adapter are skipped here but stay in the
            // set.
            if (!level.m_46749_(pos) || !(level.m_7702_(pos) instanceof ChestAdapterBlockEntity adapter)) {
                continue;
            }
            BlockPos store = adapter.storePos();
            // The box is tested against the adapter's store position, not its own block position.
            if (chest.contains(store.m_123341_(), store.m_123342_(), store.m_123343_())) {
                // Adapters over the same box give the largest reach, not a sum.
                reach = Math.max(reach, adapter.reach());
            }
        }
        return reach;
    }

    /**
     * The loaded adapters whose reach includes {@code at}, with no extra hearing.
     *
     * @param level the dimension
     * @param at    the position
     * @return the reaching adapters; empty when none
     */
    static List<ChestAdapterBlockEntity> reaching(ServerLevel level, BlockPos at) {
        return reaching(level, at, 0);
    }

    /**
     * The loaded adapters whose reach plus {@code hearing} includes {@code at}. Positions that
     * are unloaded or no longer hold an adapter are dropped from the index.
     */
    static List<ChestAdapterBlockEntity> reaching(ServerLevel level, BlockPos at, int hearing) {
        Set<BlockPos> here = ON.get(level.m_46472_());
        if (here == null || here.isEmpty()) return List.of();
        List<ChestAdapterBlockEntity> out = new ArrayList<>();
        // The snapshot lets stale positions be removed from the live set inside the loop without a
        // ConcurrentModificationException.
        for (BlockPos pos : List.copyOf(here)) {
            if (!level.m_46749_(pos) || !(level.m_7702_(pos) instanceof ChestAdapterBlockEntity adapter)) {
                here.remove(pos);
                continue;
            }
            BlockPos store = adapter.storePos();
            // Offsets are store minus target; an adapter of reach 19 with hearing 0 covers a
            // target 19 blocks away and not one 20 away.
            if (BroadbandRules.hears(
                store.m_123341_() - at.m_123341_(),
                store.m_123342_() - at.m_123342_(),
                store.m_123343_() - at.m_123343_(),
                adapter.reach(),
                hearing)) {
                out.add(adapter);
            }
        }
        return out;
    }
}
