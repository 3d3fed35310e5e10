/*
 * Gathers one liquid network by walking connected liquid storage blocks and readers from a
 * starting block, then treats their storage shares and the fluid drives in the readers as one
 * pool. Listing, totals, fill and drain all run over the shares first and the drives after. Fill
 * and drain mark the blocks changed, tell only the readers whose drive holds the fluid, and bump a
 * static counter. tanks() caches the Forge view against that counter, Kept caches the walk itself
 * against the network's change time, and Handler gives Forge tanks, fill and drain by asking its
 * member for the current store on each call.
 */
package com.teldavo.blacktech.content;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;

/**
 * The fluids of one liquid network: the liquid storage blocks on it, plus the
 * readers whose drives hold fluids, found by walking from a block.
 */
public final class LiquidStore {
    /**
     * A block that reads the liquid store of the network it sits on.
     */
    public interface Member {
        LiquidStore liquids();
    }

    /**
     * One tank as Forge is told about it: its fluid, or {@code null} for room no
     * fluid holds yet, with the amount and the capacity.
     */
    public record Tank(FluidKey kind, long amount, long capacity) {
    }

    /**
     * Held as passed in; shares gets one entry per block, in the same order.
     */
    private final List<LiquidStorageBlockEntity> blocks;
    private final List<AkashicReaderBlockEntity> readers;
    private final List<DigitalRules.Share<FluidKey>> shares = new ArrayList<>();
    private final List<DriveRules.Drive<FluidKey>> drives = new ArrayList<>();
    // Each drive pointed back at the reader and slot holding it, so a change to it
    // redraws that reader rather than all of them.
    private final List<AkashicReaderBlockEntity> driveReaders = new ArrayList<>();
    /**
     * drives, driveReaders and driveSlots line up by index: entry i of each describes one drive.
     */
    private final List<Integer> driveSlots = new ArrayList<>();

    private LiquidStore(final List<LiquidStorageBlockEntity> blocks,
                        final List<AkashicReaderBlockEntity> readers) {
        this.blocks = blocks;
        this.readers = readers;
        for (LiquidStorageBlockEntity block : blocks) {
            this.shares.add(block.share());
        }
        for (AkashicReaderBlockEntity reader : readers) {
            for (int slot = 0; slot < reader.driveSlots(); slot++) {
                final DriveRules.Drive<FluidKey> drive = reader.liquidDrive(slot);
                // A slot with no liquid drive is skipped in all three lists at once, which keeps
                // them the same length.
                if (drive == null) continue;
                this.drives.add(drive);
                this.driveReaders.add(reader);
                this.driveSlots.add(slot);
            }
        }
    }

    /**
     * Whether a block carries the walk on: only liquid storage blocks and reader blocks do.
     */
    static boolean joins(final Block block) {
        return block instanceof LiquidStorageBlock || block instanceof AkashicReaderBlock;
    }

    /** What is connected to {@code from}: the liquid storage blocks, plus the
        readers among them, so the drives they hold are in the store too. */
    public static LiquidStore at(final Level level, final BlockPos from) {
        final List<LiquidStorageBlockEntity> out = new ArrayList<>();
        final List<AkashicReaderBlockEntity> readers = new ArrayList<>();
        // An unloaded or null start, or a start whose block entity is not a Member, gives an empty
        // store rather than a walk.
        if (level == null || !level.m_46749_(from)) return new LiquidStore(out, readers);
        if (!(level.m_7702_(from) instanceof Member)) return new LiquidStore(out, readers);
        // Walks long positions from from through DigitalStore::touching, keeping neighbours that
        // are loaded and whose block joins, with 1000 passed to the walk.
        for (long at : DriveRules.walk(from.m_121878_(), DigitalStore::touching,
                at -> {
                    final BlockPos pos = BlockPos.m_122022_(at);
                    return level.m_46749_(pos) && joins(level.m_8055_(pos).m_60734_());
                }, 1000)) {
            final BlockEntity entity = level.m_7702_(BlockPos.m_122022_(at));
            // Removed entities are left out, and a joining block whose entity is of neither type
            // adds nothing.
            if (entity instanceof LiquidStorageBlockEntity block && !block.m_58901_()) {
                out.add(block);
            } else if (entity instanceof AkashicReaderBlockEntity reader && !reader.m_58901_()) {
                readers.add(reader);
            }
        }
        return new LiquidStore(out, readers);
    }

    public List<LiquidStorageBlockEntity> blocks() {
        return this.blocks;
    }

    public List<AkashicReaderBlockEntity> readers() {
        return this.readers;
    }

