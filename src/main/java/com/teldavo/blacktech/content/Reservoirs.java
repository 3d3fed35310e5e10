/*
 * Classifies blocks as formation kinds for FormationRules and keeps a record, for each level, of
 * every formed reservoir's box keyed by its controller. A controller calls read to measure its
 * shell in the current world. It passes the other reservoirs' boxes, taken from that record, to
 * FormationRules.shell. stand and fall add and remove a reservoir's box. All access to the shared
 * map goes through synchronized methods.
 */
package com.teldavo.blacktech.content;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Reservoir formation helpers: classifies blocks for {@link FormationRules}
 * and keeps, per level, the boxes of the reservoirs currently formed, so one
 * reservoir's shell read can take the others into account.
 */
public final class Reservoirs
{
	private Reservoirs() {}

	/** Ticks between rereads. */
	public static final int READ_TICKS = 20;

	/** Formed reservoirs per level, keyed by controller position; accessed only through synchronized methods. */
	private static final Map<Level, Map<BlockPos, FormationRules.Box>> FORMED = new WeakHashMap<>();

	/** The formation kind of a block: its part's kind, 1 for air, else 8. */
	public static int kind(BlockState state)
	{
		if (state.m_60734_() instanceof ReservoirPart part) return part.formationKind();
		// A block that is not a reservoir part is 1 if it is air, and 8 otherwise.
		return state.m_60795_() ? 1 : 8;
	}

	/** A {@link FormationRules.Blocks} over one level, classified by {@link #kind}; an unloaded position reads as 0. */
	public static FormationRules.Blocks blocks(Level level)
	{
		return (x, y, z) -> {
			BlockPos pos = new BlockPos(x, y, z);
			// An unloaded block reads as 0 without being loaded, so a shell that crosses a chunk
			// border that is not loaded is read as incomplete, not forced to load.
			if (!level.m_46749_(pos)) return 0;
			return kind(level.m_8055_(pos));
		};
	}

	/** The shell a controller at {@code controller}, faced {@code front}, reads in the level as it stands. */
	public static FormationRules.Shell read(Level level, BlockPos controller, Direction front)
	{
		// The shell is read inward from the controller, opposite its front. Only the X and Z steps
		// of that direction are passed on.
		Direction in = front.m_122424_();
		return FormationRules.shell(blocks(level),
				controller.m_123341_(), controller.m_123342_(), controller.m_123343_(), in.m_122429_(), in.m_122431_(),
				others(level, controller), MachineNumbers.reservoirReach);
	}

	/** Records that the controller at {@code controller} has formed {@code box}. */
	static synchronized void stand(Level level, BlockPos controller, FormationRules.Box box)
	{
		// The key is made immutable so that it keeps its coordinates. fall and others then match
		// it by equality.
		FORMED.computeIfAbsent(level, l -> new HashMap<>()).put(controller.m_7949_(), box);
	}

	/** Forgets the reservoir of the controller at {@code controller}. */
	static synchronized void fall(Level level, BlockPos controller)
	{
		Map<BlockPos, FormationRules.Box> standing = FORMED.get(level);
		// A level with no record, or a controller not in it, is a no-op.
		if (standing != null) standing.remove(controller);
	}

	/** The boxes of the other reservoirs formed in this level. */
	static synchronized List<FormationRules.Box> others(Level level, BlockPos controller)
	{
		Map<BlockPos, FormationRules.Box> standing = FORMED.get(level);
		List<FormationRules.Box> boxes = new ArrayList<>();
		// The list is always a new one, so callers may keep it or change it without touching the
		// shared map.
		if (standing == null) return boxes;
		for (var entry : standing.entrySet())
		{
			if (!entry.getKey().equals(controller)) boxes.add(entry.getValue());
		}
		return boxes;
	}
}
