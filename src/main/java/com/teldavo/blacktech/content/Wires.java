/*
 * Answers wire and machine questions against a live level for each current index, and keeps
 * per-level counts of membership changes. wire, meets and carries read a block state through
 * WireBlock; offers and joins look at the machine or pipe on a neighbouring place. ground wraps
 * these, with oneStore, as a WireRules.Ground whose places are packed block positions and whose
 * faces are direction indices, so the WireRules grid walk reads the world through it. Current 1
 * goes to SpiritConduitBlock for change counts and offers, and only current 0 sees flue pipes.
 */
package com.teldavo.blacktech.content;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.energy.IEnergyStorage;

/**
 * The world's side of wiring: reads blocks and machines for any current. The pure part — what carries, what is
 * taken, whether a tap may open — lives in {@link WireRules}; this is the Level that answers it.
 */
public final class Wires
{
	private Wires()
	{
	}

	/** Each level's running count of membership changes per current. */
	private static final Map<ResourceKey<Level>, long[]> CHANGES = new HashMap<>();

	/** Counts a membership change on <code>current</code> in this level. */
	public static void changed(LevelAccessor level, int current)
	{
		// Current 1 is handed over before the checks below, so those checks never apply to it.
		if (current == 1)
		{
			// The spirit current keeps its own change count.
			SpiritConduitBlock.changed(level);
			return;
		}
		// Client-side levels, accessors that are not a Level, and indices outside the current list
		// are not counted.
		if (level == null || level.m_5776_() || !(level instanceof Level world)
			|| current < 0 || current >= WireRules.CURRENTS.size())
		{
			return;
		}
		CHANGES.computeIfAbsent(world.m_46472_(), key -> new long[WireRules.CURRENTS.size()])[current]++;
	}

	/** How many membership changes <code>current</code> has seen in this level. */
	public static long changedAt(Level level, int current)
	{
		if (current == 1)
		{
			return SpiritConduitBlock.changedAt(level);
		}
		if (level == null || current < 0 || current >= WireRules.CURRENTS.size())
		{
			return 0L;
		}
		long[] counts = CHANGES.get(level.m_46472_());
		// A level never counted reads 0 for every current.
		return counts == null ? 0L : counts[current];
	}

	/**
	 * @return The wire block a state offers to <code>current</code>, or {@code null} if it offers none.
	 */
	public static WireBlock wire(BlockState state, int current)
	{
		// Null when the state is null, is not a WireBlock, or is a wire that does not carry this
		// current; meets and carries rely on that to answer false.
		return state != null && state.m_60734_() instanceof WireBlock wire && wire.carriesCurrent(current) ? wire : null;
	}

	/** @return Whether {@code state} meets {@code face} with a wire run of <code>current</code>. */
	public static boolean meets(BlockState state, Direction face, int current)
	{
		WireBlock wire = wire(state, current);
		return wire != null && wire.meets(state, face);
	}

	/** @return Whether {@code state} runs <code>current</code> onward through {@code face}. */
	public static boolean carries(BlockState state, Direction face, int current)
	{
		WireBlock wire = wire(state, current);
		return wire != null && wire.carries(state, face);
	}

	/**
	 * Whether the machine at <code>entity</code> takes part in <code>current</code> from {@code face}.
	 */
	public static boolean offers(BlockEntity entity, Direction face, int current)
	{
		if (entity == null)
		{
			return false;
		}
		// Current 1 is spirit, 2 the immortal store and 3 any fluid handler on that face. Every
		// other index, 0 included, falls to the energy capability, whose presence and
		// receive/extract abilities WireRules.offered weighs.
		return switch (current)
		{
			case 1 -> SpiritConduitBlock.offersSpirit(entity, face);
			case 2 -> entity instanceof ImmortalStore store && store.offersImmortal(face);
			case 3 -> entity.getCapability(ForgeCapabilities.FLUID_HANDLER, face).isPresent();
			default ->
			{
				IEnergyStorage energy = entity.getCapability(ForgeCapabilities.ENERGY, face).orElse(null);
				yield WireRules.offered(energy != null, energy != null && energy.canReceive(), energy != null && energy.canExtract());
			}
		};
	}

