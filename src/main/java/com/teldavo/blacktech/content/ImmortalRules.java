/*
 * Pure rule arithmetic for Immortal blocks, with no world access: which destruction roads they
 * survive, who may mine or spend, and a per-block Record of level and experience. Every curve and
 * cost is built on the saturating long helpers times, plus and percentOf, so results clamp rather
 * than wrap. The FAMILIES table drives everything about addons: CATALOG expands it into one Addon
 * per rank, canBuy and buy check a Record against it and debit it, and effect turns a family and
 * rank into one number that the named helpers cast or combine. The teleport section sorts a jump
 * by world and system and prices it from a base, the distance and Jump Thrift.
 */
package com.teldavo.blacktech.content;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * The Immortal block's rules: the Record (level, progress, purse, lifetime earnings and family
 * ranks), the level curve, the addon catalogue and buying from it, each family's effect as one
 * formula, and the cost of teleporting.
 */
public final class ImmortalRules
{
	private ImmortalRules() {}

	public static final int IMMORTAL_GRADE = 4;

	/** Prefix of Immortal ids. */
	public static final String PREFIX = "immortal_";

	/** Explosion resistance of an Immortal block. */
	public static final float BLAST_RESISTANCE = 3_600_000f;

	/** The ways an Immortal block may be broken, in {@link #ROADS} order. */
	public static final int BLAST = 0;
	public static final int FIRE = 1;
	public static final int LAVA = 2;
	public static final int WITHER = 3;
	public static final int DRAGON = 4;
	public static final int MOB = 5;
	public static final int PISTON = 6;
	public static final int STRANGER = 7;
	public static final int OWNER = 8;

	/**
	 * Index i of this list names the road whose constant is i, so the constants above must stay in
	 * step with it.
	 */
	public static final List<String> ROADS =
		List.of("blast", "fire", "lava", "wither", "dragon", "mob", "piston", "stranger", "owner");

	/** Does an Immortal survive this road? Every road but {@link #OWNER}. */
	public static boolean survives(int road)
	{
		return road != OWNER;
	}

	/** Does a saved Immortal come back whole? */
	public static boolean kept(boolean immortal, int road)
	{
		// A block saved as Immortal comes back only if the road was not OWNER; for a block not
		// saved as Immortal the road never matters.
		return immortal && survives(road);
	}

	/** May this player mine the block? The owner, a named player, anyone when it is open to all, or Creative. */
	public static boolean mayMine(boolean owner, boolean tenant, boolean publicMode, boolean creative)
	{
		return owner || tenant || publicMode || creative;
	}

	/** May this player spend from the block? As {@link #mayMine}, without Creative. */
	public static boolean maySpend(boolean owner, boolean tenant, boolean publicMode)
	{
		return owner || tenant || publicMode;
	}

	/** The ways a dropped Immortal item may be destroyed, in {@link #ITEM_ROADS} order. */
	public static final int ITEM_FIRE = 0;
	public static final int ITEM_LAVA = 1;
	public static final int ITEM_VOID = 2;
	public static final int ITEM_DESPAWN = 3;
	public static final int ITEM_HARM = 4;

	/**
	 * Index i names the item road whose ITEM_ constant is i.
	 */
	public static final List<String> ITEM_ROADS = List.of("fire", "lava", "void", "despawn", "harm");

	/** A dropped Immortal item survives every known item road. */
	public static boolean itemSurvives(int road)
	{
		// True for every index 0..4 and false for anything outside that range, so an index not in
		// the list does not count as survived.
		return road >= ITEM_FIRE && road <= ITEM_HARM;
	}

	/** Blocks below the floor at which a falling item counts as falling out of the world. */
	public static final int RESCUE_DEPTH = 10;

	public static boolean falling(double y, int bottom)
	{
		// With a world bottom of -64 an item counts as falling out below y -74; exactly -74 does
		// not count, since the test is strict.
		return y < bottom - RESCUE_DEPTH;
	}

	/** Base experience earned per second. */
	public static final long EXPERIENCE_PER_SECOND = 10;

	/** The scale of the curve: a step is {@code STEP_BASE * (level + 1)^2} to take a level. */
	public static final long STEP_BASE = 1_000;

