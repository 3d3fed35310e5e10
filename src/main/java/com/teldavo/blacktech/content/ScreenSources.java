/*
 * Answers what a screen can show about the block it watches and the value of each reading. offers
 * builds the menu's reading names from the block entity's type and capabilities, and read answers
 * one of those names as a Reading. stores lists every store of the block, and read returns that
 * list for "all". Capabilities are looked up through find, which tries the unsided lookup first
 * and then each side. Item readings on the server add up every inventory in the block's store
 * group, through handlers and items.
 */
package com.teldavo.blacktech.content;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.registries.ForgeRegistries;

/** Looks at the block a screen watches and answers what it offers and what
 * each of those readings is worth. */
public final class ScreenSources {
    /** An item id and how many of it the read inventories hold. */
    public record Held(String item, long count) {}

    /** One store of a block: its kind, an id for what fills it, its index,
     * and how much it holds of how much. */
    public record Store(String kind, String id, int index, long value, long capacity) {}

    /**
     * Room assumed for an empty slot and for a slot's store listing, capped further by the slot's
     * own limit.
     */
    private static final int STACK = 64;

    /** What one read returns: a status, a number with its ceiling, a word
     * beside it, the items held most, and for "all" every store. */
    public record Reading(
            int status, long value, long capacity, String extra, List<Held> held,
            List<Store> stores) {
        /**
         * Shorthand for readings that carry no store list; only "all" fills the stores field.
         */
        Reading(int status, long value, long capacity, String extra, List<Held> held) {
            this(status, value, capacity, extra, held, List.of());
        }
        /**
         * Carries a non-zero status with zero value and capacity. read uses status 2 for any rule
         * the block does not offer.
         */
        static Reading none(int status) { return new Reading(status, 0, 0, "", List.of()); }
        /**
         * Clamps negatives to zero, so a negative figure from a machine or capability reads as 0
         * of 0 rather than below empty.
         */
        static Reading of(long value, long capacity) {
            return new Reading(0, Math.max(0, value), Math.max(0, capacity), "", List.of());
        }
        /** A number with no ceiling to fill against; it is not clamped at zero. */
        static Reading signed(long value) {
            return new Reading(0, value, 0, "", List.of());
        }
        /**
         * A flag as 1 of 1 or 0 of 1, so a screen can draw it like any other filled bar.
         */
        static Reading yes(boolean yes) { return of(yes ? 1 : 0, 1); }
    }

    private ScreenSources() {
    }

    /** What {@code pos} offers, in the order the menu lists it. */
    public static List<String> offers(Level level, BlockPos pos) {
        // Order of additions is the menu order: sensor names, room names, leak, gas names, matter,
        // then "all", the stores, "working" and the redstone readings.
        List<String> out = new ArrayList<>();
        BlockEntity entity = entityAt(level, pos);
        if (entity instanceof SensorReading sensor) {
            for (String name : List.of("qi_ground", "creatures", "monsters", "animals", "beasts",
                    "tripped", "trips", "track_distance", "track_health", "track_seen", "sounds",
                    "sound_distance", "sound_bearing", "water_depth", "swimmers", "sun_vertical",
                    "sun_horizontal", "sunlight", "daytime", "solar_power")) {
                if (sensor.offersReading(name)) out.add(name);
            }
        }
        if (entity instanceof RoomReading) out.addAll(ScreenRules.ROOM_READINGS);
        if (entity instanceof OxygenDetectorBlockEntity face && GaugeRules.guides(face.machineGrade())) {
            out.add("leak");
        }
        if (entity instanceof RoomReading room) out.addAll(ScreenRules.gasReadings(room.gases().keySet()));
        if (entity instanceof MatterVesselBlockEntity) {
            // Held and spare room.
            out.add("atoms");
            out.add("space");
        }
        // Store names are gathered apart from out so that "all" can be placed ahead of them once
        // it is known whether any exist.
        List<String> materials = new ArrayList<>();
        if (entity instanceof MachineBlockEntity machine) {
            List<String> bars = ScreenRules.MACHINE_BARS.get(machine.name());
            if (bars != null) {
                for (String bar : bars) {
                    // Blank bar names mark unused bar positions, and repeats are dropped so a name
                    // appears once.
                    if (!bar.isEmpty() && !materials.contains(bar)) materials.add(bar);
                }
            }
        }
        // Spiritual energy not already offered through a machine bar.
        if (entity != null && !(entity instanceof ScreenBlockEntity) && !materials.contains("se")) {
            // Screens are excluded so a screen never offers its own stores.
            SpiritualEnergy spirit = find(entity, BlackTechSpirit.SPIRIT);
            if (spirit != null && spirit.capacity() > 0) {
                materials.add("se");
            }
        }
        // Set below only when a spirit vein engine or qi holder has capacity; such a block offers
        // "all" even with no other store listed.
        boolean mana = false;
        // Overseers report energy from their chosen row in read, not from a capability, so they
        // offer it whether or not they expose one.
        if (entity instanceof OverseerBlockEntity && !materials.contains("energy")) {
            materials.add("energy");
        }
        // Only stores with room are offered.
        if (entity != null && !(entity instanceof ScreenBlockEntity)) {
            IEnergyStorage burns = find(entity, ForgeCapabilities.ENERGY);
            if (burns != null && burns.getMaxEnergyStored() > 0) materials.add("energy");
            IFluidHandler flows = find(entity, ForgeCapabilities.FLUID_HANDLER);
            if (flows != null && flows.getTanks() > 0) materials.add("fluid");
            IItemHandler items = find(entity, ForgeCapabilities.ITEM_HANDLER);
            if (items != null && items.getSlots() > 0) {
                materials.add("items");
                materials.add("slots");
            }
            // Qi is shown only inside "all", so it has no menu entry of its own.
            mana = SpiritVeinEngineBlockEntity.capacity(entity) > 0
                    || QiReading.capacity(entity) > 0;
        }
        // Any store at all makes the combined reading available.
        if (!materials.isEmpty() || mana) out.add("all");
        out.addAll(materials);
        if (entity instanceof MachineBlockEntity) out.add("working");
        out.addAll(ScreenRules.REDSTONE_READINGS);
        return out;
    }

