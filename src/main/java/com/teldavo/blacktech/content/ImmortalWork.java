/*
 * Runs a machine's upgrade effects each server tick and a once-a-second pass over tracked and
 * loose immortal blocks. tick wraps the machine's own serverTick: it notes the level of a store
 * that only receives energy, runs the tick plus any swift_work replays paid from the Bank value,
 * and refunds part of the energy drawn. It then moves items through the bays, counts Worked ticks
 * toward earning, and runs hands and aura on every twentieth value of now. second walks a copy of
 * the TRACKED positions and earns when a block's print changes, then lets loose immortal blocks
 * beside a working machine earn. All ranks and counters live in the holder's tag, which both paths
 * read and write in place.
 */
package com.teldavo.blacktech.content;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemHandlerHelper;
import net.minecraftforge.items.ItemStackHandler;

import org.joml.Vector3f;

/**
 * What immortal upgrades do to blocks:
 *
 * <ul>
 *   <li><b>Immortal Work</b> — a working machine earns one unit for every
 *       20 ticks it spends working.</li>
 *   <li><b>Immortal Print</b> — a tracked block earns a unit once a second
 *       when its contents have changed; a loose immortal block earns one
 *       once a second while beside a working machine.</li>
 *   <li><b>Bays</b> — an {@code output_bay} pulls product off the machine's
 *       output into the bay; an {@code input_bay} feeds the bay's items into
 *       the machine.</li>
 *   <li><b>Hands</b> — the bay's product is pushed into the block on the
 *       chosen face.</li>
 * </ul>
 *
 * {@code swift_work} replays the machine's own tick as the bank allows;
 * {@code thrift} refunds part of the energy a tick drew.
 */
public final class ImmortalWork {

    private ImmortalWork() {}

    // ===== per-server-tick ==================================================

    public static void tick(MachineBlockEntity machine) {
        // Ranks, Bank, Worked, Face and Colour all come from this holder's tag, and every write
        // below goes to this one tag object.
        ImmortalBlocks.Holder holder = ImmortalBlocks.of(machine);
        CompoundTag data = holder.data();
        // The checks below treat a rank above zero as the upgrade being present; both ranks are
        // read once, before any tick runs.
        int swift = ImmortalBlocks.rank(data, "swift_work");
        int thrift = ImmortalBlocks.rank(data, "thrift");

        // ---- thrift: measure what the tick drew from our own store --------
        IEnergyStorage spender = thrift > 0 ? spender(machine) : null;
        // The level is taken before any tick, so the difference measured afterwards covers the
        // normal tick and every swift replay together; with no thrift, before stays 0 and is never
        // used.
        long before = spender == null ? 0 : spender.getEnergyStored();

        machine.serverTick(); // the tick, exactly as the world would give it

        // ---- swift work: bank the overshoot; catch up while you have it ---
        if (swift > 0) {
            // extraTicks takes the stored Bank and the rank and returns a pair: index 0 is stored
            // back as the new Bank, index 1 is how many extra ticks to replay now.
            long[] spun = ImmortalRules.extraTicks(data.m_128454_("Bank"), swift);
            data.m_128356_("Bank", spun[0]);
            // Replays stop as soon as m_58901_ turns true, so a machine that one of its own ticks
            // removes is not ticked again; the replays left over are not put back into the Bank.
            for (long t = 0; t < spun[1] && !machine.m_58901_(); t++) machine.serverTick();
            // note m_58901_: the machine can be removed mid-tick
        }

        // ---- thrift: give back a refund of what was drawn -----------------
        if (spender != null) {
            // before minus the current level is what all ticks of this call drew; if something fed
            // the store meanwhile the difference can be zero or negative, and refund decides what
            // that gives. Example: 1000 before and 400 after passes 600 to refund along with the
            // thrift rank.
            long refund = ImmortalRules.refund(before - spender.getEnergyStored(), thrift);
            // receiveEnergy takes an int, so a refund above Integer.MAX_VALUE is capped, and the
            // store may accept less than it is offered.
            if (refund > 0) spender.receiveEnergy((int) Math.min(Integer.MAX_VALUE, refund), false);
        }

        // Everything after this needs a server level and a machine that m_58901_ doesn't report,
        // so a client-side or removed machine stops here, after the energy work.
        if (!(machine.m_58904_() instanceof ServerLevel level) || machine.m_58901_()) return;
        // now sets the schedules below: bays run when it is a multiple of 10, hands and aura when
        // it is a multiple of 20, so every machine acts on the same values rather than being
        // staggered.
        long now = level.m_46467_();

        // ---- bays move product twice a second -----------------------------
        if (now % 10 == 0) bays(machine, holder, data);

        // ---- immortal work: a stroke per pooled second of working ---------
        if (MachineBlock.working(machine.m_58900_())) {
            // Worked carries across calls and counts only working ticks; when it reaches 20, 20 is
            // taken off and one unit is earned. Example: from 19, a working tick makes 20, earns 1
            // and stores 0. A tick that isn't working leaves the count where it is rather than
            // resetting it.
            int worked = data.m_128451_("Worked") + 1;
            if (worked >= 20) {
                worked -= 20;
                ImmortalBlocks.earn(holder, 1L);
            }
            data.m_128405_("Worked", worked);
        }

        // ---- hands and the aura every second ------------------------------
        if (now % 20 == 0) {
            // On these values the bays have already run earlier in the same call, so items just
            // pulled into the output bay can be pushed out at once.
            hands(machine, holder, data);
            aura(level, machine.m_58899_(), data);
        }
    }

