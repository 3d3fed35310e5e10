/*
 * Runs the room-gauge, heating and energy cycle for a room heater or cooler. The host calls due
 * every tick. When a reread is due, it calls read, then give only while running, then tell. read
 * takes the room from the gauge data in the host's persistent data, give pays the Forge Energy
 * price and records the watts moved, and tell writes that figure back and updates the block's
 * light and display. status, given, heat and interact report the latest reading between rereads.
 */
package com.teldavo.blacktech.content;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;

/**
 * A climate machine's room reading and its Forge Energy store: reads the room
 * gauge, moves heat while the room is sealed, and pays for it in energy.
 */
final class RoomClimate
{
	static final String TAG_FORGE_ENERGY = "ForgeEnergy";

	private final MachineBlockEntity host;
	final GasEnergy energy;
	/** Whether this machine cools rather than heats. */
	private final boolean cooler;
	/**
	 * The clock starts at 0, so the first due call decrements it to -1 and rereads at once.
	 */
	private int clock;
	private long watts;
	private RoomGauge room = RoomGauge.NONE;
	/** The room's temperature, or -1 while there is no fresh reading. */
	private double kelvin = -1.0;

	RoomClimate(MachineBlockEntity host, boolean cooler)
	{
		this.host = host;
		this.cooler = cooler;
		this.energy = GasEnergy.taking(
				() -> OxygenRules.store(10000L, host.machineGrade()),
				() -> OxygenRules.speed(1000L, host.machineGrade()),
				host::running, host::m_6596_);
	}

	/** The most heat this machine may move per reading, by grade. */
	long most()
	{
		return OxygenRules.speed(1000L, host.machineGrade());
	}

	/** Ticks the energy store and the reread clock; true when a reread is due. */
	boolean due()
	{
		energy.tick();
		// After a reset to 20, the next 19 calls return false and the 20th returns true, so a
		// reread comes every 20 ticks.
		if (--clock > 0) return false;
		clock = Reservoirs.READ_TICKS;
		return true;
	}

	/** Re-read the room beside this machine. */
	void read()
	{
		CompoundTag data = host.getPersistentData();
		room = host.m_58904_() == null ? RoomGauge.NONE : RoomGauge.read(data, host.m_58904_().m_46467_());
		kelvin = room.fresh() ? RoomGauge.limits(data).kelvin() : -1.0;
		// Watts are cleared on every reread, so a reading reports only heat moved since the last
		// read.
		watts = 0;
	}

	/** Move heat in a sealed room if the energy for it is there. */
	void give()
	{
		// No heat is wanted unless the room reading is fresh and the room is sealed.
		long want = room.fresh() && room.sealed() ? OxygenRules.climateWatts(cooler, kelvin, units(), most()) : 0;
		long fe = OxygenRules.climateFe(want);
		// The whole price must be on hand. If it is short, no heat moves at all and watts stays 0.
		if (want != 0 && energy.energy() >= fe)
		{
			energy.set(energy.energy() - fe);
			watts = want;
		}
	}

	/** Store the moved watts in the persistent data, light the block and update the energy display. */
	void tell()
	{
		// The long watts value is cut to an int when stored.
		host.getPersistentData().m_128405_("RealmExpansionHeatWatts", (int) watts);
		host.light(watts != 0);
		host.chime(energy.energy(), energy.capacity());
	}

	/** Units of air in the room, from its pressure, volume and temperature. */
	private double units()
	{
		if (!room.fresh()) return 0.0;
		return OxygenRules.roomUnits(host.getPersistentData().m_128451_(
				"RealmExpansionRoomPressure"), room.volume(), kelvin);
	}

	/** The machine's status code. */
	int status()
	{
		// The checks go in this order: heat moved, then no fresh room, where the dimension's
		// open-air test picks between two codes, then unsealed, then heat wanted but not moved
		// because the machine was stopped or short of energy, then idle.
		if (watts != 0) return cooler ? 126 : 125;
		if (!room.fresh()) return host.m_58904_() == null || !OxygenRules.openAir(false, host.m_58904_().m_46472_().m_135782_().toString())
				? 111 : 123;
		if (!room.sealed()) return 113;
		if (OxygenRules.climateWatts(cooler, kelvin, units(), most()) != 0) return 105;
		return 127;
	}

	long given()
	{
		// The watts are reported without their sign.
		return Math.abs(watts);
	}

	long heat()
	{
		// The temperature is rounded to whole kelvin, and 0 while there is no reading.
		return kelvin > 0 ? Math.round(kelvin) : 0;
	}

	/** The numbers in chat; 293.15 K is the room temperature shown as the target. */
	void interact(Player player)
	{
		if (room.fresh() && kelvin > 0)
			MachineBlockEntity.say(player, "room_climate.room", MachineMenu.figure(Math.round(kelvin)),
					MachineMenu.figure(Math.round(293.15)), MachineMenu.figure(Math.abs(watts)),
					MachineMenu.figure(energy.energy()));
		else
			MachineBlockEntity.say(player, "room_climate.no_room", MachineMenu.figure(energy.energy()));
	}
}