    /**
     * Returns the first non-null capability, trying the side-less lookup before the six sides in
     * Direction order. The cast is unchecked; callers receive whatever the capability resolves to.
     */
    private static <T> T find(BlockEntity entity, Capability<T> face) {
        T value = entity.getCapability(face, null).orElse(null);
        if (value != null) return value;
        for (Direction side : Direction.values()) {
            value = entity.getCapability(face, side).orElse(null);
            if (value != null) return value;
        }
        // Fall back to a sect store at this block.
        if (face == ForgeCapabilities.ITEM_HANDLER) return (T) SectsStores.of(entity);
        return null;
    }

    /** Asks {@code rule} of the block at {@code pos}, now. */
    public static Reading read(Level level, BlockPos pos, String rule, int held) {
        // Looked up before the null check so every branch below shares the same entity, which may
        // be null.
        BlockEntity entity = entityAt(level, pos);
        if (rule == null) return Reading.none(2);
        // Gas names are handled before the switch, so none of them reach the cases below.
        if (ScreenRules.isGas(rule)) return gas(entity, ScreenRules.gasOf(rule));
        switch (rule) {
            case "qi_ground", "creatures", "monsters", "animals", "beasts", "tripped", "trips",
                    "track_distance", "track_health", "track_seen", "sounds", "sound_distance",
                    "sound_bearing", "water_depth", "swimmers", "sun_vertical", "sun_horizontal",
                    "sunlight", "daytime", "solar_power" -> {
                // The name list here matches the one in offers. A sensor that does not offer a
                // name gets status 2, the same as a block with no sensor.
                if (entity instanceof SensorReading sensor && sensor.offersReading(rule)) {
                    return sensor.sensorReading(rule);
                }
                return Reading.none(2);
            }
            case "all" -> {
                List<Store> stores = stores(level, pos);
                // Status 5 means the block has no store at all, which is distinct from an unknown
                // rule.
                if (stores.isEmpty()) return Reading.none(5);
                // The headline value and capacity mirror the first store, so a bar can show it
                // while the full list travels in stores.
                return new Reading(0, stores.get(0).value, stores.get(0).capacity,
                        "", List.of(), stores);
            }
            case "atoms", "space" -> {
                if (!(entity instanceof MatterVesselBlockEntity vessel)) {
                    return Reading.none(2);
                }
                // Matter figures are BigInteger and pass through reach, so a huge store saturates
                // at Long.MAX_VALUE instead of wrapping.
                MatterStore store = MatterStore.at(level, vessel.m_58899_());
                BigInteger spare = store.space();
                // "atoms" values the held total in bytes used and "space" the store's room in
                // bytes. Both take the spare space as capacity.
                BigInteger value = "atoms".equals(rule)
                        ? MatterRules.bytesUsed(MatterRules.total(store.held()))
                        : MatterRules.bytesSpace(store.room());
                return Reading.of(reach(value), reach(MatterRules.bytesSpace(spare)));
            }
            case "leak" -> {
                if (!(entity instanceof OxygenDetectorBlockEntity face)
                        || !GaugeRules.guides(face.machineGrade())) {
                    return Reading.none(2);
                }
                long[] known = face.leaks();
                // Status 9 is kept for a detector that is allowed to guide but knows no leak yet.
                if (known.length == 0) return Reading.none(9);
                BlockPos searched = BlockPos.m_122022_(face.searchedFrom());
                // Only the first known leak is reported. Distance is measured from the centre of
                // the searched block, hence +0.5 on each axis, and capacity stays 0.
                return new Reading(0,
                        ScreenRules.leakDistance(
                                searched.m_123341_() + 0.5, searched.m_123342_() + 0.5,
                                searched.m_123343_() + 0.5, known[0]),
                        0, ScreenRules.leakWord(known[0]), List.of());
            }
            case "oxygen", "co2", "sealed", "pressurized", "volume" -> {
                // The freshness checks come in this order so that stale open air reports status 7
                // and any other stale room reports 4.
                if (!(entity instanceof RoomReading room)) return Reading.none(2);
                // A room without a fresh measurement reads as open air or as unsealed.
                if (!room.fresh() && room.openAir()) return Reading.none(7);
                if (!room.fresh()) return Reading.none(4);
                return switch (rule) {
                    case "oxygen" -> Reading.of(room.oxygenPercent(), 100);
                    case "co2" -> Reading.of(room.co2Percent(), 100);
                    case "sealed" -> Reading.yes(room.sealed());
                    case "pressurized" -> Reading.yes(room.pressurized());
                    // "volume" has no ceiling, so its capacity is 0.
                    default -> Reading.of(room.volume(), 0);
                };
            }
            case "se", "ise" -> {
                // A machine that lacks the bar, or a non-machine, gets -1 here.
                int bar = entity instanceof MachineBlockEntity machine
                        ? ScreenRules.machineBar(machine.name(), rule) : -1;
                // Without a machine bar, the block's spiritual energy store answers for "se".
                if (bar < 0 && "se".equals(rule) && entity != null) {
                    SpiritualEnergy spirit = find(entity, BlackTechSpirit.SPIRIT);
                    if (spirit != null && spirit.capacity() > 0) {
                        return Reading.of(spirit.stored(), spirit.capacity());
                    }
                }
                // Reached for "ise" on non-machines and for "se" when no spiritual store with
                // capacity exists.
                if (!(entity instanceof MachineBlockEntity machine)) return Reading.none(2);
                if (bar < 0) return Reading.none(2);
                MachineReadout readout = machine.readout();
                // Bar 0 reads readout figures 0 and 1. Any other bar index reads figures 2 and 3.
                return Reading.of(number(readout, bar == 0 ? 0 : 2),
                        number(readout, bar == 0 ? 1 : 3));
            }
            case "progress" -> {
                int bar = entity instanceof MachineBlockEntity machine
                        ? ScreenRules.machineBar(machine.name(), rule) : -1;
                if (bar < 0 && "se".equals(rule) && entity != null) {
                    SpiritualEnergy spirit = find(entity, BlackTechSpirit.SPIRIT);
                    if (spirit != null && spirit.capacity() > 0) {
                        return Reading.of(spirit.stored(), spirit.capacity());
                    }
                }
                if (!(entity instanceof MachineBlockEntity machine)) return Reading.none(2);
                if (bar < 0) return Reading.none(2);
                MachineReadout readout = machine.readout();
                return Reading.of(number(readout, bar == 0 ? 0 : 2),
                        number(readout, bar == 0 ? 1 : 3));
            }
            case "working" -> {
                if (!(entity instanceof MachineBlockEntity)) return Reading.none(2);
                // Read from the block state at pos, not from the entity.
                return Reading.yes(MachineBlock.working(level.m_8055_(pos)));
            }
            case "energy" -> {
                if (entity instanceof OverseerBlockEntity overseer) {
                    CompoundTag chosen = overseer.chosenRow();
                    // Values come from the "Fe" and "FeMost" long tags of the row the overseer has
                    // chosen.
                    return Reading.of(chosen.m_128454_("Fe"), chosen.m_128454_("FeMost"));
                }
                // The null guard is needed because find dereferences the entity.
                IEnergyStorage joules = entity == null ? null : find(entity, ForgeCapabilities.ENERGY);
                if (joules == null) return Reading.none(2);
                return Reading.of(joules.getEnergyStored(), joules.getMaxEnergyStored());
            }
            case "fluid" -> {
                IFluidHandler flows = entity == null ? null : find(entity, ForgeCapabilities.FLUID_HANDLER);
                if (flows == null || flows.getTanks() <= 0) return Reading.none(2);
                // Only tank 0 feeds this single reading. The full tank list is given by "all".
                FluidStack inside = flows.getFluidInTank(0);
                ResourceLocation fluid = inside.isEmpty() ? null
                        : ForgeRegistries.FLUIDS.getKey(inside.getFluid());
                // extra carries the fluid's registry id, and it is blank for an empty tank or an
                // unregistered fluid.
                return new Reading(0, inside.isEmpty() ? 0 : inside.getAmount(),
                        Math.max(0, flows.getTankCapacity(0)), fluid == null ? "" : fluid.toString(), List.of());
            }
            case "items", "slots" -> {
                IItemHandler one = entity == null ? null : find(entity, ForgeCapabilities.ITEM_HANDLER);
                // Checked against the block's own handler first, so a block without slots answers
                // status 2 even if its group has some.
                if (one == null || one.getSlots() <= 0) return Reading.none(2);
                // On the server, reads every inventory of the store group the block belongs to.
                List<IItemHandler> all = level instanceof ServerLevel server
                        ? handlers(level, StoreGroups.of(server).members(level, pos))
                        : List.of(one);
                // An empty group list, for instance when every member is unloaded or a screen,
                // falls back to this block's own handler.
                if (all.isEmpty()) all = List.of(one);
                // "slots" counts used slots out of all slots. "items" counts items out of room.
                // held limits how many top items are collected.
                return items(all, "slots".equals(rule), held);
            }
            // Capacity 15 matches the clamp in signal.
            case "signal" -> { return Reading.of(signal(level, pos), 15); }
            case "powered" -> { return Reading.yes(signal(level, pos) > 0); }
            default -> { return Reading.none(2); }
        }
    }

