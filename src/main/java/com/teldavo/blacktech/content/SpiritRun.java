/*
 * Moves spirit energy from a giving block either straight into a receiving neighbour or through a
 * connected run of conduits to the receivers at its edges. give picks the path, and carry reuses a
 * cached walk until SpiritConduitBlock's change stamp moves, then rewalks. The walk records
 * conduits in breadth-first order, distinct receiver faces, and the lowest conduit grade, which
 * caps throughput. Energy is split across ends by NetworkRules.share with a rotating turn, and
 * unspent amounts are banked in WireCharges at the first conduit.
 */
package com.teldavo.blacktech.content;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class SpiritRun {

    /**
     * Record equality lets walk drop an end reached twice through the same face.
     */
    record End(BlockPos pos, Direction face) {}

    private final List<End> ends = new ArrayList<>();
    private final List<BlockPos> conduits = new ArrayList<>();
    /**
     * -1 means no conduits were found, and carry then moves nothing.
     */
    private int lowest = -1;
    private long walkedAt = -1;
    /**
     * Starting end for the next share; it advances only on real transfers, never on simulations.
     */
    private int turn;

    public int conduits() { return conduits.size(); }
    public int ends() { return ends.size(); }
    public int lowestGrade() { return lowest; }

    /**
     * Gives 0 on a missing level, a non-positive amount, a conduit not carrying back toward the
     * giver, or no run. Otherwise the receiver's answer is clamped to [0, amount].
     */
    public static long give(Level level, BlockPos from, Direction side, SpiritRun run,
                            long amount, boolean raw, boolean simulate) {
        if (level == null || amount <= 0) return 0;
        BlockPos next = from.m_121945_(side);
        if (!level.m_46749_(next)) return 0;
        BlockState state = level.m_8055_(next);
        if (Wires.wire(state, WireRules.SE) != null) {
            if (!Wires.carries(state, side.m_122424_(), WireRules.SE) || run == null) return 0;
            return run.carry(level, from, side, amount, raw, simulate);
        }
        SpiritualEnergy taker = SpiritRun.store(level.m_7702_(next), side.m_122424_());
        if (taker == null || !taker.canReceive()) return 0;
        return Math.max(0, Math.min(amount, taker.receive(amount, raw, simulate)));
    }

    static SpiritualEnergy store(BlockEntity entity, Direction face) {
        return entity == null ? null : entity.getCapability(BlackTechSpirit.SPIRIT, face).orElse(null);
    }

    long carry(Level level, BlockPos from, Direction side, long amount, boolean raw, boolean simulate) {
        long changedAt = SpiritConduitBlock.changedAt(level);
        if (!SpiritRules.walkStands(walkedAt, changedAt)) {
            walk(level, from, side);
            walkedAt = changedAt;
        }
        if (lowest < 0 || ends.isEmpty() || conduits.isEmpty()) return 0;
        BlockPos first = conduits.get(0);
        if (!Grid.gives(level, from.m_121878_(), 1)) return 0;
        // Simulations get no charge store, so dry runs never drain or fill the bank.
        WireCharges charges = simulate ? null : WireCharges.of(level);
        long held = charges == null ? 0 : charges.take(first);
        // Banked charge adds to the offer, capped by the lowest conduit's rate; with amount 80,
        // held 50 and cap 100, it carries 100.
        long carried = Math.min(amount + held, SpiritRules.conduitPerSecond(lowest));
        List<SpiritRules.End> takers = new ArrayList<>(ends.size());
        BlockEntity[] at = new BlockEntity[ends.size()];
        int[] tiers = new int[ends.size()];
        OverseerData grids = Grid.data(level);
        long now = level.m_46467_();
        for (int i = 0; i < ends.size(); i++) {
            End end = ends.get(i);
            BlockEntity entity = level.m_46749_(end.pos()) ? level.m_7702_(end.pos()) : null;
            SpiritualEnergy taker = SpiritRun.store(entity, end.face());
            at[i] = entity;
            tiers[i] = Grid.tier(grids, entity, 1);
            SpiritRules.End offer = taker == null || !taker.canReceive()
                    ? taken -> 0 : taken -> taker.receive(taken, raw, simulate);
            takers.add(Grid.gated(grids, entity, 1, offer, simulate, now));
        }
        int[] late = new int[ends.size()];
        // share fills late with per-end values that fedLate reads after a real transfer.
        long given = NetworkRules.share(carried, takers, tiers, turn, late);
        // Returning here skips the turn advance and every bank write.
        if (simulate) return given;
        turn = SpiritRules.nextTurn(turn, takers.size());
        Grid.fedLate(at, late, now);
        // Delivery is drawn from banked charge first. With 100 given and 50 held, 50 comes from
        // charge and 50 from the giver, and the remaining 30 offered is banked if keep accepts it.
        long fromCharge = Math.min(given, held);
        long fromGiver = given - fromCharge;
        int grade = Wires.wire(level.m_8055_(first), WireRules.SE) == null ? 0
                : Wires.wire(level.m_8055_(first), WireRules.SE).grade();
        long store = WireRules.store(1, grade);
        if (charges != null) charges.keep(first, held - fromCharge, store);
        long kept = charges == null ? 0 : charges.keep(first, amount - fromGiver, store);
        Grid.supplied(level, from.m_121878_(), 1, fromGiver + kept);
        // The giver is charged for what reached ends plus what was banked.
        return fromGiver + kept;
    }

    /**
     * A breadth-first walk that stops when the queue empties or the limit of recorded conduits is
     * reached. A neighbouring conduit joins only when it meets back on the opposite face, and the
     * giver itself is never an end.
     */
    void walk(Level level, BlockPos from, Direction side) {
        ends.clear();
        conduits.clear();
        lowest = -1;
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        Set<BlockPos> seen = new HashSet<>();
        Set<End> found = new HashSet<>();
        BlockPos first = from.m_121945_(side);
        if (level.m_46749_(first)
                && Wires.wire(level.m_8055_(first), WireRules.SE) != null
                && seen.add(first)) queue.add(first);
        List<Integer> grades = new ArrayList<>();
        int limit = SpiritRules.conduitWalkLimit;
        while (!queue.isEmpty() && SpiritRules.walksOn(conduits.size(), limit)) {
            BlockPos at = queue.poll();
            BlockState state = level.m_8055_(at);
            WireBlock conduit = Wires.wire(state, WireRules.SE);
            if (conduit == null) continue;
            conduits.add(at);
            grades.add(conduit.grade());
            for (Direction way : Direction.values()) {
                if (!conduit.carries(state, way)) continue;
                BlockPos next = at.m_121945_(way);
                if (!level.m_46749_(next)) continue;
                BlockState there = level.m_8055_(next);
                if (Wires.wire(there, WireRules.SE) != null) {
                    if (Wires.meets(there, way.m_122424_(), WireRules.SE) && seen.add(next)) {
                        queue.add(next);
                    }
                    continue;
                }
                if (next.equals(from)) continue;
                SpiritualEnergy taker = SpiritRun.store(level.m_7702_(next), way.m_122424_());
                if (taker == null || !taker.canReceive()) continue;
                End end = new End(next.m_7949_(), way.m_122424_());
                if (found.add(end)) ends.add(end);
            }
        }
        lowest = SpiritRules.lowestGrade(grades);
    }
}
