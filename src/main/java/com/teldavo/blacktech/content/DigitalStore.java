/*
 * Gathers every storage block and reader wired to a member block by a breadth-first walk, turns
 * each block's share and each mounted drive into a unit, and lays the units' places end to end so
 * that one slot number picks a unit and a place inside it. Block units always come first, then
 * drives, reader by reader and slot by slot. Kept caches one store per block and walks again when
 * the per-world change counter moves. Faces and Whole read the current store through their Member
 * on every call and expose it as item handlers; only Whole gives items out.
 */
package com.teldavo.blacktech.content;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.IItemHandlerModifiable;

/**
 * The storage you can reach from one place: every storage block and reader
 * wired to the block you stand before. It presents the lot as one store in
 * the same unified slot space {@link DigitalRules} describes.
 *
 * <p>Built on demand by walking the wire; {@link Kept} holds one until the
 * wire moves.
 */
public final class DigitalStore {
    /** A block that offers the store's faces to the network. */
    public interface Member {
        /**
         * Faces calls this on every handler call, so the slot layout it sees can change between
         * two calls.
         */
        DigitalStore store();
    }

    /**
     * Per-world change counter: changed bumps it and changedAt reads it. A world not yet in the
     * map reads 0.
     */
    private static final Map<ResourceKey<Level>, Long> CHANGES = new HashMap<>();

    /** Marks the wire of a server world as moved; the change marker is a long per world. */
    public static void changed(LevelAccessor level) {
        // A null level, a level that passes the m_5776_ check, and an accessor that is not a Level
        // all leave the counter untouched.
        if (level == null || level.m_5776_() || !(level instanceof Level world)) return;
        // The value only ever grows by one, so Kept needs nothing but equality: any bump makes its
        // remembered value stale.
        CHANGES.merge(world.m_46472_(), 1L, Long::sum);
    }

    /** When the wire last moved, for keeping cached stores. */
    public static long changedAt(Level level) {
        return level == null ? 0L : CHANGES.getOrDefault(level.m_46472_(), 0L);
    }

    /**
     * A store a block may keep across ticks. It walks the wire again when
     * the wire changed, a member was removed, or nothing was found, and
     * otherwise hands back what it had.
     */
    public static final class Kept {
        /**
         * Also walks on the first call, because walkedAt starts at Long.MIN_VALUE, which differs
         * from the 0 an unchanged world reports.
         */
        public DigitalStore of(BlockEntity home) {
            Level level = home.m_58904_();
            // With no level, the old store is handed back as it is, without a walk.
            if (level == null) return store;
            long now = changedAt(level);
            boolean gone = false;
            // Any member whose m_58901_ check holds forces a new walk, so it is not in the store
            // this call returns.
            for (DigitalStorageBlockEntity block : store.blocks) {
                if (block.m_58901_()) {
                    gone = true;
                    break;
                }
            }
            for (AkashicReaderBlockEntity reader : store.readers) {
                if (reader.m_58901_()) {
                    gone = true;
                    break;
                }
            }
            // An empty store is never reused, so a block with nothing wired to it walks again on
            // every call.
            if (walkedAt == now && !gone && (!store.blocks.isEmpty() || !store.readers.isEmpty())) {
                return store;
            }
            store = at(level, home.m_58899_());
            walkedAt = now;
            return store;
        }

        private long walkedAt = Long.MIN_VALUE;
        /**
         * Starts empty so that the removal loops have nothing to check on the first call.
         */
        private DigitalStore store = new DigitalStore(List.of(), List.of());
    }

    /**
     * One storage unit: a storage block's own share, or one drive mounted
     * in a reader.
     */
    static final class Unit {
        final DigitalRules.Places<ItemKey> places;
        final BlockEntity owner;
        /**
         * Drive slot inside the reader, or -1 for a storage block's own share.
         */
        final int slot;

        Unit(DigitalRules.Places<ItemKey> places, BlockEntity owner, int slot) {
            this.places = places;
            this.owner = owner;
            this.slot = slot;
        }

        /**
         * Filtering is left to the owner; an owner of neither type takes nothing.
         */
        boolean lets(ItemStack stack) {
            if (owner instanceof DigitalStorageBlockEntity block) return block.lets(stack);
            return owner instanceof AkashicReaderBlockEntity reader && reader.lets(stack);
        }