    /** Every store of {@code pos}, at most twenty, in the order the screen
     * shows them. */
    public static List<Store> stores(Level level, BlockPos pos) {
        // Unlike offers, a null entity returns the empty list before any capability lookup.
        BlockEntity entity = level.m_7702_(pos);
        if (entity == null || entity instanceof ScreenBlockEntity) return List.of();
        List<Store> out = new ArrayList<>();
        boolean mana = false;
        if (entity instanceof MachineBlockEntity machine) {
            List<String> bars = ScreenRules.MACHINE_BARS.get(machine.name());
            if (bars != null) {
                MachineReadout readout = machine.readout();
                // Store index is the bar's position, so it stays aligned with the machine's bar
                // list even when blank bars are skipped.
                for (int index = 0; index < bars.size(); index++) {
                    String bar = bars.get(index);
                    if (bar.isEmpty()) continue;
                    // Any machine bar named "se" suppresses the separate spiritual-energy store
                    // below, so it is never listed twice.
                    mana |= "se".equals(bar);
                    out.add(new Store(storeOf(bar), "", index,
                            Math.max(0, number(readout, index == 0 ? 0 : 2)),
                            Math.max(0, number(readout, index == 0 ? 1 : 3))));
                }
            }
        }
        // Spiritual energy not already shown through a machine bar.
        if (!mana) {
            SpiritualEnergy spirit = find(entity, BlackTechSpirit.SPIRIT);
            if (spirit != null && spirit.capacity() > 0) {
                out.add(new Store("se", "", 0, Math.max(0, spirit.stored()), spirit.capacity()));
            }
        }
        IEnergyStorage joules = find(entity, ForgeCapabilities.ENERGY);
        if (joules != null && joules.getMaxEnergyStored() > 0) {
            out.add(new Store("energy", "", 0, Math.max(0, joules.getEnergyStored()),
                    joules.getMaxEnergyStored()));
        }
        // Qi from a spirit vein engine, otherwise from any other qi holder.
        long veinCapacity = SpiritVeinEngineBlockEntity.capacity(entity);
        // Engine figures win; qi holder figures are used only when the engine reports no capacity.
        // Stored is clamped at zero but capacity is not touched.
        long veinStored = SpiritVeinEngineBlockEntity.held(entity);
        if (veinCapacity <= 0) {
            veinCapacity = QiReading.capacity(entity);
            veinStored = QiReading.held(entity);
        }
        if (veinCapacity > 0) {
            out.add(new Store("qi", "", 0, Math.max(0, veinStored), veinCapacity));
        }
        IFluidHandler flows = find(entity, ForgeCapabilities.FLUID_HANDLER);
        if (flows != null) {
            // The 20-store cap is checked in the loop so a block with many tanks stops early.
            for (int tank = 0; tank < flows.getTanks() && out.size() < 20; tank++) {
                FluidStack inside = flows.getFluidInTank(tank);
                // Empty tanks of a liquid store past the first are left out.
                if (inside.isEmpty() && flows instanceof LiquidStore.Handler && tank > 0) continue;
                // Example: a liquid store with tanks [water, empty, lava] lists tanks 0 and 2. Any
                // other handler lists all three.
                ResourceLocation fluid = inside.isEmpty() ? null
                        : ForgeRegistries.FLUIDS.getKey(inside.getFluid());
                out.add(new Store("fluid", fluid == null ? "" : fluid.toString(), tank,
                        inside.isEmpty() ? 0 : inside.getAmount(), Math.max(0, flows.getTankCapacity(tank))));
            }
        }
        IItemHandler items = find(entity, ForgeCapabilities.ITEM_HANDLER);
        if (items != null && items.getSlots() > 0) {
            // Whether to list slot by slot depends only on the slot count.
            if (ScreenRules.slotBySlot(items.getSlots())) {
                for (int slot = 0; slot < items.getSlots() && out.size() < 20; slot++) {
                    ItemStack stack = items.getStackInSlot(slot);
                    ResourceLocation id = stack.m_41619_() ? null : ForgeRegistries.ITEMS.getKey(stack.m_41720_());
                    // A negative slot limit is taken as 0, which makes room 0 for that slot.
                    int limit = Math.max(0, items.getSlotLimit(slot));
                    // Example: 16 ender pearls in a limit-64 slot give room min(64,16)=16. An
                    // empty slot with limit 1 gives room 1.
                    long room = Math.min(limit, stack.m_41619_() ? STACK : stack.m_41741_());
                    // Capacity never falls below the count, so an overfilled slot reads as full
                    // rather than past full.
                    out.add(new Store("slot", id == null ? "" : id.toString(), slot,
                            stack.m_41613_(), Math.max(room, stack.m_41613_())));
                }
            } else {
                // Too many slots to list one by one: the inventory is counted as a whole.
                Reading total = items(List.of(items), false, 0);
                // held is 0, so no item names are collected for this total.
                out.add(new Store("items", "", 0, total.value, total.capacity));
            }
        }
        // Earlier stores are added without checking the cap, so the list is cut to 20 here and
        // returned unmodifiable.
        return out.size() <= 20 ? List.copyOf(out) : List.copyOf(out.subList(0, 20));
    }

