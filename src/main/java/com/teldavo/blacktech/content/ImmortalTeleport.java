/*
 * Connects the jump rules to the running world: repoint keeps a block's ImmortalLedger entry in
 * line with whether its Record owns a teleport addon, list builds the tags describing the owner's
 * other points, and jump carries a player to one. A jump checks permission, ownership of the
 * target, that the target block still stands, and the jump kind, then runs pay twice, once
 * simulated and once for real, before moving the player to a spot found by landing.
 */
package com.teldavo.blacktech.content;

import java.util.ArrayList;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.energy.IEnergyStorage;

/**
 * Teleport points of Immortal blocks: registering them in the ledger, listing them for a
 * block, and jumping a player to one, paid from the block's and its neighbours' energy.
 */
public final class ImmortalTeleport
{
	private ImmortalTeleport() {}

	/** Registers the block at {@code pos} as a point if its Record owns a teleport addon, and removes it otherwise. */
	public static void repoint(ServerLevel level, BlockPos pos, CompoundTag blockEntity)
	{
		// Without an Id the block cannot be keyed in the ledger, so nothing is added or removed.
		if (blockEntity == null || !blockEntity.m_128403_("Id")) return;

		final var id = blockEntity.m_128342_("Id");
		final var owner = ImmortalBlocks.owner(blockEntity);
		final var ledger = ImmortalLedger.of(level);
		// A block with no owner or no teleport addon is unpointed, so it drops out of listings
		// once it loses either.
		if (owner != null && ImmortalRules.isPoint(ImmortalBlocks.record(blockEntity)))
			ledger.point(id, owner, level, pos,
				level.m_8055_(pos).m_60734_().m_7705_());
		else ledger.unpoint(id);
	}

	/** A loaded world by its id, or null. */
	static ServerLevel world(ServerLevel any, String name)
	{
		final var location = ResourceLocation.m_135820_(name);
		// A name that does not parse gives null, and jump treats a null world as a point that is
		// gone.
		return location == null ? null : any.m_7654_().m_129880_(ResourceKey.m_135785_(Registries.f_256858_, location));
	}

	/** The owner's other points, each with its kind, cost from here and whether this block may jump there. */
	public static ListTag list(ServerLevel level, BlockPos pos, CompoundTag blockEntity)
	{
		final var out = new ListTag();
		final var owner = ImmortalBlocks.owner(blockEntity);
		// self is null when the block has no Id; it is passed with the owner to pointsOf.
		final var self = blockEntity.m_128403_("Id") ? blockEntity.m_128342_("Id") : null;
		if (owner == null)
			return out;
		final var record = ImmortalBlocks.record(blockEntity);
		final var here = level.m_46472_().m_135782_().toString();

		for (final var point : ImmortalLedger.of(level).pointsOf(owner, self))
		{
			final var tag = new CompoundTag();
			// Kind and cost use this block's world, position and Jump Thrift rank, so the same
			// point can show different costs from different blocks.
			final var kind = ImmortalRules.jumpKind(here, point.world());
			final var blocks = ImmortalRules.distance(pos.m_123341_(), pos.m_123343_(),
				point.place().m_123341_(), point.place().m_123343_());
			tag.m_128362_("Id", point.id());
			tag.m_128359_("Name", point.name());
			tag.m_128359_("World", point.world());
			tag.m_128356_("Pos", point.pos());
			tag.m_128379_("Gone", point.gone());
			tag.m_128405_("Kind", kind);
			tag.m_128356_("Cost", ImmortalRules.jumpCost(kind, blocks, record.rank(ImmortalRules.JUMP_THRIFT)));
			// May reports whether this block owns the addon for that kind, so the list can include
			// points it cannot reach yet.
			tag.m_128379_("May", ImmortalRules.mayJump(record, kind));
			out.add(tag);
		}
		return out;
	}

	/**
	 * Jumps the player from the block at {@code relict} to the point {@code target}, if the
	 * player may spend from the block, the point still stands, the jump kind is owned and the
	 * cost can be paid.
	 */
	public static void jump(ServerPlayer hand, ServerLevel level, BlockPos relict, UUID target)
	{
		final var holder = ImmortalBlocks.at(level, relict);
		if (holder == null) return;

		CompoundTag data = holder.data();
		// Permission comes first, so a player who may not spend learns only the owner's name and
		// nothing about the target.
		if (!ImmortalBlocks.maySpend(data, hand))
		{
			say(hand, "immortal.not_yours", ImmortalBlocks.ownerName(data));
			return;
		}

		final var ledger = ImmortalLedger.of(level);
		final var point = ledger.point(target);
		final var owner = ImmortalBlocks.owner(data);
		// A missing point, or one owned by someone else, ends the jump without a message.
		if (point == null || owner == null || !owner.equals(point.owner()))
			return;

		final var world = world(level, point.world());
		final var wayPoint = point.place();
		// A world that cannot be found, or a target block that changed or lost its addon, marks
		// the point gone in the ledger before refusing.
		if (world == null || !arrived(world, wayPoint, target))
		{
			ledger.gone(target);
			say(hand, "immortal.point_gone");
			return;
		}

		final var record = ImmortalBlocks.record(data);
		final var kind = ImmortalRules.jumpKind(level.m_46472_().m_135782_().toString(), point.world());
		if (!ImmortalRules.mayJump(record, kind))
		{
			say(hand, "immortal.jump_needs",
				Component.m_237115_("immortal.teldavo_black_tech.family." + ImmortalRules.JUMP_ADDONS.get(kind)));
			return;
		}
		final var distance = ImmortalRules.distance(relict.m_123341_(), relict.m_123343_(),
			wayPoint.m_123341_(), wayPoint.m_123343_());
		final var cost = ImmortalRules.jumpCost(kind, distance, record.rank(ImmortalRules.JUMP_THRIFT));
		// The simulated pass checks that the full cost can be drawn before anything is taken, so
		// when the stores cannot cover it none of them is drained.
		if (!pay(level, relict, cost, true))
		{
			say(hand, "immortal.jump_short", MachineMenu.figure(cost));
			return;
		}
		pay(level, relict, cost, false);

		final var clean = landing(world, wayPoint);
		hand.m_6915_();
		// Adding 0.5 puts the player at the centre of the landing block in x and z.
		hand.m_8999_(world, clean.m_123341_() + 0.5, clean.m_123342_(),
			clean.m_123343_() + 0.5, hand.m_146908_(), hand.m_146909_());
		say(hand, "immortal.jumped", Component.m_237115_(point.name()));
	}

