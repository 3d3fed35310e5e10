/*
 * One entry into a wire run of one current, kept by the block that feeds it (one per cable face,
 * or one for a pool's push). It walks the run with WireRules.walk over Wires.ground and keeps that
 * walk until Wires.changedAt for its current moves. It meters a rate window: the run's lowest
 * grade sets WireRules.rate, a window is a second for the spirit current and a tick otherwise, and
 * carry, carryOut and spend fill it. What is carried is shared over the run's ends by
 * NetworkRules.share, each end gated by the Overseer network it sits in (Grid.gated), with a turn
 * that moves on only on real transfers. Simulated carries change nothing here.
 */
package com.teldavo.blacktech.content;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * A metered way into one run of wires: how much may still go in, and carrying it to the blocks at the run's edges.
 */
public final class WireRun {

    /** Hands an amount to one block at a run's edge, through the face touching the run; returns what it took. */
    @FunctionalInterface
    public interface Taker {
        long take(BlockEntity entity, Direction face, long amount);
    }

    /** Marks "no giver": a walk from a wire's own place excludes nothing. */
    private static final long NOBODY = Long.MIN_VALUE;

    private final int current;

    /** The last walk, what it was walked from, and the change stamp it stands for (-1: never walked). */
    private WireRules.Walked walked;
    private Level walkedIn;
    private long walkedFrom = NOBODY;
    private long walkedGiver = NOBODY;
    private long walkedAt = -1L;

    /** The rate window last used and how much went through it. */
    private long windowAt = Long.MIN_VALUE;
    private long used;

    /** Which end the next share starts at. */
    private int turn;

    /** The block that gave last through {@link #budget}, {@link #left} or {@link #carry}; charged by {@link #spend}. */
    private long giver = NOBODY;

    public WireRun(int current) {
        this.current = current;
    }

    public int current() {
        return current;
    }

    /** The run, walked again when the wires of this current have changed or it is asked from elsewhere. */
    private WireRules.Walked walked(Level level, long from, long giver, Wires.Takes takes) {
        long stamp = Wires.changedAt(level, current);
        if (walked == null || walkedIn != level || walkedFrom != from || walkedGiver != giver
                || !SpiritRules.walkStands(walkedAt, stamp)) {
            walked = WireRules.walk(Wires.ground(level, current, takes), from, giver, SpiritRules.conduitWalkLimit);
            walkedIn = level;
            walkedFrom = from;
            walkedGiver = giver;
            walkedAt = stamp;
        }
        return walked;
    }

    private long window(Level level) {
        return Math.floorDiv(level.m_46467_(), WireRules.window(current));
    }

    /** What the run's lowest grade still lets through in this window. */
    private long leftNow(Level level, WireRules.Walked run) {
        if (run.lowest() < 0) return 0L;
        long spent = windowAt == window(level) ? used : 0L;
        return Math.max(0L, WireRules.rate(current, run.lowest()) - spent);
    }

    private void use(Level level, long amount) {
        if (amount <= 0L) return;
        long now = window(level);
        if (windowAt != now) {
            windowAt = now;
            used = 0L;
        }
        used = used > Long.MAX_VALUE - amount ? Long.MAX_VALUE : used + amount;
    }

    /**
     * How much may still go into the run through the wire at {@code from} from the block on {@code face}
     * in this window; 0 without a level or without a wire there.
     */
    public long left(Level level, BlockPos from, Direction face, Wires.Takes takes) {
        if (level == null || from == null || face == null) return 0L;
        long giverPlace = from.m_121945_(face).m_121878_();
        giver = giverPlace;
        return leftNow(level, walked(level, from.m_121878_(), giverPlace, takes));
    }

    /**
     * What an offer from the block on {@code face} may bring in at most: the window's rest, or
     * nothing when that block's network may not give.
     */
    public long budget(Level level, BlockPos from, Direction face, Wires.Takes takes) {
        long left = left(level, from, face, takes);
        if (left <= 0L) return 0L;
        return Grid.gives(level, giver, current) ? left : 0L;
    }