    private static Reading gas(BlockEntity entity, String name) {
        if (!(entity instanceof RoomReading room)) return Reading.none(2);
        if (!room.fresh() && room.openAir()) return Reading.none(7);
        if (!room.fresh()) return Reading.none(4);
        // Shares are out of 1,000,000. An absent gas reads 0 with extra "absent", so it can be
        // told apart from a gas that is present at zero.
        Integer share = room.gases().get(name);
        // A gas not present reads zero and is marked absent.
        return new Reading(0, share == null ? 0 : share, 1_000_000,
                share == null ? "absent" : "", List.of());
    }

    public static Component readingName(String reading) {
        if (ScreenRules.isGas(reading)) {
            return OxygenMenu.gasName(ScreenRules.gasOf(reading));
        }
        // Unknown reading names fall back to the "none" translation key instead of a key that has
        // no text.
        return Component.m_237115_("screen.teldavo_black_tech.reading."
                + (ScreenRules.known(reading) ? reading : "none"));
    }

    /**
     * Maps a machine bar name to a store kind. Every name other than "ise" and "progress" counts
     * as spiritual energy.
     */
    private static String storeOf(String slot) {
        return switch (slot) {
            case "ise" -> "ise";
            case "progress" -> "progress";
            default -> "se";
        };
    }