    /** Any energy store that takes but never gives counts as what the work spent. */
    static IEnergyStorage spender(BlockEntity machine) {
        IEnergyStorage fe = machine.getCapability(ForgeCapabilities.ENERGY, null).orElse(null);
        // Only a store that receives but cannot extract is measured, since energy given out to
        // neighbours during the tick would otherwise show up as energy the work spent.
        return fe != null && fe.canReceive() && !fe.canExtract() ? fe : null;
    }

    // ---- bays ----------------------------------------------------------

    private static void bays(MachineBlockEntity machine, ImmortalBlocks.Holder holder, CompoundTag data) {
        boolean outBay = ImmortalBlocks.rank(data, "output_bay") > 0;
        boolean inBay = ImmortalBlocks.rank(data, "input_bay") > 0;
        // With neither bay present this returns before ImmortalBays.of, so machines without bays
        // never reach bay storage.
        if (!outBay && !inBay) return;
        ImmortalBays bays = ImmortalBays.of(holder);
        IItemHandler made = machine.immortalOutput();
        if (outBay && made != null) {
            for (int s = 0; s < made.getSlots(); s++) {
                // Each slot is first simulated for up to 10 items, and only the count the out bay
                // actually accepted is then extracted for real. Example: 10 simulated and 3 left
                // over by insertItemStacked, so 7 are extracted.
                ItemStack stack = made.extractItem(s, 10, true);
                if (stack.m_41619_()) continue;
                int moved = stack.m_41613_() - ItemHandlerHelper.insertItemStacked(bays.out, stack, false).m_41613_();
                if (moved > 0) made.extractItem(s, moved, false);
            }
        }
        if (inBay) {
            // For each input bay slot, up to 10 items are offered to the machine's handler on each
            // face in Direction order; the first face that takes any ends the search, so one slot
            // feeds at most one face per call.
            for (int s = 0; s < bays.in.getSlots(); s++) {
                ItemStack stack = bays.in.extractItem(s, 10, true);
                if (stack.m_41619_()) continue;
                for (Direction side : Direction.values()) {
                    IItemHandler taker = machine.getCapability(ForgeCapabilities.ITEM_HANDLER, side).orElse(null);
                    // A face with no handler, or one that returns the same handler object as the
                    // output, is skipped, so bay items are never fed into the output.
                    if (taker == null || taker == made) continue;
                    // The count of the remainder from insertItem gives how many the taker
                    // accepted, and only that many leave the bay.
                    int moved = stack.m_41613_()
                            - ItemHandlerHelper.insertItem(taker, stack, false).m_41613_();
                    if (moved > 0) {
                        bays.in.extractItem(s, moved, false);
                        break;
                    }
                }
            }
        }
    }

