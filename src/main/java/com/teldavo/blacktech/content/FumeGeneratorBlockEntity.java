/*
 * Keeps a fume store and an energy buffer, and each server tick turns fume into Forge Energy and
 * hands it to neighbouring energy receivers. Fume arrives only through takeFume from any face
 * while the machine runs, capped by a capacity that depends on grade. serverTick ticks the buffer,
 * then burns according to FumeRules, refills the buffer and pushes energy out. It finally records
 * last-tick figures that status() and readout() show in FumeMenu. The energy buffer is also
 * exposed as a Forge capability on null and energy-giving faces, and the two stores are saved and
 * loaded from NBT.
 */
package com.teldavo.blacktech.content;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.items.ItemStackHandler;

/**
 * The generator that burns stored fume into Forge Energy and pushes it to its neighbours.
 */
public class FumeGeneratorBlockEntity extends MachineBlockEntity implements FumeTaker {
	static final String TAG_FORGE_ENERGY = "ForgeEnergy";
	static final String TAG_FUME = "Fume";

	/**
	 * Store size and push limit are suppliers, so a grade or overclock change takes effect on the
	 * next use without rebuilding the buffer.
	 */
	private final GasEnergy energy = GasEnergy.giving(
			() -> FumeRules.generatorFeStore(machineGrade()), () -> FumeRules.generatorPush(machineGrade(), overclock()),
			this::running, this::m_6596_);
	/** The fume stored. */
	private long fume;

	/** The fume burned last tick. */
	private long burntLast;

	/** The energy made last tick. */
	private long madeLast;

	/**
	 * Counts down or resets through MachineRules.quietAfter each tick and drives the light,
	 * starting at 40.
	 */
	private int quiet = 40;

	private LazyOptional<IEnergyStorage> energyCap = LazyOptional.of(() -> energy);

	public FumeGeneratorBlockEntity(BlockPos pos, BlockState state) {
		super(BlackTechFumes.FUME_GENERATOR_TYPE.get(), pos, state);
	}

	@Override
	public String name() {
		return "fume_generator";
	}

	@Override
	public Component m_5446_() {
		return m_58900_().m_60734_().m_49954_();
	}

	@Override
	protected boolean overclockable() {
		return true;
	}

	@Override
	protected MachineSides faces() {
		return new MachineSides(null, null, null, side -> true);
	}

	long fumeCapacity() {
		return FumeRules.generatorFumeStore(machineGrade());
	}

	int status() {
		return FumeRules.generatorStatus(burntLast, fume, energy.room());
	}

	@Override
	public MachineReadout readout() {
		return controlled(new MachineReadout(this::status, energy::energy, energy::capacity,
				() -> fume, this::fumeCapacity, () -> burntLast,
				() -> OxygenRules.pack(madeLast, FumeRules.generatorPercent(machineGrade()))));
	}

	@Override
	public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
		return new FumeMenu(BlackTechFumes.FUME_GENERATOR_MENU.get(), "fume_generator", id, inventory, this);
	}

	@Override
	public boolean takesFume(Direction from) {
		/*
		 * Fume is taken on every face.
		 */
		return from != null;
	}

	@Override
	public long takeFume(Direction from, long offered) {
		// Refuses everything while stopped, from an unknown face, or for non-positive offers, and
		// returns 0 so the giver keeps its fume.
		if (!running() || from == null || offered <= 0) return 0;

		// Takes the smaller of the offer and the room MachineRules reports. With 500 offered and a
		// room of 200, it takes 200 and returns 200.
		long taken = Math.min(offered, MachineRules.room(fume, fumeCapacity()));
		if (taken <= 0) return 0;

		fume += taken;
		m_6596_();
		return taken;
	}

	@Override
	public void serverTick() {
		// The buffer ticks every tick, even when the machine is not running.
		energy.tick();

		long burnt = 0, made = 0;
		// When not running, burnt and made stay 0, so the last-tick figures and the status drop to
		// zero on that tick.
		if (running()) {
			FumeRules.Burnt result = FumeRules.burn(fume, machineGrade(), energy.room(), overclock());
			burnt = result.fume();

			if (burnt > 0) {
				made = result.fe();
				// Clamped at zero in case FumeRules reports more fume burned than is stored.
				fume = Math.max(0, fume - burnt);
				energy.set(energy.energy() + made);
				m_6596_();
			}
			// Pushing happens on every running tick, so stored energy keeps draining to neighbours
			// even when no fume is burned.
			push();
		}

		burntLast = burnt;
		madeLast = made;
		// Updated before light() so the lamp reflects this tick's burn.
		quiet = MachineRules.quietAfter(burnt > 0, quiet);

		light(MachineRules.lit(quiet));
		chime(energy.energy(), energy.capacity());
	}

	boolean push() {
		// Nothing is pushed before the entity has a level or while the buffer is empty.
		if (f_58857_ == null || energy.energy() <= 0) return false;

		List<MachineRules.Taker> takers = new ArrayList<>(Direction.values().length);
		for (Direction side : Direction.values()) {
			if (!givesEnergy(side)) continue;

			BlockEntity neighbour = f_58857_.m_7702_(f_58858_.m_121945_(side));
			if (neighbour == null) continue;

			IEnergyStorage taker = neighbour.getCapability(ForgeCapabilities.ENERGY, side.m_122424_())
					.orElse(null);
			// Only neighbours whose capability exists on the facing side and accepts energy are
			// offered; receiveEnergy with false commits the transfer.
			if (taker != null && taker.canReceive())
				takers.add(offered -> taker.receiveEnergy(offered, false));
		}
		if (takers.isEmpty()) return false;

		// MachineRules.push hands out at most what is stored and what the budget allows. The
		// amount actually given is then charged to both the budget and the store.
		long given = MachineRules.push(energy.energy(), energy.budget(), takers);
		energy.spendBudget(given);
		energy.set(energy.energy() - given);
		return given > 0;
	}

	@Override
	public void interact(Player player, InteractionHand hand) {
		say(player, "fume_generator.stores", figure(fume), figure(energy.energy()));
	}

	@Override
	protected ItemStackHandler[] held() {
		return new ItemStackHandler[0];
	}

	@Override
	public <T> LazyOptional<T> getCapability(Capability<T> capability, Direction facing) {
		// A null face is always served, and a real face only if it gives energy; every other
		// request goes to the parent.
		if (capability == ForgeCapabilities.ENERGY && (facing == null || givesEnergy(facing)))
			return energyCap.cast();

		return super.getCapability(capability, facing);
	}

	@Override
	public void invalidateCaps() {
		super.invalidateCaps();
		energyCap.invalidate();
	}

	@Override
	public void reviveCaps() {
		super.reviveCaps();
		// A fresh LazyOptional is needed because the one invalidated in invalidateCaps stays
		// invalid.
		energyCap = LazyOptional.of(() -> energy);
	}

	@Override
	protected void m_183515_(CompoundTag tag) {
		super.m_183515_(tag);

		// Zero values are not written at all.
		if (energy.energy() > 0) tag.m_128356_(TAG_FORGE_ENERGY, energy.energy());
		if (fume > 0) tag.m_128356_(TAG_FUME, fume);
	}

	@Override
	public void m_142466_(CompoundTag tag) {
		super.m_142466_(tag);

		// Unlike fume, the energy value read here is passed to the buffer without a clamp in this
		// method.
		energy.set(tag.m_128454_(TAG_FORGE_ENERGY));

		/*
		 * Kept between zero and the store's capacity.
		 */
		fume = MachineRules.clamp(Math.max(0, tag.m_128454_(TAG_FUME)), fumeCapacity());
	}
}
