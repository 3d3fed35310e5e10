/*
 * Holds the energy of a connected run of cables as one amount, found by a single walk, and splits
 * it between the cables in proportion to their capacities. walk builds a pool: it detaches each
 * cable from its old pool, sums what the cables bring back, then joins them all to the new pool.
 * store adds energy and records who gave it. tick drops stale givers and pushes charge out. lose
 * shrinks the pool when a cable leaves. release hands each cable its share and ends the pool.
 * Every changing method returns early once released, so release must be the last call.
 */
package com.teldavo.blacktech.content;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.energy.IEnergyStorage;

/**
 * The energy that is held in a run of {@link EnergyCableBlockEntity cables} rather than on any one of them.
 *
 * <p>The run is found by one walk over {@link Wires#ground}, so every cable reached from the first is in the same pool. The
 * charge is split between the cables by their capacities, pushed out to neighbouring receivers once per game tick, and handed
 * back to the cables when the pool is {@link #release released}.
 */
final class CablePool {

    /**
     * When the walk was made.
     */
    private final long walkedAt;

    /**
     * The cables, and each one's share of the capacity — read from {@link WireRules#cableStore}.
     */
    private final EnergyCableBlockEntity[] cables;
    /**
     * capacities[i] belongs to cables[i], and capacity is their sum. lose zeroes an entry rather
     * than removing it, so the indexes stay aligned with cables and with every shares array.
     */
    private final long[] capacities;
    private long capacity;

    /**
     * What is in it. Written by {@link #tick}, {@link #store} and {@link #lose}.
     */
    private long charge;

    /**
     * Set once the charge has been handed back to the cables; a released pool does nothing more.
     */
    private boolean released;

    /**
     * Reused on every tick by spill to carry the charge outward from the position in from.
     */
    private final WireRun out = new WireRun(0);

    /**
     * Where the push out starts.
     */
    private final BlockPos from;

    /**
     * The game time last ticked at, so the pool pushes out only once per tick however many cables tick it.
     */
    private long tickedAt = Long.MIN_VALUE;

    /**
     * Packed position of each recent giver, and the game time it last stored here.
     */
    private final Map<Long, Long> givers = new HashMap<>();

    /**
     * The split of {@link #sharesFor the charge it was made for}, kept until the charge changes.
     */
    private long[] shares;
    /**
     * Charge is never negative, so -1 never matches and forces shareOf to recompute. lose resets
     * it to -1 because the capacities change even when the charge may not.
     */
    private long sharesFor = -1L;

    /**
     * One position in every chunk the pool has a cable in, for marking those chunks changed.
     */
    private final List<BlockPos> parts = new ArrayList<>();

    /**
     * Game time of the last changed call; starting at Long.MIN_VALUE means the first call always
     * marks the chunks.
     */
    private long savedAt = Long.MIN_VALUE;

    /**
     * Called only from walk, after every cable has been detached from its old pool. The starting
     * charge is what each cable brings back, each capped at its own capacity. For example,
     * capacities 100 and 100 with own shares 150 and 20 give held = 100 + 20 = 120.
     */
    private CablePool(long walkedAt, BlockPos from, List<EnergyCableBlockEntity> cables) {
        this.walkedAt = walkedAt;
        this.from = from.m_7949_();
        this.cables = cables.toArray(new EnergyCableBlockEntity[0]);
        this.capacities = new long[this.cables.length];
        // each cable brings back at most what it can hold
        var held = 0L;
        var seen = new HashSet<Long>();
        for (var i = 0; i < this.cables.length; i++) {
            capacities[i] = WireRules.cableStore(this.cables[i].grade());
            capacity += capacities[i];
            held += Math.min(capacities[i], this.cables[i].ownShare());
            // a part is a chunk, so two cables in one chunk are one entry
            var at = this.cables[i].m_58899_();
            // An arithmetic shift by 4 floors to the chunk index, so x = 35 gives 2 and x = -1
            // gives -1. Only the first cable met in each chunk adds a position.
            if (seen.add(ChunkPos.m_45589_(at.m_123341_() >> 4, at.m_123343_() >> 4))) parts.add(at.m_7949_());
        }
        this.charge = Math.min(held, capacity);
    }

    /**
     * Marks every chunk of the pool as changed, at most once per game tick.
     */
    void changed(Level level) {
        var now = level.m_46467_();
        if (savedAt == now) return; // one write per tick
        savedAt = now;
        for (var at : parts) level.m_151543_(at);
    }

    /**
     * Walks the run from {@code first} and gathers its cables into a new pool. Cables already in a pool that still stands for
     * {@code changedAt} are left where they are, except {@code first}, which always joins.
     */
    static CablePool walk(Level level, EnergyCableBlockEntity first, long changedAt) {
        // The walk is bounded by SpiritRules.conduitWalkLimit, and places() yields packed
        // positions.
        final var walked = WireRules.walk(
                Wires.ground(level, WireRules.FE, EnergyCableBlockEntity.TAKES),
                first.m_58899_().m_121878_(), first.m_58899_().m_121878_(), SpiritRules.conduitWalkLimit);
        var found = new ArrayList<EnergyCableBlockEntity>(walked.places().size());
        for (final var n : walked.places()) {
            // Places whose block entity is not a cable are passed over.
            if (!(level.m_7702_(BlockPos.m_122022_(n)) instanceof EnergyCableBlockEntity cable)) continue;
            // skip removed cables and those that are still pooled
            if (cable.m_58901_() || (cable != first && cable.pooled(changedAt))) continue;
            // Detaching first means no cable is counted in two pools at once.
            cable.leavePool();
            found.add(cable);
        }
        // first always joins, even when the walk's places left it out.
        if (!found.contains(first)) {
            first.leavePool();
            found.add(first);
        }
        // changedAt becomes walkedAt, which stands later checks against.
        var pool = new CablePool(changedAt, first.m_58899_(), found);
        // Joining comes after the constructor has summed each cable's own share, so those shares
        // are read before the cables join.
        for (var cable : pool.cables) cable.joinPool(pool);
        return pool;
    }