        /**
         * A reader is told which drive slot changed; any other owner gets its m_6596_ call.
         */
        void changed() {
            if (owner instanceof AkashicReaderBlockEntity reader) reader.driveChanged(slot);
            else owner.m_6596_();
        }
    }

    /**
     * The block test the wire walk uses: only these two block types carry the walk onward.
     */
    static boolean joins(Block block) {
        return block instanceof DigitalStorageBlock || block instanceof AkashicReaderBlock;
    }

    private final List<DigitalStorageBlockEntity> blocks;
    private final List<AkashicReaderBlockEntity> readers;
    private final List<Unit> units;
    /**
     * Units below this index are storage-block shares; from this index on they are drives.
     */
    private final int blockUnits;
    /**
     * starts[i] is the first unified slot of unit i, in the same order as units.
     */
    private final int[] starts;
    private final int slots;

    private DigitalStore(List<DigitalStorageBlockEntity> blocks, List<AkashicReaderBlockEntity> readers) {
        this.blocks = blocks;
        this.readers = readers;
        List<Unit> all = new ArrayList<>();
        for (DigitalStorageBlockEntity block : blocks)
            all.add(new Unit(block.share(), block, -1));
        // Taken before any drive is added, so it counts exactly the block units.
        blockUnits = all.size();
        for (AkashicReaderBlockEntity reader : readers)
            for (int slot = 0; slot < reader.driveSlots(); slot++) {
                DriveRules.Drive<ItemKey> drive = reader.itemDrive(slot);
                // Empty drive slots add no unit, so unit indexes need not match drive slots;
                // Unit.slot keeps the real drive slot.
                if (drive != null) all.add(new Unit(drive, reader, slot));
            }
        this.units = all;

        this.starts = new int[all.size()];
        int[] places = new int[all.size()];
        for (int i = 0; i < blocks.size(); i++) places[i] = blocks.get(i).share().places();
        for (int i = blockUnits; i < all.size(); i++) places[i] = all.get(i).places.places();
        // Running sum: place counts {3, 5, 2} give starts {0, 3, 8}, so unified slot 8 is the
        // first place of the third unit.
        int at = 0;
        for (int i = 0; i < places.length; i++) {
            starts[i] = at;
            at += places[i];
        }
        this.slots = DigitalRules.slots(places);
    }

    /** The store behind one block: gather the wire, drop the removed. */
    public static DigitalStore at(Level level, BlockPos from) {
        List<DigitalStorageBlockEntity> out = new ArrayList<>();
        List<AkashicReaderBlockEntity> readers = new ArrayList<>();
        // When the level is null, the start fails the m_46749_ check, or no Member stands there,
        // an empty store comes back and the walk never starts.
        if (level == null || !level.m_46749_(from)
                || !(level.m_7702_(from) instanceof Member))
            return new DigitalStore(out, readers);

        // A neighbour joins only when it passes m_46749_ and its block passes joins. The walk
        // stops adding positions after 1,000 seen.
        List<Long> walked = DriveRules.walk(from.m_121878_(), DigitalStore::touching, packed -> {
            BlockPos pos = BlockPos.m_122022_(packed);
            return level.m_46749_(pos) && joins(level.m_8055_(pos).m_60734_());
        }, 1_000);
        // Walked positions whose block entity is of neither type, or already removed, are skipped
        // here, so a store can hold fewer members than positions walked.
        for (long at : walked) {
            BlockEntity entity = level.m_7702_(BlockPos.m_122022_(at));
            if (entity instanceof DigitalStorageBlockEntity block && !block.m_58901_())
                out.add(block);
            else if (entity instanceof AkashicReaderBlockEntity reader
                    && !reader.m_58901_())
                readers.add(reader);
        }
        return new DigitalStore(out, readers);
    }

    /**
     * Six neighbours as packed positions, each stored at its Direction ordinal.
     */
    static long[] touching(long at) {
        BlockPos pos = BlockPos.m_122022_(at);
        long[] out = new long[6];
        for (Direction side : Direction.values()) out[side.ordinal()] = pos.m_121945_(side).m_121878_();
        return out;
    }

    public List<DigitalStorageBlockEntity> blocks() {
        return blocks;
    }

    public List<AkashicReaderBlockEntity> readers() {
        return readers;
    }