	/** Ticks per second. */
	public static final int SECOND = 20;

	/** Experience needed to go from this level to the next: {@code STEP_BASE * (level + 1)^2}, saturating. */
	public static long step(long level)
	{
		// A negative level is read as level 0 (next is 1), and the MAX_VALUE guard keeps level + 1
		// from wrapping; step(0) is 1000 * 1 = 1000, step(2) is 1000 * 9 = 9000, and very large
		// levels saturate to Long.MAX_VALUE through times.
		final var next = level < 0 ? 1 : level >= Long.MAX_VALUE ? Long.MAX_VALUE : level + 1;

		return times(STEP_BASE, times(next, next));
	}

	/** Saturating product: exact, or {@code Long.MAX_VALUE} on overflow; zero if either side is not positive. */
	public static long times(long a, long b)
	{
		// Non-positive sides give 0, so negative amounts never flow into costs or curves.
		if (a <= 0 || b <= 0) return 0;

		// multiplyHigh gives the upper 64 bits of the full 128-bit product; for 2^32 * 2^32 it is
		// 1, so the result saturates instead of wrapping to 0.
		final var high = Math.multiplyHigh(a, b);
		final var low = a * b;
		// Exact only when the product fits a signed long: no high bits, and the low word is not negative.
		return high == 0 && low >= 0 ? low : Long.MAX_VALUE;
	}

	/** Saturating sum: negatives count as zero, overflow gives {@code Long.MAX_VALUE}. */
	public static long plus(long a, long b)
	{
		// plus(-5, 7) is 0 + 7 = 7.
		final var sum = Math.max(0, a) + Math.max(0, b);
		// Two non-negative amounts overflow only into a negative sum.
		return sum < 0 ? Long.MAX_VALUE : sum;
	}

	/** {@code percent} of {@code value}, without multiplying first, so large values do not overflow. */
	public static long percentOf(long value, long percent)
	{
		if (value <= 0 || percent <= 0) return 0;

		// Splits value into whole hundreds and a remainder: percentOf(12345, 30) is 123 * 30 =
		// 3690 plus 45 * 30 / 100 = 13, giving 3703, the floor of 3703.5; only the remainder's
		// share is rounded down.
		return plus(times(value / 100, percent), times(value % 100, percent) / 100);
	}

	/** Level, progress, purse, lifetime earnings and bought family ranks of one Immortal. */
	public static final class Record
	{
		/** Current level. */
		public long level;
		/** Experience toward the next level. */
		public long progress;
		/** Experience available to spend on addons. */
		public long purse;
		/** All experience ever gained; buying addons never lowers it. */
		public long earned;
		/** Bought rank per family. */
		public final Map<String, Integer> ranks = new LinkedHashMap<>();

		/**
		 * Missing families and negative stored ranks both read as 0, so callers never see a
		 * negative rank.
		 */
		public int rank(String family)
		{
			final var given = ranks.get(family);
			return given == null ? 0 : Math.max(0, given);
		}

		/** Adds experience to the purse and earnings, and levels up as many times as it covers. */
		public void gain(long amount)
		{
			// Non-positive amounts are ignored entirely, so purse, earnings and level only grow
			// here.
			if (amount <= 0) return;

			purse = plus(purse, amount);
			earned = plus(earned, amount);

			// From level 0 and progress 0, gaining 2500: the first pass needs 1000 and reaches
			// level 1 with 1500 left; the next needs 4000, so progress ends at 1500.
			var remaining = amount;
			while (remaining > 0)
			{
				// need is what is still missing of the current step; an amount that exactly
				// matches it levels up and leaves progress at 0 before the loop ends.
				final var need = step(level) - progress;
				if (remaining < need)
				{
					progress = plus(progress, remaining);
					return;
				}

				remaining -= need;
				progress = 0;
				if (level < Long.MAX_VALUE) level++; // the level stops at the maximum
			}
		}

		/** Progress toward the next level as a fill of {@code whole}. */
		public int towardNext(int whole)
		{
			final var need = step(level);
			if (need <= 0 || whole <= 0) return 0;
			// Computed in double so that progress * whole cannot overflow, then clamped to whole;
			// level 1 with progress 1500 of 4000 and whole 100 gives 37.
			return (int) Math.min(whole, (long) ((double) progress / need * whole));
		}

