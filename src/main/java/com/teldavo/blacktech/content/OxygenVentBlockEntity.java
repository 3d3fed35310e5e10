/*
 * Breathes oxygen into a room once every twenty ticks. On each twentieth tick it reads a RoomGauge
 * from its persistent data and f_58857_.m_46467_(), then asks OxygenRules.ventBreathes whether to
 * breathe. If so, it spends spend() oxygen and sends a GasPuffs burst out of the front. The
 * RoomReading answers come from the last read, and each reports zero, false or an empty map when
 * the reading is not fresh. Oxygen arrives only through a take-only handler on the non-front
 * faces.
 */
package com.teldavo.blacktech.content;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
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
 * The life-support vent.
 *
 * <p>It reads its room from the gauge kept in its persistent data and breathes oxygen from
 * its tank into the room while the room needs it.
 */
public class OxygenVentBlockEntity extends MachineBlockEntity implements OxygenMachine, RoomReading {

	static final String TAG_OXYGEN = "Oxygen";

	/**
	 * Gas id 1, the same id the load passes.
	 */
	private final GasStore oxygen = new GasStore(1, () -> OxygenRules.store(10000L, machineGrade()), this::m_6596_);
	/** ticks until the next breath */
	private int clock;
	/** was there air to inject when the clock last ran */
	private boolean breathing;
	/** the room last read from the gauge */
	private RoomGauge room = RoomGauge.NONE;

	private final GasStore.Faces inlet;
	private LazyOptional<IFluidHandler> inletCap;

	public OxygenVentBlockEntity(BlockPos pos, BlockState state) {
		super(BlackTechOxygen.Machine.VENT.type(), pos, state);
		GasStore[] stores = { oxygen };
		final boolean[] mine = { true };
		final boolean[] not = { false };
		inlet = new GasStore.Faces(stores, mine, not, this::running);
		inletCap = LazyOptional.of(() -> inlet);
	}

	@Override
	public String name() {
		return "oxygen_vent";
	}

	@Override
	public int oxygenPercent() {
		// Every answer is gated on fresh(), so a stale gauge never reports figures.
		return room.fresh() ? room.oxygen() : 0;
	}

	@Override
	public int co2Percent() {
		return room.fresh() ? room.co2() : 0;
	}

	@Override
	public boolean sealed() {
		return room.fresh() && room.sealed();
	}

	@Override
	public boolean pressurized() {
		return room.fresh() && room.pressurized();
	}

	@Override
	public long volume() {
		return room.fresh() ? room.volume() : 0;
	}

	@Override
	public boolean fresh() {
		return room.fresh();
	}

	@Override
	public Map<String, Integer> gases() {
		return room.fresh() ? room.gases() : Map.of();
	}

	@Override
	public boolean openAir() {
		// Needs f_58857_ to be set, and passes the string form of f_58857_.m_46472_().m_135782_().
		return f_58857_ != null && OxygenRules.openAir(room.fresh(), f_58857_.m_46472_().m_135782_().toString());
	}

	/** the oxygen spent on one breath */
	long spend() {
		// Scales with the grade, and is used both as the threshold and as the amount spent per
		// breath.
		return OxygenRules.speed(10L, machineGrade());
	}

	/** what the vent is doing */
	int status() {
		// Checks run in order: breathing, then no fresh room (123 or 111, depending on openAir),
		// then too little oxygen, then a room at 100 percent or more.
		if (breathing) {
			return 109;
		}
		if (!room.fresh()) {
			return openAir() ? 123 : 111;
		}
		if (oxygen.amount() < spend()) {
			return 112;
		}
		if (OxygenRules.percent(room.oxygen()) >= 100) {
			return 110;
		}
		return 112;
	}

	@Override
	public MachineReadout readout() {
		return controlled(new MachineReadout(this::status, oxygen::amount, oxygen::capacity,
				() -> room.fresh() ? room.oxygen() : 0L, () -> 100L, this::spend, () -> room.packed()));
	}

	public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
		return new OxygenMenu(BlackTechOxygen.Machine.VENT, id, inventory, this);
	}

	@Override
	public void serverTick() {
		// Returns before touching clock, so the countdown only runs once f_58857_ is set.
		if (f_58857_ == null) {
			return;
		}
		// With clock at 20, ticks leave it at 19 down to 1 and return; the tick that brings it to
		// 0 carries on, giving one breath per 20 ticks.
		if (--clock > 0) {
			return;
		}
		clock = 20; // one breath per second, re-armed even when it starves
		// The room is re-read even when not running, so RoomReading stays current.
		room = RoomGauge.read(getPersistentData(), f_58857_.m_46467_());
		breathing = false;
		if (running()) {
			breathing = OxygenRules.ventBreathes(true, oxygen.amount(), spend(),
					room.fresh(), room.oxygen());
			if (breathing) {
				// Oxygen is spent only when ventBreathes said yes, and the burst uses the same
				// amount.
				oxygen.spend(spend());
			}
			if (breathing && f_58857_ instanceof ServerLevel here) {
				GasPuffs.out(here, f_58858_, front(), spend());
			}
		}
		// The light follows this breath directly rather than a quiet counter.
		light(breathing);
		chime(oxygen.amount(), oxygen.capacity());
	}

	@Override
	public void interact(Player player, InteractionHand hand) {
		if (!room.fresh()) {
			say(player, "oxygen_vent.no_room", figure(oxygen.amount()));
			return;
		}
		say(player, "oxygen_vent.room", figure(oxygen.amount()),
				figure(room.oxygen()), figure(room.co2()), figure(room.volume()));
	}

	@Override
	protected ItemStackHandler[] held() {
		return new ItemStackHandler[0];
	}

	@Override
	protected int fluidShows(boolean gas, Direction side) {
		// Faces only ever show as taking, never giving.
		return gas ? FaceRules.show(OxygenRules.takesButFront(OxygenMachine.face(side), front().m_122411_()), false) : 0;
	}

	@Override
	public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
		// A null side also gets the inlet, because the vent has no giving handler.
		if (cap == ForgeCapabilities.FLUID_HANDLER
				&& (side == null || OxygenRules.takesButFront(OxygenMachine.face(side), front().m_122411_()))) {
			return inletCap.cast();
		}
		return super.getCapability(cap, side);
	}

	@Override
	public void invalidateCaps() {
		super.invalidateCaps();
		inletCap.invalidate();
	}

	@Override
	public void reviveCaps() {
		super.reviveCaps();
		inletCap = LazyOptional.of(() -> inlet);
	}

	@Override
	protected void m_183515_(CompoundTag tag) {
		super.m_183515_(tag);
		// Written only when positive.
		if (oxygen.amount() > 0) {
			tag.m_128356_(TAG_OXYGEN, oxygen.amount());
		}
	}

	@Override
	public void m_142466_(CompoundTag tag) {
		super.m_142466_(tag);
		oxygen.load(1, tag.m_128454_(TAG_OXYGEN));
	}
}
