/*
 * Carries Forge Energy through a cable block. Each carrying face exposes a receive-only storage
 * whose receiveEnergy goes to take(). take() asks that face's WireRun for a budget, carries energy
 * along the run to entities TAKES accepts, and stores the rest in the CablePool. serverTick ticks
 * the pool while it holds charge, then draws from non-wire neighbours on the faces cached in
 * drawn, which are rescanned only when the Wires changed-stamp moves. The pool is walked out again
 * lazily by pool(). Charge moves between share and the pool only through joinPool and leftPool,
 * and the unloading flag keeps a chunk unload from counting as a broken cable.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;

/**
 * A cable carrying Forge Energy. Energy offered at a face is carried along the run to takers, and what
 * they do not take is stored in the run's shared pool.
 */
public class EnergyCableBlockEntity extends BlockEntity {

    /**
     * Whether an entity takes energy on a face. A null entity takes nothing.
     */
    static final Wires.Takes TAKES = (entity, face) -> {
        if (entity == null) return false;
        IEnergyStorage storage = entity.getCapability(ForgeCapabilities.ENERGY, face).orElse(null);
        return storage != null && storage.canReceive();
    };

    /**
     * One WireRun per face, indexed by the face's m_122411_ number; each slot is filled on first
     * use by run(), so a face keeps its run state between offers.
     */
    private final WireRun[] runs = new WireRun[Direction.values().length];
    /**
     * The energy capability of each face, created once on first ask. Every face's {@code receiveEnergy}
     * lands in this cable's {@link #take}.
     */
    private final LazyOptional<IEnergyStorage>[] faces = new LazyOptional[Direction.values().length];

    /** The faces this cable draws from, a bit per face; recomputed only when the world has changed. */
    private int drawn;
    /** The world changed-stamp {@link #drawn} was computed at; -1 forces the first read. */
    private long drawnAt = -1;

    /** Charge held by this cable while it is not in a pool. */
    private long share;

    /**
     * The run this cable is part of. Walked out again once the world has changed; not saved.
     */
    private CablePool pool;

    /** Set when the chunk unloads, so that removal then is not taken as the cable breaking. */
    private boolean unloading;

    /**
     * Key under which held() is saved; it is written only when positive and read back clamped to
     * [0, cableStore(grade)].
     */
    public static final String TAG_CHARGE = "Charge";

    public EnergyCableBlockEntity(BlockPos pos, BlockState state) {
        this(BlackTechWires.FE_WIRE_TYPE.get(), pos, state);
    }

    protected EnergyCableBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    private WireRun run(Direction face) {
        int at = face.m_122411_();
        if (runs[at] == null) runs[at] = new WireRun(0);
        return runs[at];
    }

    int grade() {
        // Grade comes from the block when it is a WireBlock and is 0 otherwise; it sizes this
        // cable's own store through WireRules.cableStore.
        return m_58900_().m_60734_() instanceof WireBlock wire ? wire.grade() : 0;
    }

    /**
     * Offer energy in at a face. Returns what was carried on to takers plus what was stored in the pool.
     */
    long take(Direction face, long amount, boolean simulate) {
        // Off the server, with no level, or for a non-positive amount nothing moves, so even
        // simulated offers report 0 there.
        if (f_58857_ == null || f_58857_.m_5776_() || amount <= 0) return 0;
        WireRun run = run(face);
        // The budget caps this whole offer: both what is carried to takers and what may go into
        // the pool are measured against it.
        long budget = run.budget(f_58857_, f_58858_, face, TAKES);
        if (budget <= 0) return 0;
        // Only min(amount, budget) is carried; toEnds is the total the takers accepted, in
        // simulate mode as well, since simulate is passed through to receiveEnergy.
        long toEnds = run.carry(f_58857_, f_58858_, face, Math.min(amount, budget), TAKES,
                (entity, side, offered) -> {
                    IEnergyStorage taker = entity.getCapability(ForgeCapabilities.ENERGY, side).orElse(null);
                    if (taker == null || !taker.canReceive()) return 0L;
                    // receiveEnergy takes an int, so an offer above Integer.MAX_VALUE is cut to
                    // that value before it is passed on.
                    return taker.receiveEnergy((int) Math.min(Integer.MAX_VALUE, offered), simulate);
                }, simulate);

        CablePool charge = pool();
        // WireRules.stored decides the pool's part from what the takers left of the amount, what
        // they left of the budget, and the pool's room.
        long toCharge = WireRules.stored(amount - toEnds, budget - toEnds, charge.room());
        if (!simulate && toCharge > 0) {
            // store may keep less than asked, so toCharge is replaced by what was actually kept
            // before the run is charged for it. The neighbour position on that face and the game
            // time go along with the stored charge.
            toCharge = charge.store(toCharge, f_58858_.m_121945_(face).m_121878_(), f_58857_.m_46467_());
            run.spend(f_58857_, toCharge);
            charge.changed(f_58857_);
        }
        // For example, an offer of 100 with a budget of 80 and takers accepting 30: if stored then
        // allows 50, the caller is told 80 went in.
        return toEnds + toCharge;
    }