    public int slots() {
        return slots;
    }

    /** Which unit owns a slot; -1 when none does. */
    int unitOf(int slot) {
        // Binary search for the last unit whose start is at most slot. With starts {0, 3, 8} and
        // slot 7: mid 1 gives lo 1, then mid 2 has start 8 > 7, so hi becomes 1 and unit 1 is
        // returned. A unit with no places shares its start with the next unit and is passed over:
        // starts {0, 3, 3} put slot 3 in unit 2.
        if (slot < 0 || slot >= slots || starts.length == 0) return -1;
        int lo = 0;
        int hi = starts.length - 1;
        while (lo < hi) {
            // Rounding mid up keeps lo = mid from looping forever when hi is lo + 1.
            int mid = (lo + hi + 1) >>> 1;
            if (starts[mid] <= slot) lo = mid;
            else hi = mid - 1;
        }
        return lo;
    }

    /**
     * With starts {0, 3, 8}, slot 7 in unit 1 is place 4.
     */
    int placeOf(int slot, int unit) {
        return slot - starts[unit];
    }

    /** Totals across all units: used places, things, places, space. */
    public long[] totals() {
        List<DigitalRules.Share<ItemKey>> shares = new ArrayList<>(blocks.size());
        for (DigitalStorageBlockEntity block : blocks) shares.add(block.share());
        // The cast holds because every unit from blockUnits on was built from reader.itemDrive,
        // which returns a DriveRules.Drive.
        List<DriveRules.Drive<ItemKey>> drives = new ArrayList<>(units.size() - blockUnits);
        for (int i = blockUnits; i < units.size(); i++)
            drives.add((DriveRules.Drive<ItemKey>) units.get(i).places);
        return DriveRules.totals(shares, drives);
    }

    /** Everything held, summed across places and units. */
    public Map<ItemKey, Long> listing() {
        // Insertion-ordered, so kinds appear in the order first met: block shares first, then
        // drives.
        Map<ItemKey, Long> out = new LinkedHashMap<>();
        for (Unit unit : units) {
            DigitalRules.Places<ItemKey> share = unit.places;
            for (int place = 0; place < share.places(); place++) {
                ItemKey kind = share.kind(place);
                // Places with no kind are skipped. A kind held in several places or units is
                // summed into one entry.
                if (kind != null) out.merge(kind, share.count(place), Long::sum);
            }
        }
        return out;
    }

    /** Put a stack in across every unit; returns what did not fit. */
    public ItemStack insert(ItemStack stack, boolean simulate) {
        // A null stack, an empty stack and a store with no units all come back as the same object
        // that was passed in.
        if (stack == null || stack.m_41619_() || units.isEmpty()) return stack;
        ItemKey kind = ItemKey.of(stack);
        List<DigitalRules.Places<ItemKey>> shares = new ArrayList<>(blockUnits);
        // Each unit's filter answer is taken once here, in unit order, so each Boolean list lines
        // up with the place list DriveRules.put walks beside it.
        List<Boolean> lets = new ArrayList<>(blockUnits);
        List<DigitalRules.Places<ItemKey>> drives = new ArrayList<>(units.size() - blockUnits);
        List<Boolean> drivesLet = new ArrayList<>(units.size() - blockUnits);
        for (int i = 0; i < units.size(); i++) {
            Unit unit = units.get(i);
            if (i < blockUnits) {
                shares.add(unit.places);
                lets.add(unit.lets(stack));
            } else {
                drives.add(unit.places);
                drivesLet.add(unit.lets(stack));
            }
        }
        long moved = DriveRules.put(shares, lets, drives, drivesLet, kind, stack.m_41613_(), simulate);
        // When nothing moved, the caller's own stack is returned, not a new one.
        if (moved <= 0) return stack;
        if (!simulate) {
            for (int i = 0; i < units.size(); i++) {
                // Every block unit is marked changed. A drive unit is marked only when it now
                // indexes this kind, so drives without the kind raise no driveChanged.
                if (i < blockUnits) units.get(i).changed();
                else if (units.get(i).places.placeOf(kind) >= 0) units.get(i).changed();
            }
        }
        // The remainder is the old count minus what moved, passed to m_255036_.
        return stack.m_255036_((int) (stack.m_41613_() - moved));
    }