    /** The block entity at {@code pos}, or null. */
    private static BlockEntity entityAt(Level level, BlockPos pos) {
        return level.m_7702_(pos);
    }

    /** A figure as a long, saturating at {@link Long#MAX_VALUE} once it
     * grows too large. */
    private static long reach(BigInteger figure) {
        // Example: 2^63 has bitLength 64 and saturates. 2^63 - 1 has bitLength 63 and passes
        // through unchanged.
        return figure.bitLength() < 64 ? figure.longValue() : Long.MAX_VALUE;
    }

    /** One figure of a machine's readout, read as a plain number. */
    private static long number(MachineReadout readout, int index) {
        return readout.plain(index);
    }

    /** The item handlers of the loaded blocks at {@code members}, skipping
     * screens and removed blocks. */
    public static List<IItemHandler> handlers(Level level, List<BlockPos> members) {
        List<IItemHandler> out = new ArrayList<>();
        // An inventory shared by several blocks, such as a double chest, is counted once.
        Set<Object> distinct = new HashSet<>();
        // Members are visited in the order given, so when two share one inventory the first
        // member's handler is the one kept.
        for (BlockPos at : members) {
            // Unloaded positions are skipped before looking up the entity.
            if (!level.m_46749_(at)) continue;
            BlockEntity entity = level.m_7702_(at);
            if (entity == null || entity.m_58901_() || entity instanceof ScreenBlockEntity) continue;
            Object whole = QiankunChests.sameInventory(entity);
            // A null key means no shared inventory was detected, and such blocks are never
            // deduplicated.
            if (whole != null && !distinct.add(whole)) continue;
            IItemHandler items = find(entity, ForgeCapabilities.ITEM_HANDLER);
            if (items != null) out.add(items);
        }
        return out;
    }