    /**
     * The run this cable is part of, walked out again if the stored one no longer stands.
     */
    CablePool pool() {
        long changedAt = Wires.changedAt(f_58857_, WireRules.FE);
        // A pool stands only for the changed-stamp it was built at, so any change in the world
        // sends the next call into a fresh walk.
        if (pool != null && pool.stands(changedAt)) return pool;
        // The stale pool is released first, so its cables get their shares back through leftPool
        // before the new walk claims them.
        if (pool != null) pool.release();
        // The pool field is not set here; it changes only through joinPool, leftPool, removal and
        // loading.
        return CablePool.walk(f_58857_, this, changedAt);
    }

    /** Charge saved in this cable standing alone. */
    long ownShare() {
        return share;
    }

    /** Whether the stored pool is still standing — a question, not a rebuild. */
    boolean pooled(long changedAt) {
        // Unlike pool(), this never releases or walks, so other code can ask it while checking the
        // run without changing any state.
        return pool != null && pool.stands(changedAt);
    }

    /**
     * The charge this cable holds: its part of the pool, or its own share when it is not pooled.
     */
    public long held() {
        // A pool that has gone stale still answers here until it is released.
        return pool != null ? pool.shareOf(this) : share;
    }

    /**
     * Charge, capacity and cable count of the run this cable is part of; off the server, just this
     * cable's own charge and store.
     */
    public long[] runCharge() {
        // The client has no pool, so it reports this cable's own charge, its own store, and a
        // count of 1.
        if (f_58857_ == null || f_58857_.m_5776_()) return new long[]{held(), WireRules.cableStore(grade()), 1};
        CablePool run = pool();
        return new long[]{run.charge(), run.capacity(), run.cables()};
    }

    /**
     * This cable has joined a run: from here on the pool holds its charge.
     */
    void joinPool(CablePool run) {
        pool = run;
        // The share is zeroed because the pool now counts this charge, and keeping both would
        // count it twice.
        share = 0;
    }

    /**
     * Releases the pool this cable is in.
     */
    void leavePool() {
        // The pool field is cleared only when the pool calls back leftPool for this cable.
        if (pool != null) pool.release();
    }

    /**
     * The given pool let this cable go, handing back its share.
     */
    void leftPool(CablePool run, long back) {
        // Callbacks from a pool this cable no longer belongs to are ignored, so an old pool cannot
        // overwrite the share.
        if (pool != run) return;
        pool = null;
        if (share != back) {
            share = back;
            // The level is notified only when the share actually changed, and never while
            // unloading.
            if (f_58857_ != null && !unloading) f_58857_.m_151543_(f_58858_);
        }
    }

    @Override
    public void onChunkUnloaded() {
        super.onChunkUnloaded();
        // Set before the release, so the leftPool callbacks it causes skip the level, and the
        // removal that follows the unload is not taken for breaking.
        unloading = true;
        if (pool != null) pool.release();
    }

    /**
     * The cable is really gone, not just unloaded: its charge is lost from the pool, with sparks.
     */
    @Override
    public void m_7651_() {
        super.m_7651_();
        if (!unloading && f_58857_ != null && !f_58857_.m_5776_()) {
            // The charge is read before lose(), while the pool still counts this cable.
            long lost = held();
            if (pool != null) pool.lose(this);
            // The sparks are sized by the charge lost against the cable's full store.
            WireSparks.broken(f_58857_, f_58858_, lost, WireRules.cableStore(grade()));
        }
        // Cleared in every case, including unloads, so a removed entity keeps no pool.
        pool = null;
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // held() is saved, so a pooled cable saves its part of the pool rather than its zeroed
        // share.
        long held = held();
        if (held > 0) tag.m_128356_(TAG_CHARGE, held);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        share = Math.max(0, Math.min(WireRules.cableStore(grade()), tag.m_128454_(TAG_CHARGE)));
        // Any pool is dropped, and with a positive share the next serverTick walks the run out
        // again.
        pool = null;
    }

