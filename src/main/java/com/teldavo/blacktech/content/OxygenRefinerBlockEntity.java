/*
 * Turns raw air into four separate gas stores using energy, then pushes those gases out through
 * the front face. Each server tick runs energy.tick; while running, it asks OxygenRules.refine for
 * one step and applies what comes back: the energy cost, the new work value, the raw air spent and
 * the yield for each store. That step is given the raw amount, the saved work, each kept store's
 * free room, the stored energy and the grade. The inlet, outlet and all handlers share one array
 * of five stores, raw first, so the handlers, the save and the load agree on which index is which
 * gas. Handlers are chosen per side relative to the front and rebuilt by reviveCaps after
 * invalidateCaps.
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
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.items.ItemStackHandler;

/**
 * The oxygen refinery: a machine that breaks raw air into four gases.
 *
 * <p>Raw air goes in; oxygen, nitrogen, argon and carbon dioxide are kept in their own
 * stores and pushed out through the front, the fullest store first.
 */
public class OxygenRefinerBlockEntity extends MachineBlockEntity implements OxygenMachine, OxygenMachine.FourGases {

	static final String TAG_FORGE_ENERGY = "ForgeEnergy";
	static final String TAG_RAW_AIR = "RawAir";
	static final String TAG_WORK = "Work";
	static final String TAG_OXYGEN = "Oxygen";
	static final String TAG_NITROGEN = "Nitrogen";
	static final String TAG_ARGON = "Argon";
	static final String TAG_CARBON_DIOXIDE = "CarbonDioxide";

	/**
	 * Capacity and rate are suppliers, so they follow machineGrade on every read rather than the
	 * grade at construction.
	 */
	private final GasEnergy energy = GasEnergy.taking(
			() -> OxygenRules.store(10000L, machineGrade()),
			() -> OxygenRules.speed(1000L, machineGrade()),
			this::running, this::m_6596_);

	/**
	 * Gas id 3 here is the same id the load passes when restoring raw air.
	 */
	private final GasStore raw = new GasStore(3, () -> OxygenRules.store(10000L, machineGrade()), this::m_6596_);
	/**
	 * Index k lines up with REFINED, REFINED_STORES, REFINED_SHARES and the made() array of a
	 * refine step. The constructor, the save and interact index 0 to 3 directly, so REFINED must
	 * hold at least four entries.
	 */
	private final GasStore[] kept = new GasStore[OxygenRules.REFINED.length];
	/** progress of the refine in progress */
	private long work;

	/** whether the last tick refined */
	private boolean refinedLast;
	/**
	 * Fed back through MachineRules.quietAfter every tick, and the light is derived from it.
	 */
	private int quiet = 40;

	private final GasStore.Faces inlet;
	private final GasStore.Faces outlet;
	private final GasStore.Faces all;
	/**
	 * Not final because reviveCaps replaces these after invalidateCaps.
	 */
	private LazyOptional<IFluidHandler> inletCap;
	private LazyOptional<IFluidHandler> outletCap;
	private LazyOptional<IFluidHandler> allCap;
	private LazyOptional<IEnergyStorage> energyCap = LazyOptional.of(() -> energy);

	public OxygenRefinerBlockEntity(BlockPos pos, BlockState state) {
		super(BlackTechOxygen.Machine.REFINER.type(), pos, state);
		for (int k = 0; k < kept.length; k++) {
			// Copied to a final local so each lambda captures this store's base size; the loop
			// variable k cannot be captured.
			final long room = OxygenRules.REFINED_STORES[k];
			kept[k] = new GasStore(OxygenRules.REFINED[k], () -> OxygenRules.store(room, machineGrade()), this::m_6596_);
		}
		// The three flag arrays are parallel to this one: index 0, the raw store, only takes, and
		// indexes 1 to 4, the kept stores, only give.
		GasStore[] stores = { raw, kept[0], kept[1], kept[2], kept[3] };
		final boolean[] takesRaw = { true, false, false, false, false };
		final boolean[] givesKept = { false, true, true, true, true };
		final boolean[] none = { false, false, false, false, false };
		inlet = new GasStore.Faces(stores, takesRaw, none, this::running);
		outlet = new GasStore.Faces(stores, none, givesKept, this::running, true);
		all = new GasStore.Faces(stores, takesRaw, givesKept, this::running, true);
		inletCap = LazyOptional.of(() -> inlet);
		outletCap = LazyOptional.of(() -> outlet);
		allCap = LazyOptional.of(() -> all);
	}

