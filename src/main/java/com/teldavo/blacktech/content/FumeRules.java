/*
 * Gathers the arithmetic the fume machines share: six-bit face masks and whether two blocks join
 * through touching faces, a Tally that sums figures per twenty-tick second and keeps the previous
 * second for reading, a packing of block offsets with a face and a flag into one long, and the
 * refinery and generator formulas. Grade scaling goes through MachineGrades and overclock scaling
 * through OverclockRules; refine, refineryStatus and burn combine both with the base figures.
 * Products are indexed 0 to 5 in PRODUCT_NAMES order, and SHARES uses the same order.
 * Multiplication and addition saturate through times and plus.
 */
package com.teldavo.blacktech.content;

import java.util.HashMap;
import java.util.Map;

/**
 * The pure rules for the fume machines, free of Minecraft types: face masks,
 * the per-second tally, packed places, and the refinery and generator figures.
 */
public final class FumeRules {
	private FumeRules() {}

	/** The six sides of a block. */
	public static final int SIDES = 6;
	/** All six sides closed. */
	public static final int ALL_CLOSED = 0b111111;
	/** Ticks in a second. */
	public static final int SECOND = 20;
	public static final int MOST_ENDS_SHOWN = 10;

	/** Slots of the per-second tally. */
	public static final int CARRIED = 0;
	public static final int GIVEN = 1;
	public static final int SOOT = 2;
	public static final int SMOKE = 3;
	public static final int RAW = 4;
	/** The number of tally slots. */
	public static final int COUNTS = 5;

	/** The six-bit face mask of a read value. */
	public static int mask(int read) {
		// Drops every bit above the low six; for example, 0b1000101 becomes 0b000101.
		return read & ALL_CLOSED;
	}

	/** Whether {@code side} is closed. */
	public static boolean closed(int mask, int side) {
		// Bit i stands for side i; a side outside 0..5 counts as open.
		return side >= 0 && side < SIDES && (mask & (1 << side)) != 0;
	}

	/** The mask with {@code side} flipped. */
	public static int toggled(int mask, int side) {
		// A side outside 0..5 leaves the mask as it is, apart from trimming it to six bits.
		return side < 0 || side >= SIDES ? mask(mask) : mask(mask ^ (1 << side));
	}

	/**
	 * Whether two touching blocks carry the smoke from one to the other.
	 * Needs both faces open and the neighbour willing to join.
	 */
	public static boolean joinsThrough(int mask, int side, int neighbourMask, boolean neighbourJoins) {
		// side ^ 1 pairs sides 0 with 1, 2 with 3 and 4 with 5, so the neighbour's touching face
		// is checked in its own mask.
		return neighbourJoins && !closed(mask, side) && !closed(neighbourMask, side ^ 1);
	}

	/** An end: its packed place and the face. */
	public record End(long place, int face) {}

	/**
	 * Per-second sums of the tally slots and of the amounts taken per end,
	 * with the previous second kept for reading.
	 */
	public static final class Tally {
		/** The second the current buckets belong to. */
		private long second = Long.MIN_VALUE;
		/**
		 * now collects the current second; last holds the one before it.
		 */
		private long[] now = new long[COUNTS];
		private long[] last = new long[COUNTS];
		/** Amounts taken per end this second and last. */
		private Map<End, Long> endsNow = new HashMap<>();
		private Map<End, Long> endsLast = new HashMap<>();

		/** The second a game tick falls in; floorDiv keeps negative ticks in
		 *  the right second. */
		public static long secondOf(long tick) {
			// For example, tick -1 falls in second -1 rather than 0, and tick 39 falls in second
			// 1.
			return Math.floorDiv(tick, SECOND);
		}

		/** Moves to the second of {@code tick}: the next second closes
		 *  {@code now} into {@code last}; anything further on forgets the
		 *  previous second too. Within the same second nothing changes. */
		private void roll(long tick) {
			long at = secondOf(tick);
			if (at == second) return;
			// Going from second 4 to second 5 keeps second 4's buckets as last; a jump to second 7
			// leaves last empty, since second 6 saw nothing. Starting second at Long.MIN_VALUE
			// makes the first call always roll.
			last = at == second + 1 ? now : new long[COUNTS];
			endsLast = at == second + 1 ? endsNow : new HashMap<>();
			now = new long[COUNTS];
			endsNow = new HashMap<>();
			second = at;
		}

