/*
 * Buffers raw fume offered through takeFume on any side but the front, and each server tick runs
 * FumeRules.refine over that buffer, the batch progress in work, the free room of the six product
 * stores and the stored energy. A pass removes the taken fume, charges its energy and adds whole
 * batches to every store by its share, then give pushes one product out of the front.
 * getCapability exposes the energy store on the sides takesEnergy allows, and the product outlet
 * on the front or to a null side. tookLast and quiet carry the last pass into the status, the
 * light and the readout, and nonzero amounts persist under the TAG keys.
 */
package com.teldavo.blacktech.content;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.items.ItemStackHandler;

/**
 * Fume refinery: takes fume on every side but the front and forge energy,
 * and turns them into six products by the shares in {@link FumeRules}.
 * Each product has its own {@link FumeStore}; the products leave through
 * the front.
 */
public class FumeRefineryBlockEntity extends MachineBlockEntity implements FumeTaker {
	/**
	 * Keys for the saved amounts; save writes each one only when it is above zero, and load reads
	 * all of them back.
	 */
	static final String TAG_FORGE_ENERGY = "ForgeEnergy";
	static final String TAG_FUME = "Fume";
	static final String TAG_WORK = "Work";
	static final String TAG_COAL_TAR = "CoalTar";
	static final String TAG_FUME_FUEL = "FumeFuel";
	static final String TAG_SULFUR_DIOXIDE = "SulfurDioxide";
	static final String TAG_CARBON_DIOXIDE = "CarbonDioxide";
	static final String TAG_NITROUS_OXIDE = "NitrousOxide";
	static final String TAG_CARBONYL_SULFIDE = "CarbonylSulfide";

	/**
	 * Capacity and intake are re-read through suppliers, so they follow the current grade and
	 * overclock rather than the ones in force at construction.
	 */
	private final GasEnergy energy = GasEnergy.taking(
		() -> FumeRules.refineryFeStore(machineGrade()),
		() -> FumeRules.refineryFeReceive(machineGrade(), overclock()), this::running, this::m_6596_);
	/**
	 * Indexed by the FumeRules product constants: SHARES[i] and PRODUCT_NAMES[i] describe
	 * products[i], so the order filled in the constructor must match them.
	 */
	private final FumeStore[] products = new FumeStore[FumeRules.PRODUCTS];
	/**
	 * fume is the raw buffer, at most fumeCapacity; work is the fume already fed into the current
	 * batch, clamped to 0..BATCH on load.
	 */
	private long fume, work;
	/**
	 * Fume taken by the last server tick; status reads it to report refining, and it is 0 when the
	 * block is not running.
	 */
	private long tookLast;
	/**
	 * Countdown passed through MachineRules.quietAfter each tick and then to lit; it starts at two
	 * seconds' worth of ticks.
	 */
	private int quiet = FumeRules.SECOND * 2;
	private final FumeStore.Faces outlet;
	/**
	 * Not final, because invalidateCaps kills the holder and reviveCaps must hand out a fresh one.
	 */
	private LazyOptional<IFluidHandler> outletCap;
	private LazyOptional<IEnergyStorage> energyCap = LazyOptional.of(() -> energy);

	public FumeRefineryBlockEntity(BlockPos pos, BlockState state) {
		super(BlackTechFumes.FUME_REFINERY_TYPE.get(), pos, state);
		// The first four stores use fixed fluids and tags; the two trace products are built by
		// trace from their names.
		products[0] = new FumeStore(BlackTechFumes.COAL_TAR, BlackTechFumes.COAL_TAR_TAG, this::productStore, this::m_6596_);
		products[1] = new FumeStore(BlackTechFumes.FUME_FUEL, BlackTechFumes.FUME_FUEL_TAG, this::productStore, this::m_6596_);
		products[2] = new FumeStore(BlackTechFumes.SULFUR_DIOXIDE, BlackTechFumes.SULFUR_DIOXIDE_TAG, this::productStore, this::m_6596_);
		products[3] = new FumeStore(BlackTechOxygen.CARBON_DIOXIDE, BlackTechOxygen.CARBON_DIOXIDE_TAG, this::productStore, this::m_6596_);
		products[FumeRules.NITROUS_OXIDE] = trace(FumeRules.NITROUS_OXIDE);
		products[FumeRules.CARBONYL_SULFIDE] = trace(FumeRules.CARBONYL_SULFIDE);
		boolean[] none = new boolean[FumeRules.PRODUCTS];
		boolean[] every = new boolean[FumeRules.PRODUCTS];
		Arrays.fill(every, true);
		// The outlet wraps all six stores with the flag arrays none and every, and is gated by
		// running.
		outlet = new FumeStore.Faces(products, none, every, this::running);
		outletCap = LazyOptional.of(() -> outlet);
	}

