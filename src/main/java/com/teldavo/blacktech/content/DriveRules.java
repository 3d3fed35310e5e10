/*
 * Holds the numbers and pure helpers behind drives and the digital network. The per-size tables
 * are read through size, which clamps any index into range, so no lookup by size goes out of
 * bounds. Drive is one drive's place table; put, take, set and clear keep its kind index in step,
 * and its used bytes depend on both the number of kinds held and the number of things held. put
 * fills storage-block shares before mounted drives, walk does the breadth-first wire search
 * DigitalStore uses, and totals sums figures across both kinds of unit.
 */
package com.teldavo.blacktech.content;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.LongFunction;
import java.util.function.LongPredicate;

/**
 * Rules for drives and the digital network: drive sizes, power banks, the
 * wire walk, and totals across storage blocks and mounted drives.
 */
public final class DriveRules {
    private DriveRules() {}

    /** Bytes, size words and item kinds by drive size. */
    public static final long[] ITEM_BYTES = {
            100_000L, 1_000_000L, 10_000_000L, 100_000_000L, 1_000_000_000L};
    /**
     * Parallel to ITEM_BYTES, one entry per size.
     */
    public static final String[] SIZE_WORDS = {"100kb", "1mb", "10mb", "100mb", "1gb"};
    /**
     * Parallel to ITEM_BYTES, read through itemKinds.
     */
    public static final long[] ITEM_KINDS = {10L, 20L, 40L, 80L, 160L};

    /** Slots in one row. */
    public static final int ROW = 9;
    public static final int NAMED = 3;
    public static final int WRITE_TICKS = 20;

    public static int sizes() {
        return ITEM_BYTES.length;
    }

    public static int size(int size) {
        // Clamps into the tables: size(-2) is 0 and size(9) is 4.
        return Math.max(0, Math.min(ITEM_BYTES.length - 1, size));
    }

    /** A drive's bytes by its size. */
    public static long itemBytes(int size) {
        return ITEM_BYTES[size(size)];
    }

    /** How many item kinds a drive of this size holds. */
    public static int itemKinds(int size) {
        // Every entry fits an int, so the cast loses nothing.
        return (int) ITEM_KINDS[size(size)];
    }

    /** A drive's base power capacity in FE and base transfer rate. */
    public static final long POWER_FE = 1_000_000L;
    public static final long POWER_RATE = 4_000L;

    /** Power capacity by drive size. */
    public static long powerCapacity(int size) {
        // Scales POWER_FE by a per-size percent from MachineGrades, using the clamped size.
        return MachineGrades.Rules.scaled(POWER_FE,
                MachineGrades.Rules.percent(MachineGrades.DEFAULT_STORE_PERCENT, size(size)));
    }

    /** Power transfer rate by machine grade. */
    public static long powerRate(int grade) {
        return MachineGrades.speed(POWER_RATE, grade);
    }

    /**
     * Charges the banks in order, each up to its capacity, moving at most
     * the budget; returns what moved.
     */
    public static long bankIn(long[] charge, long[] capacity, long amount, long budget, boolean simulate) {
        // A negative amount or budget acts as 0, and the smaller of the two caps the whole move.
        // Example: charge {90, 0}, capacity {100, 100}, amount 50, budget 30 puts 10 in the first
        // bank and 20 in the second, and returns 30.
        long left = Math.min(Math.max(0L, amount), Math.max(0L, budget));
        long moved = 0L;
        for (int i = 0; i < charge.length && i < capacity.length && left > 0L; i++) {
            // A bank with negative charge is treated as empty; one at or over capacity gives no
            // room.
            long room = Math.max(0L, capacity[i] - Math.max(0L, charge[i]));
            long accepted = Math.min(room, left);
            if (accepted <= 0L) continue;
            // On simulate nothing is written, but moved still reports what would have gone in.
            if (!simulate) charge[i] += accepted;
            left -= accepted;
            moved += accepted;
        }
        return moved;
    }