		/** Adds to each slot of the current second, saturating. */
		public void add(long tick, long carried, long given, long soot, long smoke, long raw) {
			// Rolling first makes a tick in a new second close the old buckets before anything is
			// added.
			roll(tick);
			now[CARRIED] = plus(now[CARRIED], carried);
			now[GIVEN] = plus(now[GIVEN], given);
			now[SOOT] = plus(now[SOOT], soot);
			now[SMOKE] = plus(now[SMOKE], smoke);
			now[RAW] = plus(now[RAW], raw);
		}

		/** Adds an amount taken by {@code end}; null ends and non-positive
		 *  amounts are ignored. */
		public void took(long tick, End end, long amount) {
			// Rolls before the check, so even an ignored call advances the buckets.
			roll(tick);
			if (end == null || amount <= 0) return;
			// Repeated amounts for the same end are summed with the saturating plus.
			endsNow.merge(end, amount, FumeRules::plus);
		}

		/** The amount {@code end} took in the last complete second, or 0 if
		 *  that second is older. */
		public long lastOf(long tick, End end) {
			long at = secondOf(tick);
			// Reads without rolling: on the buckets' own second the complete second is endsLast;
			// one second later the current buckets have become complete; anything further gives an
			// empty map.
			Map<End, Long> read = at == second ? endsLast : at == second + 1 ? endsNow : Map.of();
			return read.getOrDefault(end, 0L);
		}

		/** Slot {@code count} of the last complete second, or 0 if that second
		 *  is older or the slot is out of range. */
		public long last(long tick, int count) {
			if (count < 0 || count >= COUNTS) return 0;
			long at = secondOf(tick);
			// Same choice as lastOf: last on the buckets' own second, now one second later, 0
			// otherwise.
			if (at == second) return last[count];
			if (at == second + 1) return now[count];
			return 0;
		}
	}

	/**
	 * Packs an offset, a face and the whole flag into one long: x at bit 32,
	 * y at bit 16, z at bit 0 (each offset by the middle and clamped to 16
	 * bits), the face at bit 48 and the whole flag at bit 51.
	 */
	public static long packPlace(long dx, long dy, long dz, int face, boolean whole) {
		// For example, dx=1, dy=0, dz=-1 pack as 32769<<32 | 32768<<16 | 32767; the face is
		// clamped to 0..5 before shifting.
		return offset(dx) << 32 | offset(dy) << 16 | offset(dz)
			| (long) Math.max(0, Math.min(5, face)) << 48
			| (whole ? 1L << 51 : 0);
	}

	/** Width, mask and middle of one packed offset. */
	private static final int REACH_BITS = 16;
	private static final long REACH_MASK = (1L << REACH_BITS) - 1;
	private static final int REACH_MIDDLE = 1 << (REACH_BITS - 1);

	/** {@code distance} moved by the middle and clamped into 16 bits. */
	private static long offset(long distance) {
		// Offsets from -32768 to 32767 round-trip; anything beyond is pinned, so placeOf returns
		// -32768 or 32767 for it.
		return Math.max(0, Math.min(REACH_MASK, distance + REACH_MIDDLE));
	}

	/** The offset on {@code line} ({@code 0=x,1=y,2=z}) of a packed place. */
	public static long placeOf(long packed, int line) {
		// Any line other than 0 or 1 reads z.
		int shift = line == 0 ? 32 : line == 1 ? 16 : 0;
		return ((packed >>> shift) & REACH_MASK) - REACH_MIDDLE;
	}

	public static int faceOf(long packed) {
		// Reads three bits, while packPlace only ever writes 0..5 there.
		return (int) ((packed >>> 48) & 7);
	}

	/** The whole flag of a packed place, at bit 51. */
	public static boolean wholeOf(long packed) {
		return (packed >>> 51 & 1L) != 0;
	}

	/** What was carried but neither given, smoke nor raw; negative parts
	 *  count as zero and the result is never below zero. */
	public static long soot(long carried, long given, long smoke, long raw) {
		// For example, carried 100 with given 60, smoke 30 and raw 20 gives 0 rather than -10.
		return Math.max(0, carried - Math.max(0, given) - Math.max(0, smoke) - Math.max(0, raw));
	}

	/** Indices of the six refinery products. */
	public static final int COAL_TAR = 0;
	public static final int FUME_FUEL = 1;
	public static final int SULFUR_DIOXIDE = 2;
	public static final int CARBON_DIOXIDE = 3;
	public static final int NITROUS_OXIDE = 4;
	public static final int CARBONYL_SULFIDE = 5;
	public static final int PRODUCTS = 6;