    /**
     * Whether this pool still stands for a change made at {@code changedAt}.
     */
    boolean stands(long changedAt) {
        return !released && SpiritRules.walkStands(walkedAt, changedAt);
    }

    long charge() {
        return charge;
    }

    long capacity() {
        return capacity;
    }

    int cables() {
        return cables.length;
    }

    /**
     * The max keeps room at zero or above, should the charge ever exceed the capacity.
     */
    long room() {
        return Math.max(0L, capacity - charge);
    }

    /**
     * Takes in as much of {@code maxReceive} as there is room for, and remembers {@code giver} as having given at {@code now}.
     */
    long store(long maxReceive, long giver, long now) {
        // A negative maxReceive takes nothing. For example, with capacity 1000, charge 900 and
        // maxReceive 250, it takes 100.
        var taken = Math.max(0L, Math.min(maxReceive, room()));
        if (taken <= 0L) return 0L;
        charge += taken;
        // Only a giver that actually gave is recorded. Its time is refreshed on every store, and
        // tick expires it from that time.
        givers.put(giver, now);
        return taken;
    }

    /**
     * This cable's share of what is in here, or nothing for a cable that is not in the pool.
     */
    long shareOf(EnergyCableBlockEntity cable) {
        if (released) return 0L;
        // The split is cached against the charge value, so repeated calls in one tick reuse it
        // until store, tick or lose changes the charge.
        if (sharesFor != charge || shares == null) {
            shares = WireRules.shares(charge, capacities);
            sharesFor = charge;
        }
        // Cables are matched by identity, and a cable not found gets 0.
        for (var i = 0; i < cables.length; i++) if (cables[i] == cable) return shares[i];
        return 0L;
    }

    /**
     * Offers the charge to the receivers around the run and returns how much they took.
     */
    private long spill(Level level) {
        if (charge <= 0L) return 0L;
        // The whole charge is offered, and the callback returns what each receiver took.
        // receiveEnergy takes an int, so the offer is clamped to Integer.MAX_VALUE, and false
        // makes the transfer real.
        return out.carryOut(level, from, charge, EnergyCableBlockEntity.TAKES, (entity, side, maxReceive) -> {
            // nothing goes back to a block that gave to this pool lately
            if (gaveLately(level, entity)) return 0;
            IEnergyStorage holder = entity.getCapability(ForgeCapabilities.ENERGY, side).orElse(null);
            return holder != null && holder.canReceive()
                    ? holder.receiveEnergy((int) Math.min(Integer.MAX_VALUE, maxReceive), false)
                    : 0L;
        });
    }

    /**
     * Whether {@code entity} is, or shares one store with, a block that gave to this pool lately.
     */
    private boolean gaveLately(Level level, BlockEntity entity) {
        if (givers.isEmpty()) return false;
        var there = entity.m_58899_();
        // An exact position match is checked first, then any giver sharing one store with this
        // block. That second check costs one Wires.oneStore call per remembered giver.
        if (givers.containsKey(there.m_121878_())) return true;
        for (final var g : givers.keySet()) if (Wires.oneStore(level, there, BlockPos.m_122022_(g))) return true;
        return false;
    }

    /**
     * Forgets old givers and pushes the charge out to the receivers that will accept it, once per game tick.
     */
    void tick(Level level) {
        var now = level.m_46467_();
        if (released || tickedAt == now) return; // once per tick — see tickedAt
        tickedAt = now;
        // Expiry runs before the spill, so a giver whose time is up can receive again on this same
        // tick.
        givers.entrySet().removeIf(e -> !WireRules.stillGiver(e.getValue(), now));
        if (charge <= 0L) return;
        var out = spill(level);
        if (out <= 0L) return;
        charge = Math.max(0L, charge - out);
        // Chunks are marked only when some energy actually went out.
        changed(level);
    }

    /**
     * Takes a cable out of the pool along with its share of the charge and its capacity.
     */
    void lose(EnergyCableBlockEntity cable) {
        if (released) return;
        // The share is read before the capacities change, so it comes from the split the cable was
        // in.
        var share = shareOf(cable);
        for (var i = 0; i < cables.length; i++) if (cables[i] == cable) {
            capacity -= capacities[i]; // the pool is smaller by what this cable held
            capacities[i] = 0L;
        }
        // keep the charge within the capacity
        charge = Math.max(0L, Math.min(capacity, charge - share));
        sharesFor = -1L; // the cached split no longer fits
    }

    /**
     * Hands each cable its share of the charge and ends the pool.
     */
    void release() {
        if (released) return;

        // A cable lost earlier has capacity 0 here, so its share is worked out from a zero
        // capacity.
        var back = WireRules.shares(charge, capacities);
        released = true; // set before handing back, so a cable that calls into the pool finds it released
        for (var i = 0; i < cables.length; i++) {
            // Each cable is given this pool and its own amount.
            cables[i].leftPool(this, back[i]);
        }
    }
}