    /**
     * {@code [0]} kinds, {@code [1]} amount, {@code [2]} places, {@code [3]}
     * space, over the tanks and the drives.
     */
    public long[] totals() {
        return DriveRules.totals(this.shares, this.drives);
    }

    /**
     * Every fluid held on the network with its total amount, drives included.
     * Built anew on each call.
     */
    public Map<FluidKey, Long> listing() {
        final Map<FluidKey, Long> out = new LinkedHashMap<>();
        // Shares come before drives, so the LinkedHashMap keeps fluids in the order first seen
        // across tanks, then drives.
        final List<DigitalRules.Places<FluidKey>> all = new ArrayList<>(this.shares);
        all.addAll(this.drives);
        for (DigitalRules.Places<FluidKey> holder : all) {
            for (int place = 0; place < holder.places(); place++) {
                final FluidKey kind = holder.kind(place);
                // Places without a fluid are skipped, and amounts merge by sum; e.g. water 500 in
                // a tank and 300 on a drive list as 800.
                if (kind != null) out.merge(kind, holder.count(place), Long::sum);
            }
        }
        return out;
    }

    public long fill(final FluidKey kind, final long amount, final boolean simulate) {
        // A null kind, or an amount of zero or less, moves nothing and marks nothing.
        if (kind == null || amount <= 0) return 0;
        final long moved = DriveRules.put(this.shares, null, this.drives, null, kind,
                amount, simulate);
        // Only a real, nonzero fill marks blocks, readers and the counter; a simulation leaves
        // them alone.
        if (moved > 0 && !simulate) changed(kind);
        return moved;
    }

    public long drain(final FluidKey kind, final long amount, final boolean simulate) {
        if (kind == null || amount <= 0) return 0;
        final List<DigitalRules.Places<FluidKey>> all = new ArrayList<>(this.shares);
        all.addAll(this.drives);
        // Noted before taking, so the readers of drives that held the fluid redraw.
        final List<Boolean> held = new ArrayList<>(this.drives.size());
        for (DriveRules.Drive<FluidKey> drive : this.drives) {
            // A drain can empty a drive of the fluid, after which placeOf would return below 0 and
            // its reader would be missed.
            held.add(drive.placeOf(kind) >= 0);
        }
        final long moved = LiquidRules.take(all, kind, amount, simulate);
        if (moved > 0 && !simulate) {
            // Every storage block is marked on a real drain, because which shares gave the fluid
            // is not known at this point.
            for (LiquidStorageBlockEntity block : this.blocks) block.m_6596_();
            for (int i = 0; i < this.drives.size(); i++) {
                if (held.get(i)) this.driveReaders.get(i).liquidChanged(this.driveSlots.get(i));
            }
            moved();
        }
        return moved;
    }

    private void changed(final FluidKey kind) {
        for (LiquidStorageBlockEntity block : this.blocks) block.m_6596_();
        // Only the readers whose drive holds the fluid are redrawn.
        for (int i = 0; i < this.drives.size(); i++) {
            // Checked after the fill, so a drive that just took the fluid into a fresh place is
            // included.
            if (this.drives.get(i).placeOf(kind) >= 0) {
                this.driveReaders.get(i).liquidChanged(this.driveSlots.get(i));
            }
        }
        moved();
    }

    /** Bumped whenever fluid moves, so {@link #tanks()} knows its cached list is
        stale. */
    private static final AtomicLong CONTENTS = new AtomicLong();

    /**
     * CONTENTS is static, so a move in any store makes the cached tanks of every store stale.
     */
    static void moved() {
        CONTENTS.incrementAndGet();
    }

    /**
     * The tanks Forge sees: each held fluid with the room left for it, then one
     * tank for the room no fluid holds yet. Kept until fluid moves.
     */
    private List<Tank> tanks = List.of();
    private long countedAt = Long.MIN_VALUE;

    public List<Tank> tanks() {
        final long now = CONTENTS.get();
        // Reuses the list until the counter moves; countedAt starting at Long.MIN_VALUE makes the
        // first call build it.
        if (this.countedAt == now) return this.tanks;
        final List<Tank> out = new ArrayList<>();
        for (Map.Entry<FluidKey, Long> held : listing().entrySet()) {
            // Each held fluid's capacity is its amount plus the room LiquidRules.room finds for
            // it; e.g. 800 held with 200 room reports 800 of 1000.
            out.add(new Tank(held.getKey(), held.getValue(),
                    held.getValue() + LiquidRules.room(this.shares, this.drives, held.getKey())));
        }
        long fresh = 0;
        for (DigitalRules.Share<FluidKey> share : this.shares) {
            // A share adds its each() to the fresh room only if it has an empty place.
            if (share.firstEmpty() >= 0) fresh += share.each();
        }
        for (DriveRules.Drive<FluidKey> drive : this.drives) {
            // A drive with an empty place adds its free space above 1000; e.g. free 5000 adds
            // 4000, and free 1000 or less adds nothing.
            if (drive.firstEmpty() >= 0 && drive.free() > 1000L) {
                fresh += drive.free() - 1000L;
            }
        }
        // The fresh room goes last, as a tank with a null kind and amount 0, and only when it is
        // above zero.
        if (fresh > 0) out.add(new Tank(null, 0, fresh));
        this.tanks = out;
        this.countedAt = now;
        return this.tanks;
    }

