/*
 * Holds one gas at a time in a single store. It fills through the faces other than its front and,
 * on each running tick, pushes up to speed(1000, grade) out through the front. The amount pushed
 * is kept in gaveLast, which drives status and, through quiet, the light. The store's wanted gas
 * is cycled by nextTakes and saved by name. The amount is saved under one key per gas id from 1 to
 * 6, and load rebuilds the store from the first positive key.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.items.ItemStackHandler;

/**
 * The holding tank: one gas store bolted into a block.
 *
 * <p>It takes gas on the sides other than its front and pushes it out through the front.
 */
public class OxygenTankBlockEntity extends MachineBlockEntity implements OxygenMachine {

	static final String TAG_OXYGEN = "Oxygen";
	static final String TAG_HYDROGEN = "Hydrogen";
	static final String TAG_RAW_AIR = "RawAir";
	static final String TAG_NITROGEN = "Nitrogen";
	static final String TAG_ARGON = "Argon";
	static final String TAG_CARBON_DIOXIDE = "CarbonDioxide";
	static final String TAG_TAKES = "Takes";

	/**
	 * Starts with gas id 0; load also passes 0 when nothing was saved.
	 */
	private final GasStore store = new GasStore(0, () -> OxygenRules.store(100000L, machineGrade()), this::m_6596_);

	/** the amount pushed out on the last tick */
	private long gaveLast;

	private int quiet = 40;

	private final GasStore.Faces inlet;
	private final GasStore.Faces outlet;
	private final GasStore.Faces both;
	private LazyOptional<IFluidHandler> inletCap;
	private LazyOptional<IFluidHandler> outletCap;
	private LazyOptional<IFluidHandler> bothCap;

	public OxygenTankBlockEntity(BlockPos pos, BlockState state) {
		super(BlackTechOxygen.Machine.TANK.type(), pos, state);
		// One store shared by three handlers: inlet only takes, outlet only gives, and both does
		// both.
		GasStore[] stores = { store };
		final boolean[] mine = { true };
		final boolean[] not = { false };
		inlet = new GasStore.Faces(stores, mine, not, this::running);
		outlet = new GasStore.Faces(stores, not, mine, this::running);
		both = new GasStore.Faces(stores, mine, mine, this::running);
		inletCap = LazyOptional.of(() -> inlet);
		outletCap = LazyOptional.of(() -> outlet);
		bothCap = LazyOptional.of(() -> both);
	}

	@Override
	public String name() {
		return "oxygen_tank";
	}

	/** the tank's one store */
	public GasStore store() {
		return store;
	}

	/** the tank's handler that both takes and gives */
	public IFluidHandler handler() {
		// Returns the handler itself rather than a LazyOptional, so invalidateCaps does not affect
		// it.
		return both;
	}

	/** what the tank is doing */
	int status() {
		// An empty store wins; otherwise the code depends on whether the last tick pushed
		// anything.
		if (store.amount() <= 0) {
			return 100;
		}
		return gaveLast > 0 ? 102 : 101;
	}

	/** the gas the tank is set to take */
	public int takes() {
		return store.wanted();
	}

	public void nextTakes() {
		// m_6596_ follows so the changed wanted gas is not left unrecorded.
		store.want(OxygenRules.nextTankTakes(store.wanted()));
		m_6596_();
	}

	@Override
	public MachineReadout readout() {
		return controlled(new MachineReadout(this::status, store::amount, store::capacity,
				() -> 0L, () -> 0L, store::fluid, () -> OxygenRules.pack(store.wanted(), OxygenRules.speed(1000L, machineGrade()))));
	}

