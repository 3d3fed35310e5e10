/*
 * Builds the room cooler's block entity on MachineBlockEntity and hands all climate work to a
 * RoomClimate set to cool. Its server tick runs the climate's reread cycle. The climate's
 * GasEnergy store is offered as the Forge Energy capability on the faces that take energy. The
 * readout, menu and chat messages draw their figures from the same climate object. Only the stored
 * energy is saved beyond what the base class saves.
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
 * The room cooler: cools the sealed room it stands in, paid for from its
 * {@link GasEnergy} store. It holds no items.
 */
public class RoomCoolerBlockEntity extends MachineBlockEntity implements OxygenMachine
{
	static final String TAG_FORGE_ENERGY = "ForgeEnergy";

	/**
	 * True selects cooling in RoomClimate.
	 */
	private final RoomClimate climate = new RoomClimate(this, true);

	/** The energy capability, offered on the faces that take energy. */
	private LazyOptional<IEnergyStorage> energyCap = LazyOptional.of(() -> climate.energy);

	public RoomCoolerBlockEntity(BlockPos pos, BlockState state)
	{
		super(BlackTechOxygen.Machine.COOLER.type(), pos, state);
	}

	@Override
	public String name()
	{
		return "room_cooler";
	}

	/** Energy is taken on every face. */
	@Override
	protected MachineSides faces()
	{
		return new MachineSides(null, null, side -> true, null);
	}

	@Override
	public MachineReadout readout()
	{
		// Two readout slots that the cooler does not use are fixed at 0.
		return controlled(new MachineReadout(climate::status, climate.energy::energy,
				climate.energy::capacity, () -> 0L, () -> 0L, climate::given, climate::heat));
	}

	@Override
	public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player)
	{
		return new OxygenMenu(BlackTechOxygen.Machine.COOLER, id, inventory, this);
	}

	@Override
	public void serverTick()
	{
		// climate.due must run every tick even between rereads, because it also ticks the energy
		// store. Without a level, neither happens.
		if (f_58857_ == null || !climate.due()) return;
		climate.read();
		// The room is read and reported even while stopped, so status and the lamp stay current,
		// but energy is spent only while running.
		if (running()) climate.give();
		climate.tell();
	}

	@Override
	public void interact(Player player, InteractionHand hand)
	{
		climate.interact(player);
	}

	@Override
	protected ItemStackHandler[] held()
	{
		return new ItemStackHandler[0];
	}

	@Override
	public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side)
	{
		// takesEnergy checks the side against the filter returned by faces.
		if (cap == ForgeCapabilities.ENERGY && takesEnergy(side)) return energyCap.cast();
		return super.getCapability(cap, side);
	}

	@Override
	public void invalidateCaps()
	{
		super.invalidateCaps();
		energyCap.invalidate();
	}

	@Override
	public void reviveCaps()
	{
		super.reviveCaps();
		// A new optional replaces the invalidated one, so the capability can be handed out again
		// after reviving.
		energyCap = LazyOptional.of(() -> climate.energy);
	}

	@Override
	protected void m_183515_(CompoundTag tag)
	{
		super.m_183515_(tag);
		// An empty store writes no tag.
		if (climate.energy.energy() > 0) tag.m_128356_(TAG_FORGE_ENERGY, climate.energy.energy());
	}

	@Override
	public void m_142466_(CompoundTag tag)
	{
		super.m_142466_(tag);
		// A missing tag reads as 0, so an empty store loads back empty.
		climate.energy.set(tag.m_128454_(TAG_FORGE_ENERGY));
	}
}