		/**
		 * The ranks are copied into the new Record's own map, so changing the copy's ranks leaves
		 * this Record's map untouched.
		 */
		public Record copy()
		{
			final var again = new Record();
			again.level = level;
			again.progress = progress;
			again.purse = purse;
			again.earned = earned;
			again.ranks.putAll(ranks);
			return again;
		}

		/**
		 * These keys are the ones fromMap reads back; Ranks goes in as a separate map, so later
		 * rank changes on this Record do not show in the returned map.
		 */
		public Map<String, Object> toMap()
		{
			final var map = new LinkedHashMap<String, Object>();
			map.put("Level", level);
			map.put("Progress", progress);
			map.put("Purse", purse);
			map.put("Earned", earned);
			map.put("Ranks", new LinkedHashMap<>(ranks));
			return map;
		}

		/** Reads a Record written by {@link #toMap}. Unknown family ids are dropped, ranks past a family's top are capped. */
		public static Record fromMap(Map<String, Object> in)
		{
			final var out = new Record();
			if (in == null) return out;
			// Missing, non-numeric or negative values all become 0 through number.
			out.level = number(in.get("Level"));
			out.progress = number(in.get("Progress"));
			out.purse = number(in.get("Purse"));
			out.earned = number(in.get("Earned"));
			if (in.get("Ranks") instanceof Map<?, ?> owned)
			{
				for (final var entry : owned.entrySet())
				{
					// Values above Integer.MAX_VALUE are clamped before narrowing, so toIntExact
					// cannot throw; a stored swift_work rank of 25 is then capped at its top of
					// 20, while rank 0 or an unknown family is skipped.
					final var r = Math.toIntExact(Math.min(Integer.MAX_VALUE, number(entry.getValue())));
					final var defined = family(String.valueOf(entry.getKey()));
					if (defined != null && r > 0) out.ranks.put(defined.name, Math.min(r, defined.ranks));
				}
			}
			return out;
		}

		private static long number(Object raw)
		{
			return raw instanceof Number n ? Math.max(0, n.longValue()) : 0;
		}
	}

	// ── Addons ────────────────────────────────────────────────────────

	/** The kinds of machine an addon may fit, by index. */
	public static final List<String> FITS =
		List.of("any", "works", "makes", "takes", "holds_none", "spends", "stores", "reaches", "heard");
	/**
	 * Indices into FITS; canBuy uses a family's fits index to read the same slot of the caller's
	 * boolean array.
	 */
	public static final int ANY = 0;
	public static final int WORKS = 1;
	public static final int MAKES = 2;
	public static final int TAKES = 3;
	public static final int HOLDS_NONE = 4;
	public static final int SPENDS = 5;
	public static final int STORES = 6;
	public static final int REACHES = 7;
	public static final int HEARD = 8;

	/** The family names. */
	public static final String SWIFT_WORK = "swift_work";
	public static final String THRIFT = "thrift";
	public static final String OUTPUT_BAY = "output_bay";
	public static final String INPUT_BAY = "input_bay";
	public static final String SATCHEL = "satchel";
	public static final String DEEP_STORE = "deep_store";
	public static final String BAY_HANDS = "bay_hands";
	public static final String WIDE_REACH = "wide_reach";
	public static final String FELLOWSHIP = "fellowship";
	public static final String WELL = "well";
	public static final String QUIET = "quiet";
	public static final String AURA = "aura";
	public static final String JUMP_THRIFT = "jump_thrift";

	/** The teleport families, one per jump kind. */
	public static final String PLANETARY = "planetary_teleport";
	public static final String INTERPLANETARY = "interplanetary_teleport";
	public static final String DIMENSIONAL = "dimensional_teleport";