    private static void hands(MachineBlockEntity machine, ImmortalBlocks.Holder holder, CompoundTag data) {
        int rank = ImmortalBlocks.rank(data, "bay_hands");
        // Face is -1 when the tag lacks it, and any value outside 0 to 5 also turns the hands off,
        // because only six directions can be indexed.
        int face = data.m_128441_("Face") ? data.m_128451_("Face") : -1;
        if (rank <= 0 || face < 0 || face >= 6 || machine.m_58904_() == null) return;
        Direction side = Direction.m_122376_(face);
        BlockEntity beside = machine.m_58904_().m_7702_(machine.m_58899_().m_121945_(side));
        if (beside == null) return;
        // The neighbour is asked for its handler on the opposite side, the face that looks back at
        // the machine.
        IItemHandler taker = beside.getCapability(ForgeCapabilities.ITEM_HANDLER, side.m_122424_()).orElse(null);
        if (taker == null) return;
        ItemStackHandler out = ImmortalBays.of(holder).out;
        // left is one item budget for the whole call, taken from the rank and shared by all output
        // slots in order. Example: with a budget of 16, 10 items in slot 0 and 20 in slot 1, 10
        // then 6 are moved.
        int left = ImmortalRules.handsPerSecond(rank);
        for (int s = 0; s < out.getSlots() && left > 0; s++) {
            // The simulated extract asks for at most left, so no slot can go over the remaining
            // budget.
            ItemStack stack = out.extractItem(s, left, true);
            if (stack.m_41619_()) continue;
            int moved = stack.m_41613_() - ItemHandlerHelper.insertItemStacked(taker, stack, false).m_41613_();
            if (moved > 0) {
                out.extractItem(s, moved, false);
                left -= moved;
            }
        }
    }

    // ---- aura ----------------------------------------------------------

    static void aura(ServerLevel level, BlockPos pos, CompoundTag data) {
        int rank = ImmortalBlocks.rank(data, "aura");
        if (rank <= 0) return;
        // floorMod folds any stored Colour, negative or large, into 0 to 15 to pick one of the 16
        // dye colours, whose packed RGB integer is then split into three 0 to 1 floats for the
        // dust.
        int colour = DyeColor.m_41053_(Math.floorMod(data.m_128451_("Colour"), 16)).m_41071_();
        Vector3f rgb = new Vector3f(((colour >> 16) & 0xff) / 255f,
                ((colour >> 8) & 0xff) / 255f, (colour & 0xff) / 255f);
        level.m_8767_(new DustParticleOptions(rgb, 1f),
                pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5,
                ImmortalRules.auraPerSecond(rank), 0.6, 0.6, 0.6, 0);
    }

    // ===== once a second: tracked blocks and loose immortal blocks ===========

    private static final Map<ServerLevel, Set<Long>> TRACKED = new HashMap<>();

    /** Put a block on the printer's list. */
    public static synchronized void track(ServerLevel level, BlockPos pos) {
        // Positions are kept as packed longs in a set per level, so tracking the same block twice
        // has no effect; TRACKED is a plain HashMap, and every access to it holds the lock on the
        // class.
        TRACKED.computeIfAbsent(level, l -> new HashSet<>()).add(pos.m_121878_());
    }

    public static synchronized void untrack(ServerLevel level, BlockPos pos) {
        Set<Long> set = TRACKED.get(level);
        // Untracking a level or position that isn't listed does nothing.
        if (set != null) set.remove(pos.m_121878_());
    }

    public static synchronized void untrackChunk(ServerLevel level, int chunkX, int chunkZ) {
        Set<Long> set = TRACKED.get(level);
        if (set == null) return;
        // A position belongs to the chunk when its x and z shifted right by 4 equal the chunk
        // coordinates; the arithmetic shift keeps negative coordinates right, so x = -1 gives
        // chunk -1.
        set.removeIf(pos -> {
            BlockPos p = BlockPos.m_122022_(pos);
            return (p.m_123341_() >> 4) == chunkX && (p.m_123343_() >> 4) == chunkZ;
        });
    }

    public static synchronized void forget(ServerLevel level) {
        // The level's whole entry is removed rather than emptied, so the map keeps no reference to
        // the level afterwards.
        TRACKED.remove(level);
    }