	/**
	 * The fluid is looked up in BlackTechSubstances.ALL by the product's name each time the
	 * supplier is called, and the tag is forge:<name>.
	 */
	private FumeStore trace(int product) {
		String name = FumeRules.PRODUCT_NAMES[product];
		return new FumeStore(() -> BlackTechSubstances.ALL.get(name).still(),
			FluidTags.create(new ResourceLocation("forge", name)), this::productStore, this::m_6596_);
	}

	@Override
	public String name() {
		return "fume_refinery";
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
		return new MachineSides(null, null, side -> true, null);
	}

	/**
	 * Per-store capacity, passed as a supplier so that a grade change resizes every store.
	 */
	private long productStore() {
		return FumeRules.productStore(machineGrade());
	}

	/** Max raw-fume buffer, grade-scaled. */
	long fumeCapacity() {
		return FumeRules.refineryFumeStore(machineGrade());
	}

	/** Product {@code store}'s amount and capacity packed together, or 0 outside the range. */
	public long productFigure(int store) {
		// An out-of-range index gives 0 rather than throwing.
		if (store < 0 || store >= products.length) return 0L;
		return OxygenRules.pack(products[store].amount(), products[store].capacity());
	}

	/**
	 * Free room of each store in product order; roomFor divides these by SHARES to cap the
	 * batches.
	 */
	private long[] rooms() {
		long[] rooms = new long[products.length];
		for (int i = 0; i < products.length; i++) rooms[i] = products[i].room();
		return rooms;
	}

	/** The status line to show, from the live figures. */
	int status() {
		return FumeRules.refineryStatus(tookLast, fume, work, rooms(), energy.energy(), overclock());
	}

	/** While the status is 9 (short of power), the energy a full-rate pass
	 *  would cost at this overclock; otherwise the fume taken last tick. */
	long figureA() {
		// For example, a rate of 100 mB at a price of 400 gives refineCost (100*400+999)/1000 =
		// 40.
		long rate = FumeRules.refineryRate(machineGrade(), overclock());
		return status() == 9 ? FumeRules.refineCost(rate, FumeRules.batchPrice(overclock())) : tookLast;
	}

	@Override
	public MachineReadout readout() {
		// work is packed against 1000, the batch size, so the readout shows progress through the
		// current batch.
		return controlled(new MachineReadout(this::status, energy::energy, energy::capacity,
			() -> fume, this::fumeCapacity, this::figureA, () -> OxygenRules.pack(work, 1000L)));
	}

