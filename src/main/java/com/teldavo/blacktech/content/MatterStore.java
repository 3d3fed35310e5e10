/*
 * Treats all vessel block entities reachable through connected vessel and port blocks as a single
 * pool of matter and spiritual energy. A breadth-first walk collects the vessels. Kept caches that
 * walk per machine and redoes it when a per-level change counter moves or a cached vessel reports
 * removal. Matter is a BigInteger array per vessel, combined and divided through MatterRules.
 * Spiritual energy is a long per vessel, and its sums are capped instead of wrapping.
 */
package com.teldavo.blacktech.content;

import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The matter vessels a position is joined to, treated as one store of matter and spiritual energy.
 */
public final class MatterStore {
    /**
     * Bumped when vessels are placed or broken, per level, so cached walks know when to be redone.
     */
    private static final Map<ResourceKey<Level>, Long> CHANGES = new HashMap<>();

    /** Called from the block's own place/break hooks, where the topology actually changes. */
    public static void changed(LevelAccessor levels) {
        // Only a Level whose m_5776_ is false moves the counter; every other accessor returns
        // early.
        if (!(levels instanceof Level level) || levels.m_5776_()) return;
        // merge starts a level at 1 and adds 1 each time, so the first change already differs from
        // the 0 that changedAt reports for an unseen level.
        CHANGES.merge(level.m_46472_(), 1L, Long::sum);
    }

    public static long changedAt(Level level) {
        // A null level, or one never changed, reads 0.
        return level == null ? 0L : CHANGES.getOrDefault(level.m_46472_(), 0L);
    }

    /** A store cached for one machine, walked again when the level's wiring changed or a vessel went away. */
    public static final class Kept {
        /**
         * Counter values start at 0, so -1 makes the first of() call always walk.
         */
        private long walkedAt = -1;
        private MatterStore store = new MatterStore(List.of());

        public MatterStore of(BlockEntity machine) {
            Level level = machine.m_58904_();
            if (level == null) return store;
            long now = changedAt(level);
            boolean gone = false;
            // A cached vessel reporting m_58901_ forces a rewalk even when the counter is
            // unchanged.
            for (MatterVesselBlockEntity vessel : store.vessels) {
                if (vessel.m_58901_()) { gone = true; break; }
            }
            if (walkedAt != now || gone) {
                // The walk starts from the machine's neighbours through touching, not from the
                // machine's own position.
                store = MatterStore.touching(level, machine.m_58899_());
                walkedAt = now;
            }
            return store;
        }
    }

    /** The vessels taken together. */
    private final List<MatterVesselBlockEntity> vessels;

    private MatterStore(List<MatterVesselBlockEntity> vessels) { this.vessels = vessels; }

    /** Whether a block joins the matter wiring at all. */
    public static boolean joins(BlockState state) {
        // Both vessels and ports join, so a chain of ports can link vessels while holding nothing
        // itself.
        return state.m_60734_() instanceof MatterVesselBlock
                || state.m_60734_() instanceof MatterPortBlock;
    }

    /**
     * Every vessel reachable from the given position through joined blocks (vessels and ports),
     * walking at most about a thousand positions.
     */
    public static MatterStore at(Level level, BlockPos at) {
        List<MatterVesselBlockEntity> found = new ArrayList<>();
        // A null level, a start failing m_46749_, or a start that doesn't join yields an empty
        // store.
        if (level == null || !level.m_46749_(at) || !joins(level.m_8055_(at))) {
            return new MatterStore(found);
        }
        ArrayDeque<BlockPos> open = new ArrayDeque<>();
        Set<BlockPos> seen = new HashSet<>();
        open.add(at.m_7949_());
        seen.add(at.m_7949_());
        while (!open.isEmpty()) {
            BlockPos block = open.poll();
            BlockState state = level.m_8055_(block);
            if (!joins(state)) continue;
            // Vessels are collected; ports are only walked through.
            if (state.m_60734_() instanceof MatterVesselBlock
                    && level.m_7702_(block) instanceof MatterVesselBlockEntity vessel) {
                found.add(vessel);
            }
            for (Direction face : Direction.values()) {
                BlockPos next = block.m_121945_(face);
                // The cap counts positions ever queued, not vessels. Once 1000 are seen, no more
                // are added but the queue still drains, so at most 1000 positions are visited.
                if (seen.size() >= 1000) break;
                // A neighbour is queued at most once, and only if it passes m_46749_ and joins.
                if (seen.contains(next.m_7949_()) || !level.m_46749_(next)
                        || !joins(level.m_8055_(next))) continue;
                seen.add(next.m_7949_());
                open.add(next.m_7949_());
            }
        }
        return new MatterStore(found);
    }

