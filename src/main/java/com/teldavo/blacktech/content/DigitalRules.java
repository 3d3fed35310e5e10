/*
 * Holds the arithmetic behind digital storage: how many places and things a device of a grade
 * holds, what they cost in bytes and how counts print, how a listing is cut into parts, and how
 * goods spread across several stores. Share is the in-memory store, with parallel kind and count
 * arrays plus a kind-to-place index that put, take, set and clear keep in step. The static put and
 * held walk a list of Places in order, and locate and slots map a flat slot number across a row of
 * devices to a device and a place.
 */
package com.teldavo.blacktech.content;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * The arithmetic of digital storage: places per device, things per place,
 * byte costs, listing parts and spreading across several stores.
 */
public final class DigitalRules {

	private DigitalRules() {
	}

	/** Distinct kinds one device holds at the base grade. */
	public static final int KINDS = 10;

	/** Things one kind holds in one place at the base grade. */
	public static final long EACH = 10000L;

	/** Bytes one place costs. */
	public static final long KIND_BYTES = 1000L;

	/** Bytes one thing costs. */
	public static final long THING_BYTES = 1L;

	/** How far a network join reaches, in blocks. */
	public static final int JOIN_REACH = 1000;

	/** Ticks between listing walks. */
	public static final int LIST_TICKS = 20;

	/** Most entries one listing part carries. */
	public static final int LIST_PART = 500;

	/** Most payload bytes one listing part carries. */
	public static final int LIST_BYTES = 100_000;

	/** The fixed per-entry byte cost of a listing entry. */
	public static final int LIST_ENTRY_BYTES = 100;

	/** Cut a listing into parts under the entry and byte budgets.
	 * out[i]..out[i+1] is part i; the first is 0 and the last is the length,
	 * and an empty listing gives just {0}. */
	public static int[] parts(int[] sizes) {
		List<Integer> starts = new ArrayList<>();
		starts.add(0);
		int count = 0;
		long bytes = 0;
		for (int i = 0; i < sizes.length; i++) {
			long size = LIST_ENTRY_BYTES + Math.max(0, sizes[i]);
			// Each entry costs a fixed 100 bytes plus its size, with negatives read as 0. A part
			// closes before the entry that would make 501 entries or pass 100,000 bytes, so 600
			// empty entries give {0, 500, 600}, and entries costing 50,000 each fill a part two at
			// a time. The count > 0 guard puts an entry too big for any part into a part of its
			// own instead of leaving it out.
			if (count > 0 && (count >= LIST_PART || bytes + size > LIST_BYTES)) {
				starts.add(i);
				count = 0;
				bytes = 0;
			}
			count++;
			bytes += size;
		}
		if (sizes.length > 0)
			starts.add(sizes.length);
		int[] out = new int[starts.size()];
		for (int i = 0; i < out.length; i++)
			out[i] = starts.get(i);
		return out;
	}

	/**
	 * Decimal units, each 1000 times the last; Long.MAX_VALUE is below 10 EB, so bytes never runs
	 * past the last unit.
	 */
	public static final String[] BYTE_UNITS = {"B", "kB", "MB", "GB", "TB", "PB", "EB"};

	public static int places(int grade) {
		// Caps the grade result at Integer.MAX_VALUE before narrowing, so a large value can't wrap
		// when cast to int.
		return (int) Math.min(Integer.MAX_VALUE, MachineGrades.store(KINDS, grade));
	}

	public static long each(int grade) {
		// Also capped at Integer.MAX_VALUE although returned as long, keeping per-place limits
		// within int range.
		return Math.min(Integer.MAX_VALUE, MachineGrades.store(EACH, grade));
	}

	/** Full byte space of a device; saturates instead of wrapping. */
	public static long space(int places, long each) {
		if (places <= 0 || each <= 0)
			return 0;
		// Each place costs its things plus its own overhead: 10 places of 10,000 things give 10 ×
		// 11,000 = 110,000 bytes. The division test catches overflow before the multiply.
		long one = each * THING_BYTES + KIND_BYTES;
		return one > Long.MAX_VALUE / places ? Long.MAX_VALUE : one * places;
	}

	/** Bytes used by a number of places and things; negative terms read as
	 * none and an overflow saturates. */
	public static long used(long places, long things) {
		long head = Math.max(0, places), bodies = Math.max(0, things);
		// Checks the place term before multiplying, so 3 places and 500 things give 3,500; an
		// overflow in the sum shows up as a negative value and saturates below.
		if (head > Long.MAX_VALUE / KIND_BYTES)
			return Long.MAX_VALUE;
		long used = head * KIND_BYTES + bodies * THING_BYTES;
		return used < 0 ? Long.MAX_VALUE : used;
	}