    /**
     * Once a second, for every tracked block that is still there: pay Print
     * for the contents changing, and keep the aura going. Then every loose
     * immortal block beside a working machine earns, and keeps its aura.
     */
    public static void second(ServerLevel level) {
        List<Long> places;
        // The set is copied under the lock and walked after it is released, so the untrack calls
        // inside the loop don't change the collection being iterated.
        synchronized (ImmortalWork.class) {
            Set<Long> set = TRACKED.get(level);
            places = set == null ? List.of() : new ArrayList<>(set);
        }
        for (long packed : places) {
            BlockPos pos = BlockPos.m_122022_(packed);
            if (!level.m_46749_(pos)) continue; // unloaded — counted next visit
            BlockEntity entity = level.m_7702_(pos);
            // Machines earn through tick instead and are dropped from the list, as are positions
            // with no entity or a state that is no longer immortal.
            if (entity == null || entity instanceof MachineBlockEntity || !ImmortalBlocks.isImmortal(entity.m_58900_())) {
                untrack(level, pos); // it moved away or is no longer here to work
                continue;
            }
            ImmortalBlocks.Holder holder = ImmortalBlocks.of(entity);
            CompoundTag data = holder.data();
            long print = print(entity);
            // The first visit only records the print, since there is no earlier value to compare
            // with; after that, any change, however large and in whichever direction, earns
            // exactly one unit.
            if (data.m_128441_("Print") && data.m_128454_("Print") != print) {
                ImmortalBlocks.earn(holder, 1L);
            }
            data.m_128356_("Print", print);
            aura(level, pos, data);
        }
        // Loose blocks come from the level's ledger, not TRACKED; one that is unloaded or no
        // longer immortal is skipped here but not removed from the ledger.
        for (BlockPos pos : ImmortalLedger.of(level).looseIn(level)) {
            if (!level.m_46749_(pos)) continue;
            if (!ImmortalBlocks.isImmortal(level.m_8055_(pos))) continue;
            ImmortalBlocks.Holder holder = ImmortalLedger.of(level).holder(level, pos);
            // Earning needs a working neighbour, but the aura is shown either way.
            if (besideWork(level, pos)) ImmortalBlocks.earn(holder, 1L);
            aura(level, pos, holder.data());
        }
    }

    /** Whether any loaded neighbour is a working machine. */
    static boolean besideWork(ServerLevel level, BlockPos pos) {
        for (Direction side : Direction.values()) {
            BlockPos at = pos.m_121945_(side);
            // Unloaded neighbours are never queried, so a working machine in an unloaded chunk
            // next door doesn't count.
            if (level.m_46749_(at) && MachineBlock.working(level.m_8055_(at))) return true;
        }
        return false;
    }

    /** What a block holds, counted in everything that can be counted. */
    static long print(BlockEntity entity) {
        // Values are added in a fixed order (energy, spirit, each item slot's count, each tank's
        // amount), and the hash of this list stands for the block's contents.
        List<Long> held = new ArrayList<>();
        IEnergyStorage fe = entity.getCapability(ForgeCapabilities.ENERGY, null).orElse(null);
        if (fe != null) held.add((long) fe.getEnergyStored());
        SpiritualEnergy se = entity.getCapability(BlackTechSpirit.SPIRIT, null).orElse(null);
        if (se != null) held.add(se.stored());
        IItemHandler items = entity.getCapability(ForgeCapabilities.ITEM_HANDLER, null).orElse(null);
        if (items != null) {
            for (int i = 0; i < items.getSlots(); i++) {
                // Only counts are recorded, not what the item or fluid is, so swapping contents
                // for an equal amount of something else leaves the print unchanged.
                held.add((long) items.getStackInSlot(i).m_41613_());
            }
        }
        IFluidHandler fluids = entity.getCapability(ForgeCapabilities.FLUID_HANDLER, null).orElse(null);
        if (fluids != null) {
            for (int i = 0; i < fluids.getTanks(); i++) {
                held.add((long) fluids.getFluidInTank(i).getAmount());
            }
        }
        // Different contents can hash to the same value, and then that change earns nothing.
        return held.hashCode(); // only ever compared against itself
    }
}
