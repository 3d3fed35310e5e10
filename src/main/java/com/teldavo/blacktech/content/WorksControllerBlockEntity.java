/*
 * Keeps a controller's formation state in step with the world on the server tick. Every tick
 * advances a 20-step clock; when WorksRules.due agrees, from the clock and whether a look was
 * asked for, it rescans, serves or releases ports and records whether the formation stands. The
 * ports list is its only memory of which ports were served, so releases on a break or on removal
 * go through it.
 */
package com.teldavo.blacktech.content;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The controller of a works formation. It reads its formation again when told to ({@link ShapeWatcher}) or when
 * {@link WorksRules#due} says so, serves the ports standing in a whole formation
 * ({@link WorksPortBlockEntity#serve}) and releases them when they leave it or the controller goes ({@link #m_7651_}).
 */
public class WorksControllerBlockEntity extends LineMachineBlockEntity implements ShapeWatcher
{
	/** Whether the formation around it was whole at the last look. */
	private boolean formed;
	/** A tick counter running from 0 to 19. */
	private int clock;
	/** Whether a new look was asked for. Starts set, so the first tick looks. */
	private boolean told = true;
	/** The ports served at the last look. */
	private List<BlockPos> ports = List.of();

	public WorksControllerBlockEntity(BlockPos pos, BlockState state)
	{
		super(BlackTechLines.WORKS_CONTROLLER.get(), pos, state);
	}

	@Override
	public String name()
	{
		return "works_controller";
	}

	@Override
	protected boolean formed()
	{
		// Hands the result of the last look to LineMachineBlockEntity.
		return formed;
	}

	/** @return Whether the formation around the controller was whole at the last look. */
	public final boolean whole()
	{
		return formed;
	}

	/** Asks for a new look on a coming tick. */
	@Override
	public final void lookAgain()
	{
		told = true;
	}

	@Override
	public void serverTick()
	{
		clock = (clock + 1) % 20;
		if (f_58857_ != null && WorksRules.due(clock, told))
		{
			// Cleared before look runs, so a request raised during the look still brings another.
			told = false;
			look();
		}
		super.serverTick();
	}

	/**
	 * Scans the formation, releases ports no longer in it, serves the ports in it, and marks the entity changed when
	 * the formation's state flips.
	 */
	private void look()
	{
		WorksRules.Found found = Works.scan(f_58857_, f_58858_, kind(), front());
		boolean now = found.formed();
		// only a whole formation has ports; a broken one releases all it had
		List<BlockPos> foundPorts = now ? Works.ports(f_58857_, f_58858_, kind(), front()) : List.of();
		for (BlockPos pos : ports)
		{
			if (!foundPorts.contains(pos) && f_58857_.m_7702_(pos) instanceof WorksPortBlockEntity port)
			{
				port.release(f_58858_);
			}
		}
		for (BlockPos pos : foundPorts)
		{
			if (f_58857_.m_7702_(pos) instanceof WorksPortBlockEntity port)
			{
				port.serve(f_58858_);
			}
		}
		// Copied so the stored list does not share the list Works returned.
		ports = List.copyOf(foundPorts);
		if (now != formed)
		{
			formed = now;
			// Marked changed only on a flip, not on every look.
			m_6596_();
		}
	}

	/** Releases every port served at the last look before the entity goes. */
	@Override
	public void m_7651_()
	{
		if (f_58857_ != null && !f_58857_.m_5776_())
		{
			for (BlockPos pos : ports)
			{
				if (f_58857_.m_7702_(pos) instanceof WorksPortBlockEntity port)
				{
					port.release(f_58858_);
				}
			}
		}
		super.m_7651_();
	}
}