	/** A byte count in decimal units with three significant digits, truncated. */
	public static String bytes(long bytes) {
		long n = Math.max(0, bytes);
		if (n < 1000)
			return n + " " + BYTE_UNITS[0];
		int unit = 0;
		long whole = n;
		long scale = 1;
		// Divides down to the largest unit that leaves whole at 1 or more, with scale tracking
		// that unit's size.
		for (; whole >= 1000 && unit < BYTE_UNITS.length - 1; unit++) {
			whole /= 1000;
			scale *= 1000;
		}
		int wholeDigits = Long.toString(whole).length();
		// Three significant digits: a whole part of 1 to 9 gets two decimals, 10 to 99 gets one,
		// 100 to 999 none.
		int decimals = Math.max(0, 3 - wholeDigits);
		long rest = n - whole * scale;
		StringBuilder out = new StringBuilder(Long.toString(whole));
		if (decimals > 0) {
			long step = scale;
			out.append('.');
			for (int i = 0; i < decimals; i++) {
				step /= 10;
				// Each decimal digit comes from the remainder, so digits are cut rather than
				// rounded: 1,234,567 gives whole 1 and rest 234,567 in MB, then digits 2 and 3,
				// "1.23 MB"; 1,999 gives "1.99 kB".
				long digit = step <= 0 ? 0 : rest / step;
				out.append(digit);
				rest -= digit * step;
			}
		}
		return out + " " + BYTE_UNITS[unit];
	}

	/** A store with numbered places, each holding one kind. */
	public interface Places<K> {

		/** Number of places. */
		int places();

		/** What this place holds — null when empty. */
		K kind(int place);

		/** How much this place holds. */
		long count(int place);

		/** Where this kind already is — -1 when nowhere. */
		int placeOf(K kind);

		/** The first empty place — -1 when none. */
		int firstEmpty();

		/** Distinct kinds held. */
		int used();

		/** Things held in total. */
		long things();

		/** Whether this kind may go into a place. */
		boolean fits(int place, K kind);

		/** Put what fits — returns what came in. */
		long put(int place, K kind, long amount, boolean simulate);

		/** Take up to what is held — returns what left. */
		long take(int place, long amount, boolean simulate);

		/** Set a place directly, for loading saved contents. */
		void set(int place, K kind, long count);

		/** How much a place can hold. */
		long limit(int place);
	}

	/** Places with the same limit each, and a kind in one place at a time
	 * when put through {@link #put}. */
	public static final class Share<K> implements Places<K> {
		private final Object[] kinds;
		private final long[] counts;
		private final long each;
		/**
		 * Index from a kind to the one place put uses for it; used() counts its entries, and clear
		 * moves an entry to another holding place when the indexed one empties.
		 */
		private final Map<K, Integer> placeOf = new HashMap<>();

		public Share(int places, long each) {
			this.kinds = new Object[Math.max(0, places)];
			this.counts = new long[Math.max(0, places)];
			// Negative sizes or limits become zero, so bad arguments give a store that accepts
			// nothing.
			this.each = Math.max(0, each);
		}

		public int places() {
			return kinds.length;
		}

		public long each() {
			return each;
		}

		@Override
		public long limit(int place) {
			return each;
		}

		@SuppressWarnings("unchecked")
		public K kind(int place) {
			// A place is empty when its count is not positive, whatever the kinds array still
			// holds there.
			return place >= 0 && place < kinds.length && counts[place] > 0 ? (K) kinds[place] : null;
		}

		public long count(int place) {
			return place >= 0 && place < counts.length ? Math.max(0, counts[place]) : 0;
		}

		public int placeOf(K kind) {
			Integer at = kind == null ? null : placeOf.get(kind);
			return at == null ? -1 : at;
		}

		public int firstEmpty() {
			for (int i = 0; i < kinds.length; i++)
				if (counts[i] <= 0)
					return i;
			return -1;
		}

		public int used() {
			return placeOf.size();
		}

		public long things() {
			long sum = 0;
			for (long c : counts)
				sum += Math.max(0, c);
			return sum;
		}

		public boolean fits(int place, K kind) {
			if (kind == null || place < 0 || place >= kinds.length)
				return false;
			K there = kind(place);
			// An occupied place takes only its own kind; an empty place takes a kind only if no
			// other place is indexed for it, which keeps put from splitting a kind across places.
			return there != null ? there.equals(kind) : placeOf(kind) < 0;
		}

		public long put(int place, K kind, long amount, boolean simulate) {
			if (amount <= 0 || !fits(place, kind))
				return 0;
			// Room is the gap to the shared limit: with each at 10,000 and 9,500 held, a put of
			// 800 moves 500.
			long room = Math.max(0, each - count(place));
			long moved = Math.min(room, amount);
			if (moved > 0 && !simulate) {
				// Only the first fill of an empty place records the kind and indexes it; simulate
				// skips every write but reports the same amount.
				if (counts[place] <= 0) {
					kinds[place] = kind;
					placeOf.put(kind, place);
				}
				counts[place] += moved;
			}
			return moved;
		}

		public long take(int place, long amount, boolean simulate) {
			long held = count(place);
			long moved = Math.min(held, Math.max(0, amount));
			if (moved > 0 && !simulate) {
				counts[place] -= moved;
				// Emptying a place goes through clear, so the index is dropped or moved.
				if (counts[place] <= 0)
					clear(place);
			}
			return moved;
		}