	public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
		return new OxygenMenu(BlackTechOxygen.Machine.TANK, id, inventory, this);
	}

	@Override
	public void serverTick() {
		long given = 0;
		if (running()) {
			int front = front().m_122411_();
			// Only faces where givesFront holds receive gas, capped at one rate's worth per tick.
			given = store.push(f_58857_, f_58858_, face -> OxygenRules.givesFront(face, front), OxygenRules.speed(1000L, machineGrade()));
		}
		// Stays 0 when not running, so status reads 101 for a non-empty stopped tank.
		gaveLast = given;
		quiet = MachineRules.quietAfter(given > 0, quiet);
		light(MachineRules.lit(quiet));
		chime(store.amount(), store.capacity());
	}

	@Override
	public void interact(Player player, InteractionHand hand) {
		if (store.amount() <= 0) {
			say(player, "oxygen_tank.empty", figure(store.capacity()));
			return;
		}
		say(player, "oxygen_tank.holds", figure(store.amount()), figure(store.capacity()), Component.m_237115_(OxygenMenu.gasKey(store.fluid())));
	}

	@Override
	protected ItemStackHandler[] held() {
		return new ItemStackHandler[0];
	}

	@Override
	protected int fluidShows(boolean gas, Direction side) {
		if (!gas) {
			return 0;
		}
		int face = OxygenMachine.face(side);
		int front = front().m_122411_();
		return FaceRules.show(OxygenRules.takesButFront(face, front), OxygenRules.givesFront(face, front));
	}

	@Override
	public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
		// Only the fluid capability is handled here; every other capability goes to super.
		if (cap == ForgeCapabilities.FLUID_HANDLER) {
			if (side == null) {
				return bothCap.cast();
			}
			// givesFront is checked first, so a face matching both gets the outlet.
			int face = OxygenMachine.face(side);
			int front = front().m_122411_();
			if (OxygenRules.givesFront(face, front)) {
				return outletCap.cast();
			}
			if (OxygenRules.takesButFront(face, front)) {
				return inletCap.cast();
			}
		}
		return super.getCapability(cap, side);
	}

	@Override
	public void invalidateCaps() {
		super.invalidateCaps();
		inletCap.invalidate();
		outletCap.invalidate();
		bothCap.invalidate();
	}

	@Override
	public void reviveCaps() {
		super.reviveCaps();
		inletCap = LazyOptional.of(() -> inlet);
		outletCap = LazyOptional.of(() -> outlet);
		bothCap = LazyOptional.of(() -> both);
	}

	@Override
	protected void m_183515_(CompoundTag tag) {
		super.m_183515_(tag);
		// Gas ids 1 to 6 map to the six keys in this order; the load's array must keep the same
		// order.
		if (store.amountOf(1) > 0) {
			tag.m_128356_(TAG_OXYGEN, store.amountOf(1));
		}
		if (store.amountOf(2) > 0) {
			tag.m_128356_(TAG_HYDROGEN, store.amountOf(2));
		}
		if (store.amountOf(3) > 0) {
			tag.m_128356_(TAG_RAW_AIR, store.amountOf(3));
		}
		if (store.amountOf(4) > 0) {
			tag.m_128356_(TAG_NITROGEN, store.amountOf(4));
		}
		if (store.amountOf(5) > 0) {
			tag.m_128356_(TAG_ARGON, store.amountOf(5));
		}
		if (store.amountOf(6) > 0) {
			tag.m_128356_(TAG_CARBON_DIOXIDE, store.amountOf(6));
		}
		// The wanted gas is stored by its name, and only when it is not 0.
		if (store.wanted() != 0) {
			tag.m_128359_(TAG_TAKES, OxygenRules.gasName(store.wanted()));
		}
	}

	@Override
	public void m_142466_(CompoundTag tag) {
		super.m_142466_(tag);
		// Array index i holds gas id 1 + i, matching the save's mapping.
		long[] amounts = {
				tag.m_128454_(TAG_OXYGEN), tag.m_128454_(TAG_HYDROGEN),
				tag.m_128454_(TAG_RAW_AIR), tag.m_128454_(TAG_NITROGEN),
				tag.m_128454_(TAG_ARGON), tag.m_128454_(TAG_CARBON_DIOXIDE) };
		int gas = 0;
		long amount = 0;
		// the first saved gas with an amount is the one held
		for (int i = 0; i < amounts.length && amount <= 0; i++) {
			// The loop stops once amount is positive. For example, with oxygen 0, hydrogen 0 and
			// raw air 250, it ends at i = 2, so gas is 3 and amount is 250. If nothing is
			// positive, gas ends at 6 with amount 0, which is why the load passes 0 instead.
			amount = amounts[i];
			gas = 1 + i;
		}
		store.load(amount > 0 ? gas : 0, amount);
		// Turned back from the saved name into an id by OxygenRules.gas.
		store.want(OxygenRules.gas(tag.m_128461_(TAG_TAKES)));
	}
}