	/** The six refinery products, fixed order. */
	public static final String[] PRODUCT_NAMES = {
		"coal_tar", "fume_fuel", "sulfur_dioxide", "carbon_dioxide", "nitrous_oxide", "carbonyl_sulfide"};

	/** One recipe batch in mB of fume, and the mB of each product a batch gives. */
	public static final long BATCH = 1000L;
	/**
	 * mB of each product per batch, in product order; together they come to 220 mB for every 1000
	 * mB of fume.
	 */
	public static final long[] SHARES = {40, 20, 40, 100, 10, 10};

	// Base figures, before grade and overclock scaling.
	public static final long REFINERY_FUME_PER_TICK = 100;
	public static final long REFINERY_FE_PER_BATCH = 400;
	public static final long REFINERY_FUME_STORE = 10000L;
	public static final long REFINERY_FE_STORE = 20000L;
	public static final long REFINERY_FE_RECEIVE = REFINERY_FE_PER_BATCH;
	public static final long PRODUCT_STORE = 4 * BATCH;
	public static final long PRODUCT_PUSH = REFINERY_FUME_PER_TICK;
	public static final long GENERATOR_FUME_PER_TICK = 100;
	public static final long GENERATOR_PERCENT = 100;
	public static final long GENERATOR_FUME_STORE = 10000L;
	public static final long GENERATOR_FE_STORE = 100000L;
	public static final long GENERATOR_PUSH = 1000;
	/** mB per bucket. */
	public static final long BUCKET = 1000;
	/** Fuel mB worth one coal. */
	public static final long FUEL_PER_COAL = 250;
	/** Generator fuel tank base size in mB. */
	public static final long FUEL_TANK = 10000L;
	/** Ticks a vanilla coal burns (1600 = 80 s). */
	public static final int FURNACE_COAL_TICKS = 1600;

	// Figures scaled by machine grade.
	public static long refineryRate(int grade) {
		return MachineGrades.speed(REFINERY_FUME_PER_TICK, grade);
	}

	public static long refineryFumeStore(int grade) {
		return MachineGrades.store(REFINERY_FUME_STORE, grade);
	}

	public static long refineryFeStore(int grade) {
		return MachineGrades.store(REFINERY_FE_STORE, grade);
	}

	public static long refineryFeReceive(int grade) {
		return MachineGrades.speed(REFINERY_FE_RECEIVE, grade);
	}

	public static long productStore(int grade) {
		return MachineGrades.store(PRODUCT_STORE, grade);
	}

	public static long productPush(int grade) {
		return MachineGrades.speed(PRODUCT_PUSH, grade);
	}

	/** The refinery's fume rate, faster by overclock. */
	public static long refineryRate(int grade, int overclock) {
		return OverclockRules.faster(refineryRate(grade), overclock);
	}

	/** The refinery's energy intake, dearer by overclock. */
	public static long refineryFeReceive(int grade, int overclock) {
		return OverclockRules.dearer(refineryFeReceive(grade), overclock);
	}

	/** The product buffers emptying faster when overclocked. */
	public static long productPush(int grade, int overclock) {
		return OverclockRules.faster(productPush(grade), overclock);
	}

	/** The forge energy one {@link #BATCH} costs at the given overclock. */
	public static long batchPrice(int overclock) {
		// Scaled the same way as refineryRate(grade, overclock), so the price of a batch follows
		// the fume rate.
		return OverclockRules.faster(REFINERY_FE_PER_BATCH, overclock);
	}

	/** The {@link GasEnergy forge energy} a refinery pass charges for {@code fume} mB at the
	 *  base (non-overclocked) batch price. */
	public static long refineCost(long fume) {
		return refineCost(fume, REFINERY_FE_PER_BATCH);
	}

	/** The {@link GasEnergy forge energy} a pass charges for {@code fume} mB at the given
	 *  batch price, rounded up. */
	public static long refineCost(long fume, long batchPrice) {
		// Rounded up: 100 mB at 400 per batch costs (40000+999)/1000 = 40, and even 1 mB costs 1.
		return fume <= 0 || batchPrice <= 0 ? 0 : (times(fume, batchPrice) + BATCH - 1) / BATCH;
	}

	/** The fume a store of {@link GasEnergy forge energy} pays for at the base batch price. */
	public static long fumePaidBy(long forgeEnergy) {
		return fumePaidBy(forgeEnergy, REFINERY_FE_PER_BATCH);
	}