		public void set(int place, K kind, long count) {
			if (place < 0 || place >= kinds.length)
				return;
			// Clearing first releases any old kind's index before the new contents are written.
			clear(place);
			if (kind == null || count <= 0)
				return;
			kinds[place] = kind;
			counts[place] = count;
			// putIfAbsent keeps an existing index, so loading one kind into two places indexes the
			// first one loaded; the other is still counted by things and found later by clear.
			placeOf.putIfAbsent(kind, place);
		}

		private void clear(int place) {
			Object was = kinds[place];
			kinds[place] = null;
			counts[place] = 0;
			// Only changes the index when it points at this place; clearing a second place of the
			// same kind leaves the index alone.
			if (was != null && Objects.equals(placeOf.get(was), place)) {
				placeOf.remove(was);
				// Another place still holding this kind becomes its place.
				for (int i = 0; i < kinds.length; i++)
					if (i != place && counts[i] > 0 && was.equals(kinds[i])) {
						@SuppressWarnings("unchecked")
						K kind = (K) was;
						placeOf.put(kind, i);
						break;
					}
			}
		}

		/** A copy of the counts per place. */
		public long[] countsCopy() {
			return Arrays.copyOf(counts, counts.length);
		}
	}

	/** A system slot to (block ordinal, place) packed in a long, or -1 when
	 * past the end. Slots run through each block's places in block order. */
	public static long locate(int[] places, int slot) {
		if (places == null || slot < 0)
			return -1;
		int left = slot;
		// With places {3, 5}, slot 4 passes block 0 (4 − 3 = 1) and lands in block 1 at place 1,
		// packed as (1 << 32) | 1; slot 8 runs past the end and gives -1. Negative counts act as
		// 0, and the place is never negative, so it fills only the low 32 bits.
		for (int b = 0; b < places.length; b++) {
			int here = Math.max(0, places[b]);
			if (left < here)
				return ((long) b << 32) | left;
			left -= here;
		}
		return -1;
	}

	public static int blockOf(long located) {
		// Signed shift, so the -1 marker reads back as block -1, and placeOf gives -1 for it too.
		return (int) (located >> 32);
	}

	public static int placeOf(long located) {
		return (int) located;
	}

	/** Total places across the system; negative entries read as none. */
	public static int slots(int[] places) {
		long sum = 0;
		if (places != null)
			for (int p : places)
				sum += Math.max(0, p);
		// Summed in a long and then capped so a large total does not wrap.
		return (int) Math.min(Integer.MAX_VALUE, sum);
	}

	/** Put across several stores: first into places already holding the
	 * kind, then into a first empty place of stores without it. A store is
	 * skipped when its entry in {@code lets} is not true. Returns what came in. */
	public static <K> long put(List<? extends Places<K>> shares, List<Boolean> lets,
			K kind, long amount, boolean simulate) {
		// A negative amount moves nothing.
		long left = Math.max(0, amount), moved = 0;
		for (int pass = 0; pass < 2 && left > 0; pass++)
			for (int b = 0; b < shares.size() && left > 0; b++) {
				// lets may be null or shorter than shares, and stores past its end are allowed.
				if (lets != null && b < lets.size() && !Boolean.TRUE.equals(lets.get(b)))
					continue;
				Places<K> share = shares.get(b);
				// Pass 0 tops up the place each store already uses for the kind; pass 1 opens a
				// first empty place only in stores that do not hold the kind, so a full store
				// never gets a second place for it. If store 0 holds 9,800 of 10,000 and store 1
				// is empty, 500 puts 200 into store 0 on pass 0 and 300 into store 1 on pass 1.
				int place = pass == 0 ? share.placeOf(kind)
						: (share.placeOf(kind) < 0 ? share.firstEmpty() : -1);
				if (place < 0)
					continue;
				long in = share.put(place, kind, left, simulate);
				left -= in;
				moved += in;
			}
		return moved;
	}

	/** What several stores hold of one kind. */
	public static <K> long held(List<? extends Places<K>> shares, K kind) {
		long sum = 0;
		for (Places<K> share : shares) {
			// Reads only the place each store has indexed for the kind; stores without it add
			// nothing.
			int place = share.placeOf(kind);
			if (place >= 0)
				sum += share.count(place);
		}
		return sum;
	}

	/** Whether a block's data holds stored contents, judged by its keys. */
	public static boolean nests(Set<String> dataKeys, Set<String> blockDataKeys) {
		// Top-level keys Items, Things or Liquids count at once; the block-data keys are checked
		// against a wider list that also takes Matter, Stones, Grid, Input, Output and Fuel.
		if (dataKeys != null
				&& (dataKeys.contains("Items") || dataKeys.contains("Things") || dataKeys.contains("Liquids")))
			return true;
		if (blockDataKeys == null)
			return false;
		for (String key : blockDataKeys)
			if (key.equals("Items") || key.equals("Things") || key.equals("Liquids")
					|| key.equals("Matter") || key.equals("Stones") || key.equals("Grid")
					|| key.equals("Input") || key.equals("Output") || key.equals("Fuel"))
				return true;
		return false;
	}
}
