/*
 * Handles an Overseer core used on a block in three ways. On a screen it links the screen to the
 * core. On a holo projector it links or unlinks the lead projector. On anything else it moves a
 * powered block, or a wire's whole run with the ends it reaches, into or out of the core's chosen
 * network, which is kept in OverseerData. Along the way nameOf turns a network into readable text,
 * markedCore checks a stored marker against the live world, and tell reports each outcome to the
 * player, in red for refusals.
 */
package com.teldavo.blacktech.content;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * What an Overseer core does when used on a block.
 */
public final class Overseer {

    private Overseer() {}

    /** A network's name for the player to read — a language key when the row has
     *  a "First" key, the stored name otherwise, and "none" without a row. */
    public static Component nameOf(CompoundTag row) {
        // A row without "Id" counts as no network, even when its other keys are present.
        if (row == null || !row.m_128441_("Id")) {
            return Component.m_237115_("network.teldavo_black_tech.none");
        }
        String first = row.m_128461_("First");
        if (!first.isEmpty()) {
            return Component.m_237115_("network.teldavo_black_tech." + first);
        }
        return Component.m_237113_(row.m_128461_("Name"));
    }

    /** The same, for a network record. */
    static Component nameOf(OverseerData.Net net) {
        if (net == null) {
            return Component.m_237115_("network.teldavo_black_tech.none");
        }
        // A null or an empty first both fall through to the stored name.
        if (net.first() != null && !net.first().isEmpty()) {
            return Component.m_237115_("network.teldavo_black_tech." + net.first());
        }
        return Component.m_237113_(net.name());
    }

    /**
     * The marked core, or null unless the world, the block id and a loaded core
     * at the marked position all match.
     */
    static OverseerBlockEntity markedCore(net.minecraft.server.level.ServerLevel level, String world,
            BlockPos marked, String block) {
        // Each check returns null early: the core block must be registered, and the world string
        // must equal this level's identifier.
        if (!BlackTechGrid.OVERSEER_CORE.isPresent() || !world.equals(level.m_46472_().m_135782_().toString())) {
            return null;
        }
        ResourceLocation core = ForgeRegistries.BLOCKS.getKey(BlackTechGrid.OVERSEER_CORE.get());
        if (core == null || !core.toString().equals(block)) {
            return null;
        }
        // The loaded check comes before the block-entity read. A screen at the marked spot does
        // not count; it must be a core.
        return level.m_46749_(marked)
                && level.m_7702_(marked) instanceof OverseerBlockEntity found && found.isCore() ? found : null;
    }

    /** Which current a wire at the position carries, or -1 when it is not a wire. */
    private static int wireCurrent(net.minecraft.server.level.ServerLevel level, BlockPos pos) {
        // The currents are tried in order and the first match wins, so a block that matches
        // several reports the lowest.
        for (int current : new int[] { 0, 1, 2 }) {
            if (Wires.wire(level.m_8055_(pos), current) != null) {
                return current;
            }
        }
        return -1;
    }

    /** Whether a block entity is a store, or offers energy or spirit on any side. */
    static boolean powered(BlockEntity entity) {
        if (entity == null) {
            return false;
        }
        if (entity instanceof ImmortalStore) {
            return true;
        }
        // The null side is asked first, then each face; the loop stops at the first energy or
        // spirit capability found.
        for (Direction side : new Direction[] { null, Direction.DOWN, Direction.UP, Direction.NORTH,
                Direction.SOUTH, Direction.WEST, Direction.EAST }) {
            if (entity.getCapability(ForgeCapabilities.ENERGY, side).isPresent()
                    || entity.getCapability(BlackTechSpirit.SPIRIT, side).isPresent()) {
                return true;
            }
        }
        return false;
    }