	/** The fume a store of {@link GasEnergy forge energy} pays for at the given batch
	 *  price, rounded down. */
	public static long fumePaidBy(long forgeEnergy, long batchPrice) {
		// Rounded down, so refineCost of the result stays within forgeEnergy; for example, 150
		// energy at 400 buys 375 mB, which costs back exactly 150.
		return forgeEnergy <= 0 || batchPrice <= 0 ? 0 : times(forgeEnergy, BATCH) / batchPrice;
	}

	/** How many whole batches the product buffers can take before filling. */
	public static long roomFor(long[] rooms) {
		// Takes the smallest room divided by share across the six products; a null or short array
		// counts missing rooms as zero. For example, rooms of 4000 each give min(100, 200, 100,
		// 40, 400, 400) = 40 batches.
		long batches = Long.MAX_VALUE;
		for (int i = 0; i < SIDES; i++) {
			long room = rooms != null && i < rooms.length ? Math.max(0, rooms[i]) : 0;
			batches = Math.min(batches, room / SHARES[i]);
		}
		return batches == Long.MAX_VALUE ? 0 : batches;
	}

	/**
	 * Fume taken, the new batch progress, the energy charged and the whole batches finished.
	 */
	public record Refined(long fume, long work, long fe, long batches) {}

	/**
	 * One refinery pass: how much fume the block pulls this tick, how far
	 * the batch in progress advances, and whole batches to pay out. The take
	 * is capped by the rate, the fume held, the energy and the room in the
	 * product buffers.
	 */
	public static Refined refine(long fume, long work, long[] rooms, long forgeEnergy, int grade) {
		return refine(fume, work, rooms, forgeEnergy, grade, 0);
	}

	/** The overclocked form: the rate and the batch price both follow the overclock. */
	public static Refined refine(long fume, long work, long[] rooms, long forgeEnergy, int grade, int overclock) {
		long price = batchPrice(overclock);
		long held = Math.max(0, work);
		// The fume still accepted is the room for whole batches minus the progress already held;
		// for example, room for 40 batches with work 300 allows 39700 mB.
		long most = times(roomFor(rooms), BATCH) - held;
		// The take is the least of the rate, the fume held, that room and what the energy pays
		// for, and is never negative.
		long take = Math.max(0, Math.min(Math.min(refineryRate(grade, overclock), Math.max(0, fume)),
			Math.min(most, fumePaidBy(forgeEnergy, price))));
		long after = held + take;
		// Finished batches are capped by roomFor again and the remainder becomes the new work; for
		// example, work 950 plus a take of 100 gives 1050, so one batch and work 50.
		long batches = Math.min(after / BATCH, roomFor(rooms));
		return new Refined(take, after - batches * BATCH, refineCost(take, price), batches);
	}

	/** The refinery's status code. */
	public static int refineryStatus(long took, long fume, long work, long[] rooms, long forgeEnergy) {
		return refineryStatus(took, fume, work, rooms, forgeEnergy, 0);
	}

	/** The overclock form: power is judged at the batch price of this overclock. */
	public static int refineryStatus(long took, long fume, long work, long[] rooms, long forgeEnergy, int overclock) {
		// The checks run in this order, so a full store shows 7 even when fume or power is also
		// missing, and 9 appears only with room and fume but no energy for any fume.
		if (took > 0) return 83; // refining
		if (roomFor(rooms) <= 0) return 7; // no room
		if (fume <= 0) return 84; // no fume
		if (fumePaidBy(forgeEnergy, batchPrice(overclock)) <= 0) return 9; // no power
		return 84;
	}

	// Fume-fuel generator figures.
	public static long generatorRate(int grade) {
		return MachineGrades.speed(GENERATOR_FUME_PER_TICK, grade);
	}

	public static long generatorPercent(int grade) {
		return MachineGrades.yield(GENERATOR_PERCENT, grade);
	}

	public static long generatorFumeStore(int grade) {
		return MachineGrades.store(GENERATOR_FUME_STORE, grade);
	}

	public static long generatorFeStore(int grade) {
		return MachineGrades.store(GENERATOR_FE_STORE, grade);
	}

	public static long generatorPush(int grade) {
		return MachineGrades.speed(GENERATOR_PUSH, grade);
	}

	/** Energy a burn of {@code fume} mB yields at {@code percent} %. */
	public static long fumeEnergy(long fume, long percent) {
		// For example, 100 mB at 150 % gives 150.
		return fume <= 0 || percent <= 0 ? 0 : times(fume, percent) / 100;
	}

	/** How much to burn this tick: at most the rate, at most the fume held,
	 *  at most what the energy room can accept. Nothing at zero percent. */
	public static long burned(long fume, long rate, long percent, long room) {
		long most = Math.max(0, Math.min(fume, rate));
		if (percent <= 0) return 0;
		// fits is the fume whose energy still fits the room, rounded down; room 50 at 150 % allows
		// 33 mB.
		long fits = times(Math.max(0, room), 100) / percent;
		return Math.max(0, Math.min(most, fits));
	}