    public void serverTick() {
        if (f_58857_ == null) return;
        // Cables with no charge and no pool skip the walk entirely.
        if (pool != null || share > 0) {
            CablePool run = pool();
            if (run.charge() > 0) run.tick(f_58857_);
        }
        long changedAt = Wires.changedAt(f_58857_, WireRules.FE);
        // drawnAt starts at -1, so the first tick always scans; after that sources() runs only
        // when the changed-stamp differs.
        if (changedAt != drawnAt) {
            drawn = sources();
            drawnAt = changedAt;
        }
        if (drawn == 0) return;
        for (Direction side : Direction.values()) {
            // Each face owns one bit: the face numbered 3 uses bit 1 << 3 = 8.
            if ((drawn & (1 << side.m_122411_())) != 0) draw(side);
        }
    }

    /**
     * Which carrying faces touch a loaded, non-wire neighbour that energy can be drawn from.
     */
    private int sources() {
        int faces = 0;
        BlockState state = m_58900_();
        for (Direction side : Direction.values()) {
            // Faces the block state does not carry are never drawn from.
            if (!Wires.carries(state, side, WireRules.FE)) continue;
            BlockPos next = f_58858_.m_121945_(side);
            // Unloaded neighbours and wire neighbours are skipped, so cables never draw energy
            // from each other.
            if (!f_58857_.m_46749_(next) || Wires.wire(f_58857_.m_8055_(next), WireRules.FE) != null) continue;
            if (source(next, side) != null) faces |= 1 << side.m_122411_();
        }
        return faces;
    }

    private IEnergyStorage source(BlockPos next, Direction side) {
        BlockEntity entity = f_58857_.m_7702_(next);
        if (entity == null) return null;
        // The neighbour is asked on the opposite face, which is the one touching this cable.
        IEnergyStorage storage = entity.getCapability(ForgeCapabilities.ENERGY, side.m_122424_()).orElse(null);
        // WireRules.drawnFrom decides from the storage's canExtract and canReceive whether it
        // counts as a source.
        return storage != null && WireRules.drawnFrom(storage.canExtract(), storage.canReceive()) ? storage : null;
    }

    private void draw(Direction side) {
        BlockPos next = f_58858_.m_121945_(side);
        // The drawn bits may be older than the neighbour's state, so loading and the source are
        // checked again on every draw.
        if (!f_58857_.m_46749_(next)) return;
        IEnergyStorage source = source(next, side);
        if (source == null) return;

        // Simulate against the source and the run first, then draw only what the run will take.
        long budget = run(side).budget(f_58857_, f_58858_, side, TAKES);
        if (budget <= 0) return;
        // The source is first asked, in simulate mode, what it could give, up to the run's budget
        // and at most Integer.MAX_VALUE.
        int there = source.extractEnergy((int) Math.min(Integer.MAX_VALUE, budget), true);
        if (there <= 0) return;
        // Then the cable is asked, in simulate mode, how much of that it would take.
        long wanted = take(side, there, true);
        if (wanted <= 0) return;
        // Only the amount the run would take is really extracted, and only what was really drawn
        // is offered for real.
        int drew = source.extractEnergy((int) Math.min(Integer.MAX_VALUE, wanted), false);
        if (drew > 0) take(side, drew, false);
    }

    private IEnergyStorage face(Direction side) {
        return new IEnergyStorage() {
            @Override
            public int receiveEnergy(int maxReceive, boolean simulate) {
                // A negative maxReceive becomes 0, for which take returns 0; the long result is
                // cut to int range.
                return (int) Math.min(Integer.MAX_VALUE, take(side, Math.max(0, maxReceive), simulate));
            }

            @Override
            public int extractEnergy(int maxExtract, boolean simulate) {
                return 0;
            }

            @Override
            public int getEnergyStored() {
                // Reports only this cable's own charge, not the run's.
                return (int) Math.min(Integer.MAX_VALUE, held());
            }

            @Override
            public int getMaxEnergyStored() {
                return (int) Math.min(Integer.MAX_VALUE, WireRules.cableStore(grade()));
            }

            @Override
            public boolean canExtract() {
                return false;
            }

            @Override
            public boolean canReceive() {
                return true;
            }
        };
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        // A null side, or a face the block state does not carry, falls through to the default
        // capability lookup.
        if (cap == ForgeCapabilities.ENERGY && side != null && Wires.carries(m_58900_(), side, WireRules.FE)) {
            int at = side.m_122411_();
            // Each face keeps one LazyOptional, so callers holding it are told when invalidateCaps
            // runs.
            if (faces[at] == null) faces[at] = LazyOptional.of(() -> face(side));
            return faces[at].cast();
        }
        return super.getCapability(cap, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        for (int at = 0; at < faces.length; at++) {
            if (faces[at] != null) faces[at].invalidate();
            // The slot is nulled after invalidation, so the next lookup creates a fresh
            // capability.
            faces[at] = null;
        }
    }
}