    /** Uses a core on a block: links a screen or a holo projector, or moves the block
     *  (or a wire's whole run and the ends it reaches) into the chosen network, or out
     *  of it when sneaking. False when used on the core itself. */
    static boolean useOn(net.minecraft.server.level.ServerLevel level, OverseerBlockEntity core, BlockPos pos,
            Player player, boolean sneaking) {
        // This is the only path that returns false; every refusal below still returns true.
        if (pos.equals(core.m_58899_())) {
            return false;
        }
        String ns = "teldavo_black_tech";
        // Overseer ↔ Overseer — a core feeds a screen.
        if (level.m_7702_(pos) instanceof OverseerBlockEntity screen && !screen.isCore()) {
            screen.link(core.m_58899_());
            tell(player, Component.m_237115_("message." + ns + ".overseer.screen_linked"), false);
            return true;
        }
        // Overseer ↔ Holo projector — links the lead projector; sneaking unlinks it.
        if (level.m_7702_(pos) instanceof HoloProjectorBlockEntity projector) {
            // Links always land on the lead projector. When the lead cannot be found, the clicked
            // projector stands in for it.
            HoloProjectorBlockEntity first = projector.leads() ? projector : HoloJoin.at(level, projector.lead());
            if (first == null) {
                first = projector;
            }
            // Unlinking needs no network, so it comes before the network lookup.
            if (sneaking) {
                first.unlinkCore();
                tell(player, Component.m_237115_("message." + ns + ".overseer.holo_unlinked"), false);
                return true;
            }
            // The chosen network is looked up afresh; if it is missing, the player is refused in
            // red and nothing is linked.
            OverseerData.Net net = OverseerData.of(level).network(core.chosen());
            if (net == null) {
                tell(player, Component.m_237115_("message." + ns + ".overseer.no_network"), true);
                return true;
            }
            first.linkCore(core.m_58899_(), net.id);
            tell(player, Component.m_237110_("message." + ns + ".overseer.holo_linked", nameOf(net)), false);
            return true;
        }
        // Everything else: a wire brings its whole run and the ends it reaches,
        // any other block must hold power.
        OverseerData data = OverseerData.of(level);
        int current = wireCurrent(level, pos);
        java.util.List<Long> places = new java.util.ArrayList<>();
        if (current >= 0) {
            // The walk starts at the clicked wire and is bounded by SpiritRules.conduitWalkLimit.
            // The ground only counts a neighbouring block entity as an end when it offers this
            // same current on that face.
            WireRules.Walked run = WireRules.walk(
                    Wires.ground(level, current, (entity, face) -> entity != null && Wires.offers(entity, face, current)),
                    pos.m_121878_(), pos.m_121878_(), SpiritRules.conduitWalkLimit);
            places.addAll(run.places());
            for (WireRules.End end : run.ends()) {
                // Ends already in the run are skipped, and so is the core's own position, so the
                // core is never added to a network through a wire that touches it.
                if (!places.contains(end.place()) && end.place() != core.m_58899_().m_121878_()) {
                    places.add(end.place());
                }
            }
        } else {
            // Only a store, or a block offering energy or spirit, may join; the refusal names the
            // clicked block.
            if (!powered(level.m_7702_(pos))) {
                tell(player, Component.m_237110_("message." + ns + ".overseer.no_power",
                        level.m_8055_(pos).m_60734_().m_49954_()), true);
                return true;
            }
            places.add(pos.m_121878_());
        }
        // The network is checked only after the places are gathered, so a missing network still
        // costs a full wire walk before the refusal.
        int network = core.chosen();
        OverseerData.Net net = data.network(network);
        if (net == null) {
            tell(player, Component.m_237115_("message." + ns + ".overseer.no_network"), true);
            return true;
        }
        int moved = 0;
        // The count rises only when join or leave reports a change, so places already in the
        // wanted state are not counted.
        for (long place : places) {
            if (sneaking) {
                // Sneaking only removes places from this network.
                if (data.networkOf(place) == network && data.leave(place)) {
                    moved++;
                }
            } else if (data.join(place, network)) {
                moved++;
            }
        }
        // The message names the clicked block even when a whole run moved, and it is sent even
        // when the count is zero.
        tell(player, Component.m_237110_(
                "message." + ns + ".overseer." + (sneaking ? "left" : "joined"),
                level.m_8055_(pos).m_60734_().m_49954_(), nameOf(net), MachineMenu.figure(moved)), false);
        return true;
    }

    /** Tell, or be quiet when there is nobody to tell. Refusals show in red. */
    private static void tell(Player player, Component line, boolean refused) {
        // With no player, the outcome is dropped silently.
        if (player != null) {
            player.m_5661_(refused ? line.m_6881_().m_130940_(ChatFormatting.RED) : line, true);
        }
    }
}