	/**
	 * Whether a wire of <code>current</code> at {@code pos} reaches out toward {@code side}: a flue pipe there answers
	 * through {@link FluePipeBlock#opensTo}, otherwise {@link WireRules#armToward} decides from the wire or machine
	 * found there.
	 */
	public static boolean joins(BlockGetter level, BlockPos pos, Direction side, int current)
	{
		BlockPos other = pos.m_121945_(side);
		BlockState there = level.m_8055_(other);
		// Only current 0 asks a flue pipe, and it asks from the pipe's own side, the opposite of
		// side.
		if (current == 0 && there.m_60734_() instanceof FluePipeBlock)
		{
			return FluePipeBlock.opensTo(level, other, side.m_122424_());
		}
		WireBlock wire = there.m_60734_() instanceof WireBlock found ? found : null;
		// A wire there is judged by whether it carries the current and meets back toward pos; the
		// machine there is asked only when no wire stands on that place.
		return WireRules.armToward(
			wire != null,
			wire != null && wire.carriesCurrent(current),
			wire != null && wire.meets(there, side.m_122424_()),
			wire == null && offers(level.m_7702_(other), side.m_122424_(), current));
	}

	/**
	 * Whether two places belong to one store: the same place, or two loaded battery cells that both have a part and
	 * share the same grand battery corner.
	 */
	public static boolean oneStore(Level level, BlockPos place, BlockPos other)
	{
		// Equal places match even when unloaded or empty; otherwise both must be loaded before
		// their block entities are read.
		if (place.equals(other))
		{
			return true;
		}
		if (level == null || !level.m_46749_(place) || !level.m_46749_(other))
		{
			return false;
		}
		if (!(level.m_7702_(place) instanceof QiBatteryBlockEntity one
			&& level.m_7702_(other) instanceof QiBatteryBlockEntity two))
		{
			return false;
		}
		int onePart = one.part();
		int twoPart = two.part();
		// A part of 0 never joins a store.
		if (onePart == 0 || twoPart == 0)
		{
			return false;
		}
		// Each cell finds its grand battery corner from its own place and part, and matching
		// corners mean one battery.
		return GrandQiBattery.corner(place, onePart).equals(GrandQiBattery.corner(other, twoPart));
	}

	/**
	 * The world read for one <code>current</code>'s grid walk, with <code>takes</code> answering which machines take it.
	 */
	public static WireRules.Ground ground(Level level, int current, Takes takes)
	{
		// The view holds level, current and takes, and each call decodes a packed place and reads
		// the world afresh, so answers follow the level as it changes.
		return new WireRules.Ground()
		{
			public boolean loaded(long place)
			{
				return level.m_46749_(BlockPos.m_122022_(place));
			}

			public boolean wire(long place)
			{
				return Wires.wire(level.m_8055_(BlockPos.m_122022_(place)), current) != null;
			}

			public boolean carries(long place, int face)
			{
				return Wires.carries(level.m_8055_(BlockPos.m_122022_(place)), Direction.m_122376_(face), current);
			}

			public boolean meets(long place, int face)
			{
				return Wires.meets(level.m_8055_(BlockPos.m_122022_(place)), Direction.m_122376_(face), current);
			}

			public int grade(long place)
			{
				WireBlock wire = Wires.wire(level.m_8055_(BlockPos.m_122022_(place)), current);
				return wire == null ? 0 : wire.grade();
			}

			public boolean takes(long place, int face)
			{
				return takes.test(level.m_7702_(BlockPos.m_122022_(place)), Direction.m_122376_(face));
			}

			public boolean oneStore(long place, long other)
			{
				return Wires.oneStore(level, BlockPos.m_122022_(place), BlockPos.m_122022_(other));
			}

			public long step(long place, int face)
			{
				// Moves a packed place one block through the face without building a BlockPos.
				return BlockPos.m_121915_(place, Direction.m_122376_(face));
			}
		};
	}

	/** Whether a machine, asked at one face, takes the current a grid walk carries. */
	public interface Takes
	{
		boolean test(BlockEntity entity, Direction face);
	}
}