	public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
		return new FumeMenu(BlackTechFumes.FUME_REFINERY_MENU.get(), "fume_refinery", id, inventory, this);
	}

	/** Every side but the front takes fume; the front pushes the products out. */
	@Override
	public boolean takesFume(Direction face) {
		// A null face is refused, so only sided offers reach the buffer.
		return face != null && face != front();
	}

	@Override
	public long takeFume(Direction face, long offered) {
		// Nothing is taken while the block is not running, from the front or a null face, or for a
		// non-positive offer; the take is limited to the room left below fumeCapacity.
		if (!running() || !takesFume(face) || offered <= 0) return 0L;
		long taken = Math.min(offered, MachineRules.room(fume, fumeCapacity()));
		if (taken <= 0) return 0L;
		fume += taken;
		m_6596_();
		return taken;
	}

	@Override
	public void serverTick() {
		// The energy ticks even while the block is not running, and before refine reads the stored
		// amount.
		energy.tick();
		long took = 0;
		if (running()) {
			// rooms is read before any product is added, so the batches paid out always fit every
			// store.
			FumeRules.Refined r = FumeRules.refine(fume, work, rooms(), energy.energy(),
				machineGrade(), overclock());
			took = r.fume();
			if (took > 0) {
				fume = Math.max(0, fume - took);
				// refine keeps take*price at most energy*1000, so the rounded-up cost does not
				// exceed the energy held.
				energy.set(energy.energy() - r.fe());
			}
			// Marks the block changed only when progress moved or fume was taken.
			if (r.work() != work || took > 0) {
				work = r.work();
				m_6596_();
			}
			// Each batch adds SHARES[i] mB to store i; for example, 2 batches give 80 coal tar and
			// 200 carbon dioxide.
			for (int i = 0; i < products.length && r.batches() > 0; i++)
				products[i].add(FumeRules.times(r.batches(), FumeRules.SHARES[i]));
			give();
		}
		// Stays 0 while the block is not running, so the status stops reporting refining.
		tookLast = took;
		quiet = MachineRules.quietAfter(took > 0, quiet);
		light(MachineRules.lit(quiet));
		// One chime for how full all product stores are together.
		long held = 0;
		long capacity = 0;
		for (FumeStore store : products) {
			held += store.amount();
			capacity += store.capacity();
		}
		chime(held, capacity);
	}

	/** Pushes products out of the front, fullest first, stopping at the
	 *  first one that moves anything this tick. */
	private void give() {
		// Snapshots the amounts and capacities so that fullestFirst can order the stores.
		long[] held = new long[products.length];
		long[] capacity = new long[products.length];
		for (int i = 0; i < products.length; i++) {
			held[i] = products[i].amount();
			capacity[i] = products[i].capacity();
		}
		int front = front().m_122411_();
		// The whole budget goes to a single store per tick.
		long budget = FumeRules.productPush(machineGrade(), overclock());
		for (int i : OxygenRules.fullestFirst(held, capacity)) {
			// Returns at the first store that moves anything; an empty or blocked store falls
			// through to the next.
			if (products[i].push(f_58857_, f_58858_, face -> face == front, budget) > 0) return;
		}
	}

	@Override
	public void interact(Player player, InteractionHand hand) {
		// Reports the raw buffer, the six products in index order and the stored energy.
		say(player, "fume_refinery.stores", figure(fume),
			figure(products[0].amount()), figure(products[1].amount()), figure(products[2].amount()),
			figure(products[3].amount()), figure(products[4].amount()), figure(products[5].amount()),
			figure(energy.energy()));
	}

	@Override
	protected ItemStackHandler[] held() {
		return new ItemStackHandler[0];
	}

	@Override
	public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
		// Energy goes to the sides takesEnergy allows; fluids come only out of the front or to a
		// null-side query; everything else falls to the superclass.
		if (cap == ForgeCapabilities.ENERGY && takesEnergy(side))
			return energyCap.cast();
		if (cap == ForgeCapabilities.FLUID_HANDLER && (side == null || side == front()))
			return outletCap.cast();
		return super.getCapability(cap, side);
	}

	@Override
	public void invalidateCaps() {
		super.invalidateCaps();
		// Both holders are invalidated so that holders of them see them end; reviveCaps rebuilds
		// them.
		outletCap.invalidate();
		energyCap.invalidate();
	}

	@Override
	public void reviveCaps() {
		super.reviveCaps();
		outletCap = LazyOptional.of(() -> outlet);
		energyCap = LazyOptional.of(() -> energy);
	}

	@Override
	protected void m_183515_(CompoundTag tag) {
		super.m_183515_(tag);
		if (energy.energy() > 0)
			tag.m_128356_(TAG_FORGE_ENERGY, energy.energy());
		if (fume > 0) tag.m_128356_(TAG_FUME, fume);
		if (work > 0) tag.m_128356_(TAG_WORK, work);
		if (products[FumeRules.COAL_TAR].amount() > 0) tag.m_128356_(TAG_COAL_TAR, products[FumeRules.COAL_TAR].amount());
		if (products[FumeRules.FUME_FUEL].amount() > 0) tag.m_128356_(TAG_FUME_FUEL, products[FumeRules.FUME_FUEL].amount());
		if (products[FumeRules.SULFUR_DIOXIDE].amount() > 0) tag.m_128356_(TAG_SULFUR_DIOXIDE, products[FumeRules.SULFUR_DIOXIDE].amount());
		if (products[FumeRules.CARBON_DIOXIDE].amount() > 0) tag.m_128356_(TAG_CARBON_DIOXIDE, products[FumeRules.CARBON_DIOXIDE].amount());
		if (products[FumeRules.NITROUS_OXIDE].amount() > 0) tag.m_128356_(TAG_NITROUS_OXIDE, products[FumeRules.NITROUS_OXIDE].amount());
		if (products[FumeRules.CARBONYL_SULFIDE].amount() > 0) tag.m_128356_(TAG_CARBONYL_SULFIDE, products[FumeRules.CARBONYL_SULFIDE].amount());
	}

	@Override
	public void m_142466_(CompoundTag tag) {
		super.m_142466_(tag);
		energy.set(tag.m_128454_(TAG_FORGE_ENERGY));
		// fume is clamped to between zero and fumeCapacity at the grade known at this point; the
		// energy is set as read.
		fume = MachineRules.clamp(Math.max(0, tag.m_128454_(TAG_FUME)), fumeCapacity());
		work = Math.max(0, Math.min(FumeRules.BATCH, tag.m_128454_(TAG_WORK)));
		products[FumeRules.COAL_TAR].load(tag.m_128454_(TAG_COAL_TAR));
		products[FumeRules.FUME_FUEL].load(tag.m_128454_(TAG_FUME_FUEL));
		products[FumeRules.SULFUR_DIOXIDE].load(tag.m_128454_(TAG_SULFUR_DIOXIDE));
		products[FumeRules.CARBON_DIOXIDE].load(tag.m_128454_(TAG_CARBON_DIOXIDE));
		products[FumeRules.NITROUS_OXIDE].load(tag.m_128454_(TAG_NITROUS_OXIDE));
		products[FumeRules.CARBONYL_SULFIDE].load(tag.m_128454_(TAG_CARBONYL_SULFIDE));
	}
}