    /**
     * The store for one block, walked again only when the network changes.
     */
    public static final class Kept {
        /**
         * walkedAt starting at Long.MIN_VALUE and an empty store both force the first call to
         * walk.
         */
        private long walkedAt = Long.MIN_VALUE;
        private LiquidStore store = new LiquidStore(List.of(), List.of());

        /**
         * Walked again when the network's version moves, when one of its blocks
         * is removed, or while it is empty.
         */
        public LiquidStore of(final BlockEntity home) {
            final Level level = home.m_58904_();
            // With no level, or when m_5776_ is true, the store already held is returned without
            // walking.
            if (level == null || level.m_5776_()) return this.store;
            final long now = DigitalStore.changedAt(level);
            boolean gone = false;
            // Any removed member makes the store stale even when the change time has not moved.
            for (LiquidStorageBlockEntity block : this.store.blocks) gone |= block.m_58901_();
            for (AkashicReaderBlockEntity reader : this.store.readers) gone |= reader.m_58901_();
            if (this.walkedAt != now || gone
                    || (this.store.blocks.isEmpty() && this.store.readers.isEmpty())) {
                this.store = LiquidStore.at(level, home.m_58899_());
                this.walkedAt = now;
            }
            return this.store;
        }
    }

    /**
     * Forge's fluid handler over a member's store, asking the member for its
     * store on every call.
     */
    public static final class Handler implements IFluidHandler {
        private final Member home;

        public Handler(final Member home) {
            this.home = home;
        }

        private LiquidStore store() {
            return this.home.liquids();
        }

        @Override
        public int getTanks() {
            return store().tanks().size();
        }

        private Tank tank(final int tank) {
            final List<Tank> all = store().tanks();
            // An index out of range gives null, which the callers below turn into an empty stack,
            // capacity 0 or false.
            return tank < 0 || tank >= all.size() ? null : all.get(tank);
        }

        @Override
        public FluidStack getFluidInTank(final int tank) {
            final Tank at = tank(tank);
            return at == null || at.kind() == null ? FluidStack.EMPTY
                    : at.kind().stack(at.amount());
        }

        @Override
        public int getTankCapacity(final int tank) {
            final Tank at = tank(tank);
            // Capacity is a long, so it is clamped to Integer.MAX_VALUE before the cast.
            return at == null ? 0 : (int) Math.min(Integer.MAX_VALUE, at.capacity());
        }

        @Override
        public boolean isFluidValid(final int tank, final FluidStack stack) {
            final Tank at = tank(tank);
            if (at == null || stack == null || stack.isEmpty()) return false;
            // A tank with a fluid takes only that fluid; the empty room is asked
            // with a simulated fill.
            return at.kind() == null
                    ? store().fill(FluidKey.of(stack), 1, true) > 0
                    : at.kind().equals(FluidKey.of(stack));
        }

        @Override
        public int fill(final FluidStack resource, final FluidAction action) {
            if (resource == null || resource.isEmpty()) return 0;
            // The store works in longs; the result is cast back to int for Forge.
            return (int) store().fill(FluidKey.of(resource), resource.getAmount(),
                    action.simulate());
        }

        @Override
        public FluidStack drain(final FluidStack resource, final FluidAction action) {
            if (resource == null || resource.isEmpty()) return FluidStack.EMPTY;
            final FluidKey kind = FluidKey.of(resource);
            // Returns the fluid that was asked for, with the amount actually drained.
            return kind.stack(store().drain(kind, resource.getAmount(), action.simulate()));
        }

        @Override
        public FluidStack drain(final int maxDrain, final FluidAction action) {
            // Drains from the first tank that holds a fluid.
            if (maxDrain <= 0) return FluidStack.EMPTY;
            // Returns after the first tank with a fluid, with whatever was drained from it, even
            // zero; later tanks are not tried.
            for (Tank tank : store().tanks()) {
                if (tank.kind() == null) continue;
                return tank.kind().stack(store().drain(tank.kind(), maxDrain, action.simulate()));
            }
            return FluidStack.EMPTY;
        }
    }
}