	@Override
	public String name() {
		return "oxygen_refiner";
	}

	@Override
	protected MachineSides faces() {
		// energy is taken on every side
		return new MachineSides(null, null, side -> true, null);
	}

	@Override
	public long keptFigure(int store) {
		// An index outside the kept stores reads as 0 instead of throwing.
		if (store < 0 || store >= kept.length) {
			return 0;
		}
		return OxygenRules.pack(kept[store].amount(), kept[store].capacity());
	}

	/**
	 * Free room per kept store, in kept order, which is the order refine and status index by.
	 */
	private long[] rooms() {
		long[] rooms = new long[kept.length];
		for (int k = 0; k < kept.length; k++) {
			rooms[k] = kept[k].room();
		}
		return rooms;
	}

	/** what the refiner is doing */
	int status() {
		int grade = machineGrade();
		// Checks run in a fixed order and the first failing one picks the code. For example, with
		// 500 raw air and also too little energy, the result is 118, because the raw check comes
		// before the energy check.
		if (refinedLast) {
			return 117;
		}
		if (raw.amount() < 1000L) {
			return 118;
		}
		long[] rooms = rooms();
		for (int k = 0; k < kept.length; k++) {
			// each store needs room for its share
			if (rooms[k] < OxygenRules.REFINED_SHARES[k]) {
				return 106;
			}
		}
		if (energy.energy() < OxygenRules.speed(40L, grade)) {
			return 105;
		}
		return 117;
	}

	/** the energy needed while short of power, otherwise the refining speed */
	long figureA() {
		int grade = machineGrade();
		// Calls status, so it follows the same order of checks.
		if (status() == 105) {
			return OxygenRules.speed(40L, grade);
		}
		return OxygenRules.pack(OxygenRules.speed(100L, grade), 1000L);
	}

	@Override
	public MachineReadout readout() {
		// Every figure is a supplier, so the readout reads live values each time it is polled.
		return controlled(new MachineReadout(this::status, energy::energy, energy::capacity,
				raw::amount, raw::capacity, this::figureA, () -> OxygenRules.pack(work, 1000L)));
	}