	/**
	 * An addon family: how far it climbs, what a rank costs in experience and levels, which
	 * machines it fits, its effect per rank, and the family that must be owned first.
	 */
	public static final class Family
	{
		public final String name;
		/** How far up it climbs. */
		public final int ranks;
		/** Price per rank — rank k costs k times this. */
		public final long price;
		/** Levels per rank — rank k needs k times this. */
		public final long levelStep;
		/** Index into {@link #FITS} of the machines it fits. */
		public final int fits;
		/** Each rank's worth, in its family's way; {@link #effect} computes it. */
		public final long perRank;
		/** The family that must be owned before any rank of this one is bought, or null. */
		public final String after;

		Family(String name, int ranks, long price, long levelStep, int fits, long perRank, String after)
		{
			this.name = name;
			this.ranks = ranks;
			this.price = price;
			this.levelStep = levelStep;
			this.fits = fits;
			this.perRank = perRank;
			this.after = after;
		}
	}

	/** The families, in catalogue order. */
	public static final List<Family> FAMILIES = List.of(
		new Family(SWIFT_WORK, 20, 1_000, 1, WORKS, 10, null),
		new Family(THRIFT, 10, 2_000, 10, SPENDS, 10, null),
		new Family(OUTPUT_BAY, 10, 1_000, 1, MAKES, 1, null),
		new Family(INPUT_BAY, 10, 1_000, 1, TAKES, 1, null),
		new Family(SATCHEL, 20, 500, 1, HOLDS_NONE, 1, null),
		new Family(DEEP_STORE, 10, 2_000, 1, STORES, 100, null),
		new Family(BAY_HANDS, 10, 1_000, 1, MAKES, 10, OUTPUT_BAY),
		new Family(WIDE_REACH, 10, 2_000, 1, REACHES, 10, null),
		new Family(FELLOWSHIP, 10, 1_000, 1, ANY, 10, null),
		new Family(WELL, 10, 2_000, 1, ANY, 10, null),
		new Family(QUIET, 1, 1_000, 1, HEARD, 0, null),
		new Family(AURA, 10, 1_000, 1, ANY, 10, null),
		new Family(PLANETARY, 1, 100_000, 10, ANY, 0, null),
		// Interplanetary requires PLANETARY; Dimensional requires INTERPLANETARY.
		new Family(INTERPLANETARY, 1, 1_000_000, 20, ANY, 0, PLANETARY),
		new Family(DIMENSIONAL, 1, 10_000_000, 30, ANY, 0, INTERPLANETARY),
		new Family(JUMP_THRIFT, 10, 10_000, 10, ANY, 10, PLANETARY));

	/** One buyable rank of a family. */
	public record Addon(Family family, int rank)
	{
		/**
		 * Joins the family name and the rank, so rank 3 of Swift Work is swift_work_3.
		 */
		public String id()
		{
			return family.name + "_" + rank;
		}
	}

	/** Every addon, family by family, rank by rank. Unmodifiable. */
	public static final List<Addon> CATALOG;

	/**
	 * Runs after FAMILIES is set, since static initialisers run in source order; it yields one
	 * Addon per rank, 144 for the current table, ranks ascending within each family.
	 */
	static
	{
		final var all = new ArrayList<Addon>();
		for (final var owned : FAMILIES)
			for (var r = 1; r <= owned.ranks; r++)
				all.add(new Addon(owned, r));
		CATALOG = Collections.unmodifiableList(all);
	}

	public static Family family(String name)
	{
		// A linear search over the small table; an unknown name gives null, which effect and
		// fromMap treat as nothing.
		for (final var owned : FAMILIES)
			if (owned.name.equals(name)) return owned;
		return null;
	}

	/** What a rank costs: rank k is k times its family's price, saturating. */
	public static long price(Addon addon)
	{
		// Thrift rank 3 costs 2000 * 3 = 6000.
		return times(addon.family().price, addon.rank());
	}

	/** The level a rank needs: rank k is k times its family's step, at least 1. */
	public static long levelNeeded(Addon addon)
	{
		// Thrift rank 3 needs level 10 * 3 = 30; because times gives 0 for non-positive sides, the
		// floor of 1 means every rank needs at least level 1.
		return Math.max(1, times(addon.family().levelStep, addon.rank()));
	}