    /**
     * Sums every slot of every handler. most is how many of the largest item totals to return, and
     * 0 skips the per-item tally.
     */
    private static Reading items(List<IItemHandler> all, boolean count, int most) {
        boolean collect = most > 0;
        long stored = 0;
        long room = 0;
        long used = 0;
        long empty = 0;
        Map<String, Long> totals = new LinkedHashMap<>();
        for (IItemHandler one : all) {
            // Total slot count across handlers, used as capacity in "slots" mode.
            empty += one.getSlots();
            for (int slot = 0; slot < one.getSlots(); slot++) {
                ItemStack stack = one.getStackInSlot(slot);
                int cap = Math.max(0, one.getSlotLimit(slot));
                if (stack.m_41619_()) {
                    // Empty slots add room up to STACK or the slot limit, whichever is smaller.
                    room += Math.min(cap, STACK);
                } else {
                    used++;
                    stored = TerminalRules.add(stored, stack.m_41613_());
                    // A filled slot's room is the smaller of its limit and the item's max stack
                    // size, but never less than its count.
                    room = TerminalRules.add(room, Math.max(Math.min(cap, stack.m_41741_()), stack.m_41613_()));
                    if (collect) {
                        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
                        // Counts merge by registry id across all slots and handlers, so one item
                        // spread over several chests forms one total.
                        if (id != null) totals.merge(id.toString(), (long) stack.m_41613_(), TerminalRules::add);
                    }
                }
            }
        }
        List<Held> held = new ArrayList<>();
        if (collect) {
            // Sorted largest first. The stream keeps encounter order for ties, so equal totals
            // stay in the order first seen.
            totals.entrySet().stream()
                    .sorted((left, right) -> Long.compare(right.getValue(), left.getValue()))
                    .limit(most)
                    .forEach(entry -> held.add(new Held(entry.getKey(), entry.getValue())));
        }
        // Capacity is at least the stored count, so the bar never shows more than full.
        return count ? new Reading(0, used, empty, "", List.copyOf(held))
                : new Reading(0, stored, Math.max(stored, room), "", List.copyOf(held));
    }

    /** The strongest redstone signal at {@code at}, counting a signal
     * source's own output, clamped to 0..15. */
    public static int signal(Level level, BlockPos at) {
        int best = level.m_277086_(at);
        BlockState asset = level.m_8055_(at);
        // Only a block that is a signal source adds its own output on each face to the signal it
        // receives.
        if (asset.m_60803_()) {
            for (Direction face : Direction.values()) {
                best = Math.max(best, asset.m_60746_(level, at, face));
            }
        }
        // Clamped so a value outside 0..15 from either source cannot leave the redstone range.
        return Math.max(0, Math.min(15, best));
    }
}