    /** Drains the banks in order, moving at most the budget; returns what moved. */
    public static long bankOut(long[] charge, long amount, long budget, boolean simulate) {
        long left = Math.min(Math.max(0L, amount), Math.max(0L, budget));
        long moved = 0L;
        for (int i = 0; i < charge.length && left > 0L; i++) {
            // Negative charge counts as empty, so it is never drained further.
            long taken = Math.min(Math.max(0L, charge[i]), left);
            if (taken <= 0L) continue;
            if (!simulate) charge[i] -= taken;
            left -= taken;
            moved += taken;
        }
        return moved;
    }

    /** The positive figures added, held at Long.MAX_VALUE on overflow. */
    public static long sum(long[] figures) {
        long out = 0L;
        for (long figure : figures) {
            // Negative figures add nothing. Adding non-negative longs can only wrap past
            // Long.MAX_VALUE into a negative, which is caught at once.
            out += Math.max(0L, figure);
            if (out < 0L) return Long.MAX_VALUE;
        }
        return out;
    }

    /** Slots by grade: one row more for each grade. */
    public static int slots(int grade) {
        // For an in-range grade g this gives 9 × (g + 1): grade 2 gives 27 slots.
        return ROW * (MachineGrades.Rules.clamp(grade, MachineGrades.count()) + 1);
    }

    /** Fill in thousandths: anything used shows at least one. */
    public static int filled(long used, long space) {
        // Nothing used, or no space, reads 0.
        if (used <= 0L || space <= 0L) return 0;
        // At or over full reads 1000. Below full, the figure is floored and then lifted to at
        // least 1: 1 used out of 1,000,000 computes 0 and shows 1.
        if (used >= space) return 1000;
        // Guard the multiply: `used * 1000L` overflows for very large figures
        return (int) Math.max(1L, Math.min(1000L,
                used >= Long.MAX_VALUE / 1000L ? used / Math.max(1L, space / 1000L)
                        : used * 1000L / space));
    }

    /** The item places of one drive, limited by its bytes. */
    public static final class Drive<K> implements DigitalRules.Places<K> {
        /**
         * kinds and counts run in step by place; a place counts as filled only while its count is
         * positive.
         */
        private final Object[] kinds;
        private final long[] counts;
        private final long bytes;
        /**
         * Maps a kind to one place holding it. set can leave a kind in two places, and then this
         * names one of them.
         */
        private final Map<K, Integer> placeOf = new HashMap<>();
        /**
         * held counts filled places and things is the sum of all counts; usedBytes derives from
         * both.
         */
        private int held;
        private long things;

        public Drive(int places, long bytes) {
            // Negative sizes make an empty drive rather than throwing.
            this.kinds = new Object[Math.max(0, places)];
            this.counts = new long[Math.max(0, places)];
            this.bytes = Math.max(0L, bytes);
        }

        public long bytes() {
            return bytes;
        }

        public long usedBytes() {
            return DigitalRules.used(held, things);
        }

        public long free() {
            return Math.max(0L, bytes - usedBytes());
        }

        @Override
        public int places() {
            return kinds.length;
        }

        @Override
        public K kind(int place) {
            // A kind is reported only where the count is positive, so a stale entry in kinds never
            // shows.
            return place < 0 || place >= kinds.length || counts[place] <= 0L ? null : (K) kinds[place];
        }

        @Override
        public long count(int place) {
            return place < 0 || place >= counts.length ? 0L : Math.max(0L, counts[place]);
        }

        @Override
        public int placeOf(K kind) {
            Integer at = kind == null ? null : placeOf.get(kind);
            return at == null ? -1 : at;
        }

        @Override
        public int firstEmpty() {
            for (int i = 0; i < kinds.length; i++) if (counts[i] <= 0L) return i;
            return -1;
        }

        @Override
        public int used() {
            return held;
        }

        @Override
        public long things() {
            return things;
        }

