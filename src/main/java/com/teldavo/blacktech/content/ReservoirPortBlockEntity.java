/*
 * Lets outside blocks push or pull Forge Energy through a reservoir port, passing every call on to
 * the linked ReservoirControllerBlockEntity, which holds the charge. The controller calls link and
 * unlink to set or clear the controller position and facing, and the block calls turned after a
 * toggle. Each of these goes through refresh, which swaps out the capability and wakes neighbours.
 * The controller is looked up again on every energy call, so an unloaded or unformed controller
 * makes the port act empty. Only the link is saved and loaded with the entity.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;

/**
 * The port's entity: exposes an {@link IEnergyStorage} on the side it faces
 * (and to unsided queries) while linked, relaying every call into the
 * {@link ReservoirControllerBlockEntity} that holds the charge.
 *
 * <p>One-way by construction: {@code canExtract} only while {@code GIVING},
 * {@code canReceive} only while taking.
 */
public class ReservoirPortBlockEntity extends BlockEntity
{
	private static final String TAG_CONTROLLER = "Controller";
	private static final String TAG_OUTWARD = "Outward";

	/** The controller this port belongs to, and the way it faces; both null until linked. */
	private BlockPos controller;
	private Direction outward;

	/** The storage seen from outside: a facade over the controller's store. */
	private final IEnergyStorage door = new IEnergyStorage()
	{
		@Override
		public int receiveEnergy(int maxReceive, boolean simulate)
		{
			ReservoirControllerBlockEntity reservoir = reservoir();
			// Taking only works while the port is not giving. Otherwise it moves 0 and leaves the
			// controller untouched, even when simulating.
			return reservoir != null && !gives() ? reservoir.take(maxReceive, simulate) : 0;
		}

		@Override
		public int extractEnergy(int maxExtract, boolean simulate)
		{
			ReservoirControllerBlockEntity reservoir = reservoir();
			return reservoir != null && gives() ? reservoir.give(maxExtract, simulate) : 0;
		}

		@Override
		public int getEnergyStored()
		{
			ReservoirControllerBlockEntity reservoir = reservoir();
			// The controller's figure is clamped to the int range. For example, a charge of
			// 3,000,000,000 reports 2147483647.
			return reservoir == null ? 0 : (int) Math.min(Integer.MAX_VALUE, reservoir.charge());
		}

		@Override
		public int getMaxEnergyStored()
		{
			ReservoirControllerBlockEntity reservoir = reservoir();
			return reservoir == null ? 0 : (int) Math.min(Integer.MAX_VALUE, reservoir.capacity());
		}

		@Override
		public boolean canExtract()
		{
			return gives() && reservoir() != null;
		}

		@Override
		public boolean canReceive()
		{
			return !gives() && reservoir() != null;
		}
	};

	private LazyOptional<IEnergyStorage> doorCap = LazyOptional.of(() -> door);

	public ReservoirPortBlockEntity(BlockPos pos, BlockState state)
	{
		super(BlackTechFormations.RESERVOIR_PORT_TYPE.get(), pos, state);
	}

	/** True while this port gives (`GIVING`), false while it takes. */
	public boolean gives()
	{
		BlockState state = m_58900_();
		// The hasProperty check lets a state without GIVING read as taking instead of failing.
		return state.m_61138_(ReservoirPortBlock.GIVING) && state.m_61143_(ReservoirPortBlock.GIVING);
	}

	/** The way this port faces, or null while it stands unlinked. */
	public Direction outward()
	{
		// Outward is reported only while a controller is set, so a stale facing never leaks out.
		return controller == null ? null : outward;
	}

	/** The linked controller, only while it is loaded and formed. */
	ReservoirControllerBlockEntity reservoir()
	{
		// isLoaded is checked first so that the lookup never loads the controller's chunk. An
		// unloaded, missing or unformed controller all give null, and the door then reports 0.
		if (f_58857_ == null || controller == null || !f_58857_.m_46749_(controller)) return null;
		return f_58857_.m_7702_(controller) instanceof ReservoirControllerBlockEntity reservoir && reservoir.formed() ? reservoir : null;
	}

	/** Links this port to the controller at {@code by}, facing {@code out}; a changed link renews the capability. */
	void link(BlockPos by, Direction out)
	{
		// On the first link controller is null, so the equals check fails and the link always goes
		// ahead. Relinking to the same place and facing does not refresh anything.
		if (by.equals(controller) && out == outward) return;
		// An immutable copy is stored, so a mutable position passed in by the caller cannot change
		// it later.
		controller = by.m_7949_();
		outward = out;
		refresh();
	}

	/** Unlinks this port if it belongs to the controller at {@code by}. */
	void unlink(BlockPos by)
	{
		if (controller == null || !controller.equals(by)) return;
		controller = null;
		outward = null;
		refresh();
	}

	/** The port's direction was toggled: renew the capability. */
	void turned()
	{
		refresh();
	}

	/**
	 * Marks the entity dirty, invalidates the old capability so holders drop
	 * it, and notifies the neighbours so they look again.
	 */
	private void refresh()
	{
		m_6596_();
		// The old LazyOptional is invalidated so cached holders drop it, and a fresh one is made.
		// A LazyOptional cannot be used again once it has been invalidated.
		invalidateCaps();
		reviveCaps();
		if (f_58857_ != null)
		{
			// Neighbours are told the block changed so that cables and machines ask for the
			// capability again on the current side.
			f_58857_.m_46672_(f_58858_, m_58900_().m_60734_());
		}
	}

	@Override
	public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side)
	{
		// The capability is offered only while linked, on the facing side or to unsided queries.
		// Direction is not checked here; the door's canExtract and canReceive enforce it.
		if (cap == ForgeCapabilities.ENERGY && controller != null && (side == null || side == outward)) return doorCap.cast();
		return super.getCapability(cap, side);
	}

	@Override
	public void invalidateCaps()
	{
		super.invalidateCaps();
		doorCap.invalidate();
	}

	@Override
	public void reviveCaps()
	{
		super.reviveCaps();
		doorCap = LazyOptional.of(() -> door);
	}

	@Override
	protected void m_183515_(CompoundTag tag)
	{
		super.m_183515_(tag);
		// Only a full link is saved. An unlinked port writes neither tag.
		if (controller != null && outward != null)
		{
			tag.m_128365_(TAG_CONTROLLER, NbtUtils.m_129224_(controller));
			tag.m_128405_(TAG_OUTWARD, outward.m_122411_());
		}
	}

	@Override
	public void m_142466_(CompoundTag tag)
	{
		super.m_142466_(tag);
		// Both tags must be present; otherwise both fields are cleared, so a loaded port is never
		// half linked. The facing is read back with the same 3D index it was written with.
		if (tag.m_128441_(TAG_CONTROLLER) && tag.m_128441_(TAG_OUTWARD))
		{
			controller = NbtUtils.m_129239_(tag.m_128469_(TAG_CONTROLLER));
			outward = Direction.m_122376_(tag.m_128451_(TAG_OUTWARD));
		}
		else
		{
			controller = null;
			outward = null;
		}
	}
}
