/*
 * Maps a works shape from WorksRules onto the world around a controller. at turns a shape place
 * into a world position by the controller's facing, holds reads the block there as a glyph, and
 * scan and ports run these over the whole shape. nudge asks nearby ShapeWatchers to look again.
 * outline and unmark pass marks to one shared consumer set by hooks, which starts as a no-op.
 */
package com.teldavo.blacktech.content;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The world's side of a works formation: which block stands at which place of a shape from {@link WorksRules}, turned
 * to a controller's facing. The pure part is {@link WorksRules}.
 *
 * <p>Outlines go through a consumer set by {@link #hooks}; without one nothing is outlined.
 */
public final class Works
{
	private Works()
	{
	}

	/** Where an outline goes. */
	private static Consumer<List<FormationGuide.Mark>> outliner = marks -> {};

	/** Points the outliner at the given consumer, or back at nothing when {@code null}. */
	public static void hooks(Consumer<List<FormationGuide.Mark>> outline)
	{
		// A null hook restores the no-op, so outliner is never null.
		outliner = outline == null ? marks -> {} : outline;
	}

	/** @return The world place of a shape place, relative to the controller and turned to its facing. */
	public static BlockPos at(BlockPos controller, Direction front, WorksRules.Place place)
	{
		Direction right = front.m_122428_();
		Direction back = front.m_122424_();
		// Steps place.right along the turn of front, place.back along its opposite and place.up
		// upward; facing north, back 2 and up 1 lands two blocks south and one up.
		return controller.m_5484_(right, place.right()).m_5484_(back, place.back()).m_6630_(place.up());
	}

	/** @return The glyph the block at {@code pos} stands for, or {@code '?'} for anything else. */
	public static char holds(Level level, BlockPos pos)
	{
		BlockState state = level.m_8055_(pos);
		// Air reads '.', matching the open places of a shape.
		if (state.m_60795_())
		{
			return '.';
		}
		Block block = state.m_60734_();
		// Each registry entry is checked for presence before get, so an unregistered block is
		// passed over instead of read.
		if (BlackTechLines.WORKS_CASING.isPresent() && block == BlackTechLines.WORKS_CASING.get())
		{
			return '#';
		}
		if (BlackTechLines.WORKS_PORT.isPresent() && block == BlackTechLines.WORKS_PORT.get())
		{
			return 'P';
		}
		// The duplex port reads 'P' as well, so shapes cannot tell the two port kinds apart.
		if (BlackTechLines.WORKS_DUPLEX_PORT.isPresent() && block == BlackTechLines.WORKS_DUPLEX_PORT.get())
		{
			return 'P';
		}
		if (BlackTechDecor.COILED_MACHINE_CASING.isPresent() && block == BlackTechDecor.COILED_MACHINE_CASING.get())
		{
			return 'K';
		}
		if (BlackTechDecor.VENTED_MACHINE_CASING.isPresent() && block == BlackTechDecor.VENTED_MACHINE_CASING.get())
		{
			return 'V';
		}
		if (block instanceof ChamberShell shell)
		{
			return shell.glass() ? 'G' : 'H';
		}
		if (block instanceof PoweredDoorBlock)
		{
			return 'D';
		}
		// Any other block, a wrong casing included, reads '?'.
		return '?';
	}

	/** Reads a formation of <code>kind</code> around a controller facing {@code front}. */
	public static WorksRules.Found scan(Level level, BlockPos controller, String kind, Direction front)
	{
		return WorksRules.check(WorksRules.shape(kind), place -> holds(level, at(controller, front, place)));
	}

	/**
	 * The places of a formation of <code>kind</code> where the shape asks for casing and a port stands instead; a
	 * kind with no shape has none.
	 */
	public static List<BlockPos> ports(Level level, BlockPos controller, String kind, Direction front)
	{
		List<BlockPos> out = new ArrayList<>();
		String[][] shape = WorksRules.shape(kind);
		if (shape == null)
		{
			return out;
		}
		for (WorksRules.Place place : WorksRules.places(shape))
		{
			BlockPos pos = at(controller, front, place);
			// Only places asking for casing count, so a 'P' where the shape wants something else
			// is not collected.
			if (place.asks() == '#' && holds(level, pos) == 'P')
			{
				out.add(pos);
			}
		}
		return out;
	}

	/**
	 * Tells every shape watcher within {@link WorksRules#REACH} of {@code around} to read its formation again.
	 */
	public static void nudge(Level level, BlockPos around)
	{
		if (level == null || level.m_5776_())
		{
			return;
		}
		int reach = WorksRules.REACH;
		// Walks a cube 2 * REACH + 1 blocks wide, centred on around.
		for (BlockPos pos : BlockPos.m_121940_(around.m_7918_(-reach, -reach, -reach), around.m_7918_(reach, reach, reach)))
		{
			if (level.m_7702_(pos) instanceof ShapeWatcher controller)
			{
				controller.lookAgain();
			}
		}
	}

	/** Clears the outline. */
	public static void unmark()
	{
		outliner.accept(List.of());
	}

	/**
	 * Outlines a formation: every place the shape asks a block at, and any open place that is wrong, with the wrong
	 * places marked as such.
	 */
	public static void outline(BlockPos controller, Direction front, String kind, WorksRules.Found found)
	{
		String[][] shape = WorksRules.shape(kind);
		if (shape == null)
		{
			return;
		}
		List<FormationGuide.Mark> marks = new ArrayList<>();
		for (WorksRules.Place place : WorksRules.places(shape))
		{
			// Open places are marked only when wrong, so a correct formation outlines just the
			// places that want a block.
			if (place.asks() != '.' || found.wrong().contains(place))
			{
				marks.add(FormationGuide.Mark.block(at(controller, front, place), found.wrong().contains(place)));
			}
		}
		outliner.accept(marks);
	}
}