	/** Why an addon can or cannot be bought, indexed by {@link #canBuy}'s results. */
	public static final List<String> REFUSALS =
		List.of("buyable", "owned", "rank_before", "family_before", "level", "purse", "does_not_fit");
	/**
	 * Each constant is the index of its reason in REFUSALS.
	 */
	public static final int BUYABLE = 0;
	public static final int OWNED = 1;
	public static final int RANK_BEFORE = 2;
	public static final int FAMILY_BEFORE = 3;
	public static final int LEVEL = 4;
	public static final int PURSE = 5;
	public static final int DOES_NOT_FIT = 6;

	/** Named players allowed before any Fellowship rank. */
	public static final int NAMED_BASE = 10;

	public static final int BAY_EVERY = 10;
	public static final int BAY_MOVE = 10;

	/**
	 * Whether an addon may be bought: the machine must fit it, the rank below must be owned,
	 * so must its required family, and the level and purse must suffice.
	 */
	public static int canBuy(Record record, Addon addon, boolean[] shapeBred)
	{
		final var family = addon.family();
		// The fit check runs first, so an addon that does not fit reports DOES_NOT_FIT even when
		// it is already owned; a null or too-short array also counts as not fitting.
		if (shapeBred == null || family.fits < 0 || family.fits >= shapeBred.length || !shapeBred[family.fits])
			return DOES_NOT_FIT;

		final var current = record.rank(family.name);
		// The checks run in a fixed order and only the first failure is reported: with Swift Work
		// rank 1 owned, asking for rank 3 gives RANK_BEFORE and asking for rank 1 gives OWNED.
		if (current >= addon.rank()) return OWNED;
		if (current != addon.rank() - 1) return RANK_BEFORE;
		// Any rank of the required family, 1 or more, satisfies it.
		if (family.after != null && record.rank(family.after) < 1) return FAMILY_BEFORE;
		if (record.level < levelNeeded(addon)) return LEVEL;
		if (record.purse < price(addon)) return PURSE;
		return BUYABLE;
	}

	/** Takes it if it may be taken, debiting the Record; a false answer changes nothing. */
	public static boolean buy(Record record, Addon addon, boolean[] shapeBred)
	{
		if (canBuy(record, addon, shapeBred) != BUYABLE) return false;
		// Only the purse is debited; earned and level stay as they are, and the new rank, which
		// canBuy proved is one above the old, replaces the old.
		record.purse -= price(addon);
		record.ranks.put(addon.family().name, addon.rank());
		return true;
	}

	// ── Effects ───────────────────────────────────────────────────────

	/** {@code family}'s worth at {@code rank} — zero at rank 0 or for an unknown family, and capped at its top rank. */
	public static long effect(String family, int rank)
	{
		final var defined = family(family);
		if (defined == null || rank <= 0) return 0;

		// Ranks above the top count as the top: Swift Work at rank 25 counts as 20, giving 10 * 20
		// = 200.
		return times(defined.perRank, Math.min(rank, defined.ranks));
	}

	/** The figure shown for a family at a rank: the named players allowed for Fellowship, otherwise its {@link #effect}. */
	public static long figure(String family, int rank)
	{
		// Fellowship shows the total allowed, 10 plus its effect, rather than its bare effect.
		return FELLOWSHIP.equals(family) ? namedAllowed(rank) : effect(family, rank);
	}

	/** A rank in Roman numerals: {@code roman(6)} is {@code "VI"}. Zero or less is empty. */
	public static String roman(int rank)
	{
		if (rank <= 0) return "";

		// Greedy conversion over value and numeral pairs, largest first, including subtractive
		// pairs: 1994 takes M, CM, XC and IV, giving MCMXCIV.
		final var worth = new int[] { 1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1 };
		final var word = new String[] { "M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I" };

		final var out = new StringBuilder();
		var left = rank;
		for (var i = 0; i < worth.length; i++)
			while (left >= worth[i])
			{
				out.append(word[i]);
				left -= worth[i];
			}
		return out.toString();
	}

	/** Swift Work's bonus, in percent. */
	public static long swiftPercent(int swiftRank)
	{
		return effect(SWIFT_WORK, swiftRank);
	}