	/** The generator's burn rate, scaled by overclock. */
	public static long generatorRate(int grade, int overclock) {
		return OverclockRules.dearer(generatorRate(grade), overclock);
	}

	/** The generator's energy push, faster by overclock. */
	public static long generatorPush(int grade, int overclock) {
		return OverclockRules.faster(generatorPush(grade), overclock);
	}

	/**
	 * One overclocked burn: the room is widened by the overclock factor for
	 * the burn, and the energy is divided back by it.
	 */
	public static Burnt burn(long fume, int grade, long room, int overclock) {
		// With a factor of 2, room 100 and 100 %, fits is 200, at most 200 mB burns, and the 200
		// energy divided by 2 gives 100, still within the original room.
		long times = OverclockRules.times(overclock);
		long percent = generatorPercent(grade);
		// Multiplies the room by the factor, saturating instead of overflowing.
		long fits = Math.max(0, room) > Long.MAX_VALUE / times ? Long.MAX_VALUE : Math.max(0, room) * times;
		long burnt = burned(fume, generatorRate(grade, overclock), percent, fits);
		return new Burnt(burnt, fumeEnergy(burnt, percent) / times);
	}

	/** What one burn used and gave: the fume and the forge energy. */
	public record Burnt(long fume, long fe) {}

	/** The generator's status code: burning, full while fume waits, or idle. */
	public static int generatorStatus(long burned, long fume, long room) {
		if (burned > 0) return 85; // burning
		// 7 only when fume waits but the energy room is full; otherwise 84.
		if (fume > 0 && room <= 0) return 7; // no room
		return 84;
	}

	/** The generator's fuel tank depth, scaled by grade. */
	public static long fuelTank(int grade) {
		return MachineGrades.store(FUEL_TANK, grade);
	}

	// Bucket fuel figures.

	/** Coals one bucket is worth. */
	public static long bucketCoals() {
		// 1000 / 250 = 4 coals.
		return BUCKET / FUEL_PER_COAL;
	}

	/** Furnace ticks one bucket burns, capped to an int. */
	public static int bucketFurnaceTicks() {
		// 4 × 1600 = 6400 ticks.
		return (int) Math.min(Integer.MAX_VALUE, times(bucketCoals(), (long) FURNACE_COAL_TICKS));
	}

	/** Fuel worth a coal or more lights the generator. */
	public static boolean lightsFuel(long fuel) {
		return fuel >= FUEL_PER_COAL;
	}

	/** The fume the refinery needs for one bucket of fume fuel, in whole batches. */
	public static long fumeForBucket() {
		// Ceiling of 1000 / 20 = 50 batches, which times 1000 is 50000 mB of fume.
		long batches = (BUCKET + SHARES[FUME_FUEL] - 1) / SHARES[FUME_FUEL];
		return times(batches, BUCKET);
	}

	/** The fume a bucket's worth of coal gives at a given fume per coal. */
	public static long fumeFromBucket(long coalFumeAtGrade) {
		// Four coals' worth of fume; a negative figure counts as zero.
		return times(bucketCoals(), Math.max(0, coalFumeAtGrade));
	}

	/** Whether a bucket's worth of coal gives at least the fume a bucket of fuel needs. */
	public static boolean fuelGains(long coalFumeAtGrade) {
		// For example, 12500 fume per coal gives 4 × 12500 = 50000 and just reaches the need.
		return fumeFromBucket(coalFumeAtGrade) >= fumeForBucket();
	}

	/** Saturating add: overflow clamps to {@link Long#MAX_VALUE}. */
	static long plus(long a, long b) {
		try {
			// Any overflow, including one below Long.MIN_VALUE, yields Long.MAX_VALUE.
			return Math.addExact(a, b);
		} catch (ArithmeticException tooMuch) {
			return Long.MAX_VALUE;
		}
	}

	/** Saturating multiply: overflow clamps to {@link Long#MAX_VALUE}. */
	static long times(long a, long b) {
		try {
			// Any overflowing product yields Long.MAX_VALUE; for example, times(Long.MAX_VALUE, 2)
			// gives Long.MAX_VALUE, so fumePaidBy does not wrap.
			return Math.multiplyExact(a, b);
		} catch (ArithmeticException tooMuch) {
			return Long.MAX_VALUE;
		}
	}
}