    /**
     * Carries up to {@code amount} from the block on {@code face} of the wire at {@code from} to the
     * run's ends, never back to that block or its store, no more than the window's rest. Returns
     * what the ends took; a real carry fills the window and tells the giver's network.
     */
    public long carry(Level level, BlockPos from, Direction face, long amount, Wires.Takes takes, Taker taker,
                      boolean simulate) {
        if (level == null || from == null || face == null || taker == null || amount <= 0L) return 0L;
        long giverPlace = from.m_121945_(face).m_121878_();
        giver = giverPlace;
        WireRules.Walked run = walked(level, from.m_121878_(), giverPlace, takes);
        long most = Math.min(amount, leftNow(level, run));
        if (most <= 0L || run.ends().isEmpty() || !Grid.gives(level, giverPlace, current)) return 0L;
        long given = share(level, run, most, takes, taker, simulate);
        if (!simulate && given > 0L) {
            use(level, given);
            Grid.supplied(level, giverPlace, current, given);
        }
        return given;
    }

    /**
     * Pushes up to {@code amount} held on the wire at {@code from} out to every end of its run, within
     * the window's rest. Always real. Returns what the ends took.
     */
    public long carryOut(Level level, BlockPos from, long amount, Wires.Takes takes, Taker taker) {
        if (level == null || from == null || taker == null || amount <= 0L) return 0L;
        long place = from.m_121878_();
        WireRules.Walked run = walked(level, place, NOBODY, takes);
        long most = Math.min(amount, leftNow(level, run));
        if (most <= 0L || run.ends().isEmpty() || !Grid.gives(level, place, current)) return 0L;
        long given = share(level, run, most, takes, taker, false);
        if (given > 0L) {
            use(level, given);
            Grid.supplied(level, place, current, given);
        }
        return given;
    }

    /** Counts an amount that went into the run without reaching an end (kept as charge) against the window. */
    public void spend(Level level, long amount) {
        if (level == null || amount <= 0L) return;
        use(level, amount);
        if (giver != NOBODY) Grid.supplied(level, giver, current, amount);
    }

    /** The name of the last walked run, the same for every entry into it (its least place); MIN_VALUE before any walk. */
    public long network() {
        return walked == null ? Long.MIN_VALUE : walked.network();
    }

    /** The number of ends of the last walk. */
    public int ends() {
        return walked == null ? 0 : walked.ends().size();
    }

    /** Shares an amount over the run's ends, highest delivery tier first, starting at the turn. */
    private long share(Level level, WireRules.Walked run, long amount, Wires.Takes takes, Taker taker, boolean simulate) {
        List<WireRules.End> ends = run.ends();
        int count = ends.size();
        List<SpiritRules.End> offers = new ArrayList<>(count);
        BlockEntity[] at = new BlockEntity[count];
        int[] tiers = new int[count];
        OverseerData grids = Grid.data(level);
        long now = level.m_46467_();
        for (int i = 0; i < count; i++) {
            WireRules.End end = ends.get(i);
            BlockPos pos = BlockPos.m_122022_(end.place());
            BlockEntity entity = level.m_46749_(pos) ? level.m_7702_(pos) : null;
            Direction side = Direction.m_122376_(end.face());
            at[i] = entity;
            tiers[i] = Grid.tier(grids, entity, current);
            // An end that is gone, or no longer takes the current on that face, takes nothing.
            SpiritRules.End offer = entity == null || entity.m_58901_() || (takes != null && !takes.test(entity, side))
                    ? asked -> 0L
                    : asked -> Math.max(0L, taker.take(entity, side, asked));
            offers.add(Grid.gated(grids, entity, current, offer, simulate, now));
        }
        int[] late = new int[count];
        long given = NetworkRules.share(amount, offers, tiers, turn, late);
        if (!simulate) {
            turn = SpiritRules.nextTurn(turn, count);
            Grid.fedLate(at, late, now);
        }
        return Math.max(0L, Math.min(amount, given));
    }
}