	/** Adds Swift Work's percent to a bank; returns {leftover percent (0..99), whole extra ticks}. */
	public static long[] extraTicks(long bank, int swiftRank)
	{
		// The bank carries fractions of a tick between calls: a bank of 80 plus Swift Work rank 3
		// (30) is 110, giving 1 extra tick and 10 kept; the caller stores the first element as the
		// next bank.
		final var banked = plus(bank, swiftPercent(swiftRank));
		final var extra = banked / 100;
		return new long[] { banked % 100, extra };
	}

	/** Thrift's refund percent, at most 100. */
	public static long thriftPercent(int thriftRank)
	{
		// Rank 10 reaches 100, and the cap keeps a refund from ever exceeding what was spent.
		return Math.min(100, effect(THRIFT, thriftRank));
	}

	/** What Thrift gives back of {@code spent}. */
	public static long refund(long spent, int thriftRank)
	{
		// Spending 5000 at Thrift rank 3 gives back 30 percent, 1500.
		return spent <= 0 ? 0 : percentOf(spent, thriftPercent(thriftRank));
	}

	/** Output bay slots. */
	public static int outputSlots(int rank)
	{
		// The cast keeps the value, since effect never exceeds perRank times the top rank, 10 for
		// this family.
		return (int) effect(OUTPUT_BAY, rank);
	}

	/** Input bay slots. */
	public static int inputSlots(int rank)
	{
		return (int) effect(INPUT_BAY, rank);
	}

	/** Satchel slots. */
	public static int satchelSlots(int rank)
	{
		return (int) effect(SATCHEL, rank);
	}

	/** A base capacity raised by Deep Store's percent. */
	public static long deepStore(long base, int rank)
	{
		// Deep Store rank 2 adds 200 percent: a base of 1000 becomes 1000 + 2000 = 3000.
		return plus(base, percentOf(base, effect(DEEP_STORE, rank)));
	}

	/** Items Bay Hands move per second. */
	public static int handsPerSecond(int rank)
	{
		return (int) effect(BAY_HANDS, rank);
	}

	/** Extra reach from Wide Reach. */
	public static int reachBonus(int rank)
	{
		return (int) effect(WIDE_REACH, rank);
	}

	/** Named players allowed: {@link #NAMED_BASE} plus Fellowship's effect. */
	public static int namedAllowed(int rank)
	{
		// Rank 2 allows 10 + 20 = 30 named players.
		return (int) plus(NAMED_BASE, effect(FELLOWSHIP, rank));
	}

	/** Experience earned per second, raised by the Well's percent. */
	public static long earnedPerSecond(int wellRank)
	{
		// Rank 3 adds 30 percent of 10, which is 3, giving 13 per second; percentOf floors, so
		// rank 1 adds exactly 1.
		return plus(EXPERIENCE_PER_SECOND, percentOf(EXPERIENCE_PER_SECOND, effect(WELL, wellRank)));
	}

	/** Aura's effect per second. */
	public static int auraPerSecond(int auraRank)
	{
		return (int) effect(AURA, auraRank);
	}

	// ── Teleportation ─────────────────────────────────────────────────

	/** The jump kinds, by {@code JUMP_*} index. */
	public static final List<String> JUMPS = List.of("planetary", "interplanetary", "dimensional");
	/**
	 * These indices line up with JUMPS, JUMP_ADDONS and JUMP_BASE and run from nearest to
	 * farthest, which mayJump relies on.
	 */
	public static final int JUMP_PLANETARY = 0;
	public static final int JUMP_INTERPLANETARY = 1;
	public static final int JUMP_DIMENSIONAL = 2;

	/** The addon each jump kind needs. */
	public static final List<String> JUMP_ADDONS = List.of(PLANETARY, INTERPLANETARY, DIMENSIONAL);

	/** Flat cost per jump, by kind. */
	public static final long[] JUMP_BASE = { 10_000, 1_000_000, 10_000_000 };

	/** Plus this much per block the jump travels. */
	public static final long JUMP_PER_BLOCK = 100;

	public static final String OVERWORLD = "minecraft:overworld";

	public static final int COLOURS = 16;
	public static final int FACES = 6;

	public static int nextColour(int colour)
	{
		// floorMod wraps both ends into 0..15: 15 becomes 0, and -2 becomes 15.
		return Math.floorMod(colour + 1, COLOURS);
	}