    /** The store of the first joined neighbour that reaches any vessel, or an empty one. */
    public static MatterStore touching(Level level, BlockPos beside) {
        if (level == null) return new MatterStore(List.of());
        // Faces are tried in Direction.values() order and the first walk that finds a vessel wins.
        // Two separate networks beside one position are never merged.
        for (Direction face : Direction.values()) {
            BlockPos near = beside.m_121945_(face);
            if (!level.m_46749_(near) || !joins(level.m_8055_(near))) continue;
            MatterStore store = at(level, near);
            if (store.any()) return store;
        }
        return new MatterStore(List.of());
    }

    /** Whether any vessel is joined at all. */
    public boolean any() { return !vessels.isEmpty(); }

    public int vessels() { return vessels.size(); }

    /** Each vessel's held matter. */
    private List<BigInteger[]> shares() {
        List<BigInteger[]> out = new ArrayList<>(vessels.size());
        for (MatterVesselBlockEntity vessel : vessels) out.add(vessel.share());
        return out;
    }

    private List<BigInteger> spaces() {
        List<BigInteger> out = new ArrayList<>(vessels.size());
        for (MatterVesselBlockEntity vessel : vessels) out.add(vessel.capacity());
        return out;
    }

    /** The total capacity of all vessels. */
    public BigInteger space() {
        // Summing in BigInteger keeps the total capacity from overflowing.
        BigInteger out = BigInteger.ZERO;
        for (BigInteger each : spaces()) out = out.add(each);
        return out;
    }

    /** Everything held, summed over all vessels. */
    public BigInteger[] held() {
        return MatterRules.together(shares());
    }

    /** What is left, in total. */
    public BigInteger room() {
        return MatterRules.room(space(), held());
    }

    // --- What it offers ---

    /** Whether this much could be put here. */
    public boolean fits(BigInteger[] desired) {
        // any() comes first, so an empty store fits nothing, not even an empty request.
        return any() && MatterRules.total(desired).compareTo(room()) <= 0;
    }

    /** Whether this much is held here. */
    public boolean holds(BigInteger[] desired) {
        return any() && MatterRules.holds(shares(), desired);
    }

    /** Spread the given matter over the vessels, if it fits. */
    public boolean put(BigInteger[] supplied) {
        if (!fits(supplied)) return false;
        // MatterRules decides how the supplied matter is divided. Every vessel is then marked
        // through m_6596_, whether its share changed or not.
        MatterRules.spread(shares(), spaces(), supplied);
        for (MatterVesselBlockEntity vessel : vessels) vessel.m_6596_();
        return true;
    }

    // --- What it wants ---

    /** Take the given matter out of the vessels, if it is all held. */
    public boolean take(BigInteger[] desired) {
        // Vessels are marked only when MatterRules.take reports success.
        if (!any() || !MatterRules.take(shares(), desired)) return false;
        for (MatterVesselBlockEntity vessel : vessels) vessel.m_6596_();
        return true;
    }

    /** The spiritual energy held over all vessels, capped on overflow. */
    public long se() {
        long out = 0;
        // addCapped keeps the total from wrapping past the long range when many vessels hold a
        // lot.
        for (MatterVesselBlockEntity vessel : vessels) out = MatterRules.addCapped(out, vessel.spiritualEnergy());
        return out;
    }

    public long seSpace() {
        long out = 0;
        for (MatterVesselBlockEntity vessel : vessels) out = MatterRules.addCapped(out, vessel.seCapacity());
        return out;
    }

    /** Spread spiritual energy over the vessels; returns how much was put in. */
    public long putSe(long amount) {
        // A non-positive amount, or no vessels, puts nothing and touches no vessel.
        if (amount <= 0 || vessels.isEmpty()) return 0;
        long[] held = new long[vessels.size()];
        long[] room = new long[held.length];
        for (int v = 0; v < held.length; v++) {
            held[v] = vessels.get(v).spiritualEnergy();
            room[v] = vessels.get(v).seCapacity();
        }
        // spreadSe works on the snapshot arrays, and the loop below writes every entry back.
        long put = MatterRules.spreadSe(held, room, amount);
        for (int v = 0; v < held.length; v++) vessels.get(v).spiritualEnergy(held[v]);
        return put;
    }

    /** Take spiritual energy out of the vessels; returns how much was taken. */
    public long takeSe(long amount) {
        if (amount <= 0 || vessels.isEmpty()) return 0;
        long[] held = new long[vessels.size()];
        for (int v = 0; v < held.length; v++) {
            held[v] = vessels.get(v).spiritualEnergy();
        }
        // Like putSe, every vessel gets its entry written back, whether it changed or not.
        long taken = MatterRules.takeSe(held, amount);
        for (int v = 0; v < held.length; v++) vessels.get(v).spiritualEnergy(held[v]);
        return taken;
    }
}
