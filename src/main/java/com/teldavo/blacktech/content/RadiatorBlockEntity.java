/*
 * Runs a radiator machine whose work is delegated to a RoomExchange built around this entity. On
 * each server tick the exchange reports as due, it reads, gives only while the machine is running,
 * then tells. Energy enters through one lazily exposed IEnergyStorage backed by exchange.energy,
 * offered on every side faces() accepts, and the stored amount is saved under ForgeEnergy. The
 * readout reports the exchange's status, energy, capacity, moved and heats, with two constant-zero
 * fields.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.items.ItemStackHandler;

/**
 * A radiator: an oxygen machine that works through a {@link RoomExchange}, takes energy
 * from any side and holds no items.
 */
public class RadiatorBlockEntity extends MachineBlockEntity implements OxygenMachine {

	static final String TAG_FORGE_ENERGY = "ForgeEnergy";

	private final RoomExchange exchange = new RoomExchange(this, true);
	/**
	 * Wrapper around the exchange's storage; it is invalidated with the other caps and rebuilt in
	 * reviveCaps, because an invalidated LazyOptional stays unusable.
	 */
	private LazyOptional<IEnergyStorage> energyCap =
			LazyOptional.of(() -> exchange.energy);

	public RadiatorBlockEntity(BlockPos pos, BlockState state) {
		super(BlackTechOxygen.Machine.RADIATOR.type(), pos, state);
	}

	@Override
	public String name() {
		return "radiator";
	}

	@Override
	protected MachineSides faces() {
		// Only the third MachineSides argument is set, a predicate that is true for every side;
		// the other three are null.
		return new MachineSides(null, null, side -> true, null);
	}

	@Override
	public MachineReadout readout() {
		// The two () -> 0L suppliers give a constant zero for those readout fields.
		return controlled(new MachineReadout(
				exchange::status, exchange.energy::energy, exchange.energy::capacity,
				() -> 0L, () -> 0L, exchange::moved, exchange::heats));
	}

	@Override
	public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
		return new OxygenMenu(BlackTechOxygen.Machine.RADIATOR, id, inventory, this);
	}

	@Override
	public void serverTick() {
		// Nothing happens without a level or until the exchange reports due.
		if (f_58857_ == null || !exchange.due()) {
			return;
		}
		exchange.read();
		// only gives while the machine is running
		if (running()) {
			exchange.give();
		}
		// Runs even when the machine is not running, so the exchange still reports after a tick in
		// which it gave nothing.
		exchange.tell();
	}

	@Override
	public void interact(Player player, InteractionHand hand) {
		exchange.interact(player);
	}

	@Override
	protected ItemStackHandler[] held() {
		// An empty array, since the radiator holds no items.
		return new ItemStackHandler[0];
	}

	@Override
	public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
		if (cap == ForgeCapabilities.ENERGY && takesEnergy(side)) {
			return energyCap.cast();
		}
		return super.getCapability(cap, side);
	}

	@Override
	public void invalidateCaps() {
		super.invalidateCaps();
		energyCap.invalidate();
	}

	@Override
	public void reviveCaps() {
		super.reviveCaps();
		energyCap = LazyOptional.of(() -> exchange.energy);
	}

	@Override
	protected void m_183515_(CompoundTag tag) {
		super.m_183515_(tag);
		// Energy is written only when above zero, so a drained radiator saves no ForgeEnergy
		// entry.
		if (exchange.energy.energy() > 0) {
			tag.m_128356_(TAG_FORGE_ENERGY, exchange.energy.energy());
		}
	}

	@Override
	public void m_142466_(CompoundTag tag) {
		super.m_142466_(tag);
		exchange.energy.set(tag.m_128454_(TAG_FORGE_ENERGY));
	}
}