        @Override
        public boolean fits(int place, K kind) {
            if (kind == null || place < 0 || place >= kinds.length) return false;
            K there = kind(place);
            // An empty place fits only a kind held nowhere else on the drive, so put never splits
            // one kind over two places.
            return there != null ? there.equals(kind) : placeOf(kind) < 0;
        }

        /** How many things of this kind still fit at this place. */
        public long room(int place, K kind) {
            if (!fits(place, kind)) return 0L;
            long free = free();
            // A place already holding the kind can use all the free bytes.
            if (counts[place] > 0L) return free;
            // A new kind must also leave room for its own entry
            return free > 1000L ? free - 1000L : 0L;
        }

        @Override
        public long put(int place, K kind, long amount, boolean simulate) {
            if (amount <= 0L) return 0L;
            // Example: with 5,000 bytes free, an empty place and an amount of 10,000, room is
            // 4,000, so 4,000 move.
            long moved = Math.min(room(place, kind), amount);
            // Simulate stops here with the figure, before any state changes.
            if (moved <= 0L || simulate) return moved;
            // A first fill claims the place: the kind is recorded, the index points here, and held
            // counts it once.
            if (counts[place] <= 0L) {
                kinds[place] = kind;
                placeOf.put(kind, place);
                held++;
            }
            counts[place] += moved;
            things += moved;
            return moved;
        }

        @Override
        public long take(int place, long amount, boolean simulate) {
            // Places out of range have count 0, so nothing is taken and no array is touched.
            long moved = Math.min(count(place), Math.max(0L, amount));
            if (moved <= 0L || simulate) return moved;
            // Emptying a place goes through clear, so held and the kind index drop it too.
            if (counts[place] - moved <= 0L) clear(place);
            else {
                counts[place] -= moved;
                things -= moved;
            }
            return moved;
        }

        @Override
        public void set(int place, K kind, long count) {
            if (place < 0 || place >= kinds.length) return;
            // The old contents are cleared first, so their counts leave held and things before the
            // new ones enter.
            clear(place);
            // A null kind or a count of 0 or less just leaves the place empty.
            if (kind == null || count <= 0L) return;
            kinds[place] = kind;
            counts[place] = count;
            things += count;
            held++;
            // putIfAbsent keeps an existing index entry, so if the kind already sits elsewhere,
            // both places hold it and placeOf still names the earlier one.
            placeOf.putIfAbsent(kind, place);
        }

        @Override
        public long limit(int place) {
            K there = kind(place);
            // For a held kind, the limit is what is there plus what more fits.
            if (there != null) return count(place) + room(place, there);
            long free = free();
            // An empty place gets the same entry allowance as room, without asking whether the
            // kind is held elsewhere.
            return free > 1000L ? free - 1000L : 0L;
        }

        private void clear(int place) {
            Object was = kinds[place];
            if (counts[place] > 0L) {
                things -= counts[place];
                held--;
            }
            kinds[place] = null;
            counts[place] = 0L;
            // The index is rewritten only when it pointed at this place.
            if (was != null && Objects.equals(placeOf.get(was), place)) {
                placeOf.remove(was);
                // Point the index at another place holding the same kind, if any
                for (int i = 0; i < kinds.length; i++) {
                    if (i == place || counts[i] <= 0L || !was.equals(kinds[i])) continue;
                    placeOf.put((K) was, i);
                    break;
                }
            }
        }
    }

    /**
     * Put into a whole store: the storage blocks' own shares fill first,
     * the readers' mounted drives take what is left — the same order
     * {@link DigitalStore} reads the slots in.
     */
    public static <K> long put(List<? extends DigitalRules.Places<K>> blocks, List<Boolean> blocksLet,
            List<? extends DigitalRules.Places<K>> drives, List<Boolean> drivesLet,
            K kind, long amount, boolean simulate) {
        // A negative amount becomes 0. Drives are tried only when blocks fell short, and only for
        // the shortfall: for 64 items with 40 placed in blocks, drives are asked for 24.
        long wanted = Math.max(0L, amount);
        long moved = DigitalRules.put(blocks, blocksLet, kind, wanted, simulate);
        if (moved < wanted) moved += DigitalRules.put(drives, drivesLet, kind, wanted - moved, simulate);
        return moved;
    }