	public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
		return new OxygenMenu(BlackTechOxygen.Machine.REFINER, id, inventory, this);
	}

	@Override
	public void serverTick() {
		// Runs whether or not the machine is running.
		energy.tick();
		boolean refined = false;
		if (running()) {
			var tick = OxygenRules.refine(raw.amount(), work, rooms(), energy.energy(), machineGrade());
			// Only a step that cost energy counts as refining, so refinedLast and the light follow
			// energy use.
			if (tick.fe() > 0) {
				energy.set(energy.energy() - tick.fe());
				refined = true;
			}
			// Skips m_6596_ on ticks where work did not change.
			if (tick.work() != work) {
				work = tick.work();
				m_6596_();
			}
			// Raw air is spent and every store receives its made()[k] share together, only when
			// the step consumed raw air.
			if (tick.raw() > 0) {
				raw.spend(tick.raw());
				for (int k = 0; k < kept.length; k++) {
					kept[k].add(OxygenRules.REFINED[k], tick.made()[k]);
				}
			}
			give();
		}
		// Set every tick, so it drops to false as soon as a tick does not refine or the machine is
		// not running.
		refinedLast = refined;
		quiet = MachineRules.quietAfter(refined, quiet);
		light(MachineRules.lit(quiet));
		// The four stores are summed so chime sees them as one combined amount and capacity.
		long kept4 = 0;
		long keptRoom = 0;
		for (GasStore store : kept) {
			kept4 += store.amount();
			keptRoom += store.capacity();
		}
		chime(kept4, keptRoom);
	}

	/** pushes out the fullest store that can leave, one store per tick */
	private void give() {
		// Snapshots of amount and capacity, taken before any push, decide the order of stores.
		long[] held = new long[kept.length];
		long[] capacity = new long[kept.length];
		for (int k = 0; k < kept.length; k++) {
			held[k] = kept[k].amount();
			capacity[k] = kept[k].capacity();
		}
		Direction front = front();
		// Computed once and captured by the face predicate used for every push.
		int front4 = front.m_122411_();
		long budget = OxygenRules.speed(1000L, machineGrade());
		// Stops at the first store that moves anything, so at most one store leaves per tick. A
		// store that pushes 0 passes its turn to the next-fullest.
		for (int k : OxygenRules.fullestFirst(held, capacity)) {
			if (kept[k].push(f_58857_, f_58858_, face -> OxygenRules.givesFront(face, front4), budget) > 0) {
				return;
			}
		}
	}

	@Override
	public void interact(Player player, InteractionHand hand) {
		say(player, "oxygen_refiner.stores",
				figure(raw.amount()), figure(kept[0].amount()), figure(kept[1].amount()),
				figure(kept[2].amount()), figure(kept[3].amount()), figure(energy.energy()));
	}

	@Override
	protected ItemStackHandler[] held() {
		// No item slots, so an empty array.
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
		// faces() accepts energy on every side.
		if (cap == ForgeCapabilities.ENERGY && takesEnergy(side)) {
			return energyCap.cast();
		}
		if (cap == ForgeCapabilities.FLUID_HANDLER) {
			// With no side, the combined handler both takes raw air and gives the kept gases.
			if (side == null) {
				return allCap.cast();
			}
			int face = OxygenMachine.face(side);
			int front = front().m_122411_();
			// Checked before takesButFront, so a face matching both gets the outlet. A face
			// matching neither falls through to super.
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
		// All four are invalidated so anything holding them sees them gone.
		inletCap.invalidate();
		outletCap.invalidate();
		allCap.invalidate();
		energyCap.invalidate();
	}

	@Override
	public void reviveCaps() {
		super.reviveCaps();
		// New LazyOptionals wrap the same handler objects; the invalidated ones stay invalid.
		inletCap = LazyOptional.of(() -> inlet);
		outletCap = LazyOptional.of(() -> outlet);
		allCap = LazyOptional.of(() -> all);
		energyCap = LazyOptional.of(() -> energy);
	}

	@Override
	protected void m_183515_(CompoundTag tag) {
		super.m_183515_(tag);
		// Keys are written only for positive values.
		if (energy.energy() > 0) {
			tag.m_128356_(TAG_FORGE_ENERGY, energy.energy());
		}
		if (raw.amount() > 0) {
			tag.m_128356_(TAG_RAW_AIR, raw.amount());
		}
		if (kept[0].amount() > 0) {
			tag.m_128356_(TAG_OXYGEN, kept[0].amount());
		}
		if (kept[1].amount() > 0) {
			tag.m_128356_(TAG_NITROGEN, kept[1].amount());
		}
		if (kept[2].amount() > 0) {
			tag.m_128356_(TAG_ARGON, kept[2].amount());
		}
		if (kept[3].amount() > 0) {
			tag.m_128356_(TAG_CARBON_DIOXIDE, kept[3].amount());
		}
		if (work > 0) {
			tag.m_128356_(TAG_WORK, work);
		}
	}

	@Override
	public void m_142466_(CompoundTag tag) {
		super.m_142466_(tag);
		energy.set(tag.m_128454_(TAG_FORGE_ENERGY));
		// Ids 3, 1, 4, 5 and 6 are the same numbers the tank saves under the same key names.
		raw.load(3, tag.m_128454_(TAG_RAW_AIR));
		// each gas by its own key
		kept[0].load(1, tag.m_128454_(TAG_OXYGEN));
		kept[1].load(4, tag.m_128454_(TAG_NITROGEN));
		kept[2].load(5, tag.m_128454_(TAG_ARGON));
		kept[3].load(6, tag.m_128454_(TAG_CARBON_DIOXIDE));
		// A negative saved work value is clamped to 0.
		work = Math.max(0, tag.m_128454_(TAG_WORK));
	}
}