    /** The item faces of a member's store; this one only takes. */
    public static class Faces implements IItemHandler {
        final Member home;

        Faces(Member home) {
            this.home = home;
        }

        /**
         * Read fresh through home on each call, so a new walk behind the Member shows up at once.
         */
        DigitalStore store() {
            return home.store();
        }

        /**
         * Gates extractItem; Whole overrides it to return true.
         */
        boolean out() {
            return false;
        }

        @Override
        public int getSlots() {
            return store().slots();
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            DigitalStore store = store();
            int unit = store.unitOf(slot);
            // Slots past the end, and any slot of an empty store, read as the empty stack.
            if (unit < 0) return ItemStack.f_41583_;
            DigitalRules.Places<ItemKey> share = store.units.get(unit).places;
            int place = store.placeOf(slot, unit);
            ItemKey kind = share.kind(place);
            // An empty place reads as the empty stack; otherwise kind.stack builds a stack from
            // the held count.
            return kind == null ? ItemStack.f_41583_ : kind.stack(share.count(place));
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            if (stack.m_41619_()) return stack;
            DigitalStore store = store();
            int unit = store.unitOf(slot);
            if (unit < 0) return stack;
            Unit at = store.units.get(unit);
            // The unit's filter is checked before the place, so a refused stack comes back
            // untouched.
            if (!at.lets(stack)) return stack;
            // Only this one place is tried; unlike insert, nothing spills into other slots or
            // units.
            long moved = at.places.put(store.placeOf(slot, unit), ItemKey.of(stack),
                    stack.m_41613_(), simulate);
            if (moved <= 0) return stack;
            if (!simulate) at.changed();
            return stack.m_255036_((int) (stack.m_41613_() - moved));
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            // On the take-only face this always returns the empty stack.
            if (!out() || amount <= 0) return ItemStack.f_41583_;
            DigitalStore store = store();
            int unit = store.unitOf(slot);
            if (unit < 0) return ItemStack.f_41583_;
            Unit at = store.units.get(unit);
            DigitalRules.Places<ItemKey> share = at.places;
            int place = store.placeOf(slot, unit);
            ItemKey kind = share.kind(place);
            if (kind == null) return ItemStack.f_41583_;
            // At most one stack's worth moves per call, as m_41741_ reports for a one-item stack
            // of the kind.
            int most = Math.min(amount, kind.stack(1L).m_41741_());
            long taken = share.take(place, most, simulate);
            if (taken <= 0) return ItemStack.f_41583_;
            if (!simulate) at.changed();
            return kind.stack(taken);
        }

        @Override
        public int getSlotLimit(int slot) {
            DigitalStore store = store();
            int unit = store.unitOf(slot);
            // Place limits are longs; anything above Integer.MAX_VALUE is clamped, and a slot with
            // no unit reports 0.
            return unit < 0 ? 0
                    : (int) Math.min(Integer.MAX_VALUE, store.units.get(unit).places.limit(store.placeOf(slot, unit)));
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            DigitalStore store = store();
            int unit = store.unitOf(slot);
            if (unit < 0 || stack.m_41619_()) return false;
            Unit at = store.units.get(unit);
            // The owner's filter and the place's own fit must both agree.
            return at.lets(stack) && at.places.fits(store.placeOf(slot, unit), ItemKey.of(stack));
        }

        /** Give a stack for the store to file across all its units. */
        public ItemStack insert(ItemStack stack, boolean simulate) {
            // Unlike insertItem, this ignores slots and spreads the stack over all units, blocks
            // first.
            return store().insert(stack, simulate);
        }
    }

    /** The both-ways face: also gives items and writes slots back. */
    public static final class Whole extends Faces implements IItemHandlerModifiable {
        Whole(Member home) {
            super(home);
        }

        @Override
        boolean out() {
            return true;
        }

        @Override
        public void setStackInSlot(int slot, ItemStack stack) {
            DigitalStore store = store();
            int unit = store.unitOf(slot);
            if (unit < 0) return;
            Unit at = store.units.get(unit);
            // An empty stack writes count 0. The unit is marked changed every time, even when the
            // place already held the same thing.
            at.places.set(store.placeOf(slot, unit), ItemKey.of(stack), stack.m_41619_() ? 0 : stack.m_41613_());
            at.changed();
        }
    }
}