    /**
     * Gather the wire out of one seed: breadth-first through packed
     * positions, joined by a predicate the caller owns, and capped at
     * {@code reach} positions seen.
     */
    public static List<Long> walk(long from, LongFunction<long[]> next,
            LongPredicate joins, int reach) {
        List<Long> out = new ArrayList<>();
        // A seed that does not join gives an empty list.
        if (!joins.test(from)) return out;
        ArrayDeque<Long> queue = new ArrayDeque<>();
        Set<Long> seen = new HashSet<>();
        queue.add(from);
        seen.add(from);
        while (!queue.isEmpty()) {
            long at = queue.poll();
            out.add(at);
            for (long touching : next.apply(at)) {
                // The cap counts positions seen, not visited. Once reach is hit, no new neighbour
                // is queued, but those already queued are still emitted, so the list holds at most
                // reach entries, seed first, in breadth-first order.
                if (seen.size() >= reach || seen.contains(touching) || !joins.test(touching)) continue;
                seen.add(touching);
                queue.add(touching);
            }
        }
        return out;
    }

    /**
     * Used places, things held, places total, space total — summed across
     * blocks and mounted drives alike.
     */
    public static <K> long[] totals(List<DigitalRules.Share<K>> blocks, List<Drive<K>> drives) {
        long used = 0L;
        long things = 0L;
        long places = 0L;
        long space = 0L;
        for (DigitalRules.Share<K> block : blocks) {
            used += block.used();
            things += block.things();
            places += block.places();
            // A block's space comes from DigitalRules.space over its places and each; a drive's
            // space is simply its bytes.
            space += DigitalRules.space(block.places(), block.each());
        }
        for (Drive<K> drive : drives) {
            used += drive.used();
            things += drive.things();
            places += drive.places();
            space += drive.bytes();
        }
        return new long[]{used, things, places, space};
    }

    /** A remembered device setup: kind, redstone mode, faces, front and filter. */
    public record Memory(String kind, int redstone, byte[] faces, int front, String filter) {
        public Memory {
            // Nulls become empty values and faces is cloned, so no field is null and later writes
            // to the caller's array do not reach the record.
            kind = kind == null ? "" : kind;
            faces = faces == null ? new byte[0] : faces.clone();
            filter = filter == null ? "" : filter;
        }
    }

    /** Whether a memory is for this kind; an empty kind fits none. */
    public static boolean fits(Memory memory, String kind) {
        // An empty kind never fits, even when the caller asks for an empty kind.
        return memory != null && !memory.kind().isEmpty() && memory.kind().equals(kind);
    }

    /** Its faces turned to where the device now faces. */
    public static byte[] facesFor(Memory memory, int front) {
        // Faces stored against the remembered front are turned to the new front by
        // MachineSides.turned.
        return MachineSides.turned(memory.faces(), memory.front(), front);
    }

    public static int redstoneOf(Memory memory) {
        return MachineRules.redstoneMode(memory.redstone());
    }

    /** Filled places of one unit, biggest count first, at most {@code most} of them. */
    public static List<Integer> largest(DigitalRules.Places<?> held, int most) {
        List<Integer> out = new ArrayList<>();
        for (int place = 0; place < held.places(); place++) if (held.count(place) > 0L) out.add(place);
        // Largest count first; equal counts keep place order, since List.sort is stable.
        out.sort((left, right) -> Long.compare(held.count(right), held.count(left)));
        // A negative most gives an empty list. Example: counts {5, 0, 9, 5} with most 2 give
        // places {2, 0}.
        return out.size() <= most ? out : new ArrayList<>(out.subList(0, Math.max(0, most)));
    }
}