	/** Does the point still stand where it was set — the same block, still owning a teleport addon? */
	static boolean arrived(ServerLevel world, BlockPos place, UUID target)
	{
		world.m_46865_(place);
		final var far = ImmortalBlocks.at(world, place);
		if (far == null) return false;
		CompoundTag data = far.data();
		// The stored Id must match the target, so a different Immortal block placed at the same
		// spot does not count as the point.
		return data.m_128403_("Id")
			&& data.m_128342_("Id").equals(target)
			&& ImmortalRules.isPoint(ImmortalBlocks.record(data));
	}

	/** Two clear blocks over solid ground beside the point, or else the first two clear blocks above it. */
	static BlockPos landing(Level level, BlockPos place)
	{
		// Tries the four horizontal neighbours in turn; one qualifies when it and the block above
		// are open and the block below is not, so there is something to stand on.
		for (final var side : Direction.Plane.HORIZONTAL)
		{
			final var spot = place.m_121945_(side);
			final var free = open(level, spot) && open(level, spot.m_7494_()) && !open(level, spot.m_7495_());
			if (free) return spot;
		}

		var spot = place.m_7494_();
		// The fallback climbs from just above the point to the first pair of open blocks; the
		// upper bound ends the climb even when no clear pair is found.
		while (spot.m_123342_() < level.m_151558_() - 1
			&& !(open(level, spot) && open(level, spot.m_7494_())))
			spot = spot.m_7494_();
		return spot;
	}

	private static boolean open(Level level, BlockPos pos)
	{
		final var state = level.m_8055_(pos);
		return state.m_60812_(level, pos).m_83281_() && level.m_6425_(pos).m_76178_();
	}

	/** Draws {@code cost} from the block's own energy and spirit first, then from its neighbours'; true if it was all covered. */
	static boolean pay(ServerLevel level, BlockPos from, long cost, boolean simulate)
	{
		var left = cost;
		final var capabilities = new ArrayList<Object>();

		// The block's own stores are asked with a null side and each neighbour's from the side
		// facing back toward this block; list order is the order the cost is drawn in.
		final BlockEntity own = level.m_7702_(from);
		if (own != null)
		{
			capabilities.add(own.getCapability(ForgeCapabilities.ENERGY, null).orElse(null));
			capabilities.add(own.getCapability(BlackTechSpirit.SPIRIT, null).orElse(null));
		}
		for (final var side : Direction.values())
		{
			final BlockEntity neighbour = level.m_7702_(from.m_121945_(side));
			if (neighbour == null) continue;
			capabilities.add(neighbour.getCapability(ForgeCapabilities.ENERGY, side.m_122424_()).orElse(null));
			capabilities.add(neighbour.getCapability(BlackTechSpirit.SPIRIT, side.m_122424_()).orElse(null));
		}

		// Forge Energy per unit of spiritual energy
		final var unit = Math.max(1L, Energies.forgeEnergyOf(1L));
		// Null entries from orElse(null) match neither instanceof test and are skipped.
		for (final var capability : capabilities)
		{
			if (left <= 0) break;
			// Energy storages are drawn directly, at most Integer.MAX_VALUE from each store.
			if (capability instanceof IEnergyStorage storage && storage.canExtract())
				left -= storage.extractEnergy((int) Math.min(Integer.MAX_VALUE, left), simulate);
			else if (capability instanceof SpiritualEnergy spirit && spirit.canExtract())
			{
				// Spirit is requested in whole units rounded up: with a unit of 4 and 10 left, 3
				// units are asked, worth 12, so left can drop below zero, which still counts as
				// paid.
				final var request = (left + unit - 1) / unit;
				left -= ImmortalRules.times(spirit.extract(request, simulate), unit);
			}
		}
		return left <= 0;
	}

	private static void say(ServerPlayer hand, String key, Object... args)
	{
		// Keys get the mod's message prefix, and args fill in the translated text.
		hand.m_5661_(Component.m_237110_("message.teldavo_black_tech." + key, args), true);
	}
}
