/*
 * Handles heat exchange for a radiator or a heat exchanger. The host calls due every tick, and on
 * each reread calls read, then give while running, then tell. read measures this machine's room,
 * then the other side: the outside for a radiator, or the room of a partner exchanger that stands
 * back to back with this one. want turns both sides into watts, give pays a flat fee for them, and
 * tell writes the result to persistent data and to the block's light and display. The partner is
 * looked up again on every reread, so none is held between reads.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * One machine's heat exchange with the room it stands in, and its Forge
 * Energy store. A radiator exchanges with the outside; a heat exchanger
 * exchanges with the room of a partner exchanger behind it that faces back.
 */
final class RoomExchange
{
	static final String TAG_FORGE_ENERGY = "ForgeEnergy";

	private final MachineBlockEntity host;
	/** Radiator (exchanges with the outside) or heat exchanger (exchanges with a partner)? */
	private final boolean radiator;
	final GasEnergy energy;
	private int clock;
	private long watts;
	private RoomGauge room = RoomGauge.NONE;
	/** The room's temperature and air units, and the other side's temperature and pressure; -1 where unread. */
	private double kelvin, units, beyond, beyondPascals;
	/** Units of air on the other side (partner's room only). */
	private double beyondUnits;
	private boolean partnered;
	private int partnerGrade;

	RoomExchange(MachineBlockEntity host, boolean radiator)
	{
		this.host = host;
		this.radiator = radiator;
		this.energy = GasEnergy.taking(
				() -> OxygenRules.store(10000L, host.machineGrade()),
				() -> OxygenRules.speed(1000L, host.machineGrade()),
				host::running, host::m_6596_);
		// Until the first read, want sees these -1 values and returns 0.
		this.kelvin = this.beyond = this.beyondPascals = -1.0;
	}

	/** The energy paid for each reading that moves heat, by grade. */
	long fee()
	{
		return OxygenRules.speed(100L, host.machineGrade());
	}

	/** Ticks the energy store and the reread clock; true when a reread is due. */
	boolean due()
	{
		energy.tick();
		if (--clock > 0) return false;
		clock = Reservoirs.READ_TICKS;
		return true;
	}

	/** Re-read the room beside this machine and the other side it exchanges with. */
	void read()
	{
		// Everything from the last reading is cleared first, so an early return below leaves the
		// other side unread and nothing moved.
		watts = 0;
		beyond = beyondPascals = -1.0;
		beyondUnits = 0.0;
		partnered = false;
		if (host.m_58904_() == null)
		{
			room = RoomGauge.NONE;
			kelvin = -1.0;
			units = 0.0;
			return;
		}
		long now = host.m_58904_().m_46467_();
		CompoundTag data = host.getPersistentData();
		room = RoomGauge.read(data, now);
		kelvin = room.fresh() ? RoomGauge.limits(data).kelvin() : -1.0;
		units = unitsOf(data, room, kelvin);
		if (radiator)
		{
			// A radiator reads the outside only when its own room reading is fresh.
			if (!room.fresh()) return;
			beyond = RoomGauge.outsideKelvin(data);
			beyondPascals = RoomGauge.limits(data).outside();
			return;
		}
		RoomExchange partner = partner();
		if (partner == null) return;
		partnered = true;
		// The partner's grade is recorded even if its room turns out to be unusable. partnered
		// alone lets status tell "no partner" apart from "partner room not ready".
		partnerGrade = partner.host.machineGrade();
		CompoundTag theirs = partner.host.getPersistentData();
		RoomGauge other = RoomGauge.read(theirs, now);
		// The partner's room must be fresh and sealed. Otherwise beyond stays -1 and want returns
		// 0.
		if (!other.fresh() || !other.sealed()) return;
		beyond = RoomGauge.limits(theirs).kelvin();
		beyondUnits = unitsOf(theirs, other, beyond);
	}

	/** The heat exchanger directly behind this one, if it stands there and faces back. */
	private RoomExchange partner()
	{
		Direction front = host.front();
		// The partner is the block directly behind, opposite the front.
		BlockPos behind = host.m_58899_().m_121945_(front.m_122424_());
		BlockEntity there = host.m_58904_().m_7702_(behind);
		if (!(there instanceof HeatExchangerBlockEntity other) || other.m_58901_()) return null;
		// The partner must face the other way. For example, if this machine faces north, the one
		// to its south must face south.
		return other.front() == front.m_122424_() ? other.exchange() : null;
	}

	/** The watts to move; a pair exchanges at the lower grade of the two. */
	long want()
	{
		if (!room.fresh() || !room.sealed() || kelvin <= 0.0 || beyond <= 0.0) return 0;
		if (radiator)
			return OxygenRules.radiated(kelvin, beyond, beyondPascals, units, host.machineGrade());
		return OxygenRules.exchanged(kelvin, beyond, units, beyondUnits,
				Math.min(host.machineGrade(), partnerGrade));
	}

	/** Move heat if the fee can be paid. */
	void give()
	{
		long want = want();
		// The fee is a flat amount for each reading, whatever the size of want. If it cannot be
		// paid, nothing moves.
		if (want != 0 && energy.energy() >= fee())
		{
			energy.set(energy.energy() - fee());
			watts = want;
		}
	}

	/** Store the moved watts in the persistent data, light the block and update the energy display. */
	void tell()
	{
		host.getPersistentData().m_128405_("RealmExpansionHeatWatts", (int) watts);
		host.light(watts != 0);
		host.chime(energy.energy(), energy.capacity());
	}

	private static double unitsOf(CompoundTag data, RoomGauge gauge, double kelvin)
	{
		// A stale gauge or an unknown temperature counts as no air.
		if (!gauge.fresh() || kelvin <= 0.0) return 0.0;
		return OxygenRules.roomUnits(data.m_128451_("RealmExpansionRoomPressure"), gauge.volume(), kelvin);
	}

	/** The machine's status code. */
	int status()
	{
		if (watts != 0) return radiator ? 132 : 133;
		// An exchanger without a partner reports that first, before any check on its own room.
		if (!radiator && !partnered) return 134;
		if (!room.fresh()) return host.m_58904_() == null || !OxygenRules.openAir(false, host.m_58904_().m_46472_().m_135782_().toString())
				? 111 : 123;
		if (!room.sealed()) return 113;
		if (want() != 0) return 105;
		return 135;
	}

	long moved()
	{
		return Math.abs(watts);
	}

	/** Both temperatures packed into one value. */
	long heats()
	{
		// An unread temperature packs as 0.
		return OxygenRules.pack(kelvin > 0 ? Math.round(kelvin) : 0, beyond > 0 ? Math.round(beyond) : 0);
	}

	/** The numbers in chat; the other side's temperature reads 0 while unknown. */
	void interact(Player player)
	{
		if (room.fresh() && kelvin > 0)
			MachineBlockEntity.say(player, radiator ? "radiator.room" : "heat_exchanger.room",
					MachineMenu.figure(Math.round(kelvin)), MachineMenu.figure(beyond > 0 ? Math.round(beyond) : 0),
					MachineMenu.figure(Math.abs(watts)), MachineMenu.figure(energy.energy()));
		else
			MachineBlockEntity.say(player, "room_climate.no_room", MachineMenu.figure(energy.energy()));
	}
}