	/** The next face, cycling 0..5, then -1. */
	public static int nextFace(int face)
	{
		// Cycles 0, 1, ... 5, -1, 0: 5 and above go to -1, -1 goes to 0, and anything below -1
		// restarts at 0.
		return face >= FACES - 1 ? -1 : face < -1 ? 0 : face + 1;
	}

	/** The worlds of the xiao system: the Overworld, then the airless worlds. */
	public static final List<String> XIAO_SYSTEM = withFirst(OVERWORLD, MachineRules.AIRLESS_WORLDS);

	private static List<String> withFirst(String first, List<String> rest)
	{
		// The given world goes first and the result is read-only.
		final var out = new ArrayList<String>();
		out.add(first);
		out.addAll(rest);
		return Collections.unmodifiableList(out);
	}

	/** The systems, by name. */
	public static final Map<String, List<String>> SYSTEMS = Map.of("xiao_system", XIAO_SYSTEM);

	/** The system a world belongs to — or the world alone, which is its own. */
	public static String systemOf(String world)
	{
		// A world in no listed system is its own system, so two different such worlds never share
		// one.
		for (final var entry : SYSTEMS.entrySet())
			if (entry.getValue().contains(world)) return entry.getKey();
		return world;
	}

	/** The kind of a jump between two worlds: same world, same system, or otherwise. */
	public static int jumpKind(String from, String to)
	{
		// Same world is planetary and worlds in one system are interplanetary; a null world on
		// either side always falls through to dimensional.
		if (from != null && from.equals(to)) return JUMP_PLANETARY;
		if (from != null && to != null && systemOf(from).equals(systemOf(to))) return JUMP_INTERPLANETARY;
		return JUMP_DIMENSIONAL;
	}

	/** Every point owned by {@code keeper} other than {@code self}. */
	public static <P> List<P> listFor(List<P> points, Function<P, String> ownerOf, Function<P, String> idOf, String keeper, String self)
	{
		final var out = new ArrayList<P>();
		// A null list or keeper gives an empty list; a point whose id equals self is left out, so
		// a block never lists itself.
		if (points == null || keeper == null) return out;
		for (final var point : points)
			if (keeper.equals(ownerOf.apply(point)) && !idOf.apply(point).equals(self)) out.add(point);
		return out;
	}

	/** Whether a Record owns any teleport addon. */
	public static boolean isPoint(Record record)
	{
		// Because mayJump also accepts farther kinds, owning any one of the three teleport
		// families makes the block a point.
		return mayJump(record, JUMP_PLANETARY);
	}

	/** Whether a Record owns the addon for this jump kind or for a farther one. */
	public static boolean mayJump(Record record, int kind)
	{
		// A farther jump's addon covers the nearer kinds, so Dimensional alone allows a planetary
		// jump; a negative kind is read as planetary, and a kind past the end allows nothing.
		for (var k = Math.max(0, kind); k < JUMP_ADDONS.size(); k++)
			if (record.rank(JUMP_ADDONS.get(k)) > 0) return true;
		return false;
	}

	/** What a jump costs: the kind's base plus per-block cost, less Jump Thrift's percent; saturating. */
	public static long jumpCost(int kind, long distance, int thriftRank)
	{
		// An out-of-range kind is clamped to the nearest priced kind.
		final var k = Math.max(0, Math.min(JUMP_BASE.length - 1, kind));
		final var whole = plus(JUMP_BASE[k], times(JUMP_PER_BLOCK, Math.max(0, distance)));
		final var off = Math.min(100, effect(JUMP_THRIFT, thriftRank));
		// A planetary jump of 50 blocks at Jump Thrift rank 2: 10000 + 100 * 50 = 15000, less 20
		// percent, is 12000; at rank 10 the cost falls to 0.
		return percentOf(whole, 100 - off);
	}

	/** Blocks between two points in the horizontal plane, the larger of the two axis distances. */
	public static long distance(long x0, long z0, long x1, long z1)
	{
		// The larger axis distance, not the straight line: from (0, 0) to (30, -40) counts as 40
		// blocks.
		return Math.max(Math.abs(x1 - x0), Math.abs(z1 - z0));
	}
}
