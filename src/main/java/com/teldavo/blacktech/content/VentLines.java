/*
 * Treats ducts and vent segments as lines of joined blocks, and keeps a per-dimension cache of
 * each line that is dropped whenever `changed` bumps that dimension's counter. Once per `second`
 * call, a line's leader pools the gas of all its parts and applies what lies beyond its open ends.
 * It then draws from and pushes to joined fluid handlers within the line's rate, sets each
 * segment's OPEN and LIT state, and shares the result back out. Everything is judged through
 * `VentRules`, fed by a `VentRules.Ground` view of the live level. The remaining helpers read,
 * empty or refill a line for breaks, player reports and fans.
 */
package com.teldavo.blacktech.content;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;

/**
 * The live side of duct lines: walks them in the world for {@link VentRules},
 * caches them per dimension and moves gas through them.
 */
public final class VentLines {

    /**
     * Only static members; no instance is ever made.
     */
    private VentLines() {
    }

    /** One line: the places of its members, and the leader that works for it. */
    public record Line(List<Long> places, long leader) {
    }

    /** Edit counters per dimension: a walked line is good until the ground changes. */
    private static final Map<ResourceKey<Level>, Long> CHANGES = new HashMap<>();
    /**
     * Per dimension, the walked lines and the counter value they were walked at.
     */
    private static final Map<ResourceKey<Level>, Walked> WALKED = new HashMap<>();

    private static final class Walked {
        /**
         * Starts at -1 so the first lookup never matches a counter, since counters start at 0, and
         * the empty map is reset before use.
         */
        long at = -1;
        /** The level the lines were walked in, held weakly so a left world can be freed. */
        WeakReference<Level> of = new WeakReference<>(null);
        /**
         * Every member place of a walked line maps to the same `Line`, so a lookup from any member
         * hits.
         */
        final Map<Long, Line> byPlace = new HashMap<>();
    }

    /** Note that the world changed, so cached lines are walked again. */
    public static void changed(LevelAccessor level) {
        // Only a `Level` that fails the `m_5776_` check bumps the counter; any other accessor
        // changes nothing, so its edits never invalidate the cache.
        if (level instanceof Level world && !world.m_5776_()) CHANGES.merge(world.m_46472_(), 1L, Long::sum);
    }

    /**
     * A dimension that was never changed reads as 0.
     */
    private static long changedAt(Level level) {
        return CHANGES.getOrDefault(level.m_46472_(), 0L);
    }

    /** True for a duct or a vent segment — the members of a line. */
    static boolean member(BlockState state) {
        // Blocks of any other kind end a walk.
        return state.m_60734_() instanceof DuctBlock || state.m_60734_() instanceof VentSegmentBlock;
    }

    /** The ground as {@link VentRules} walks it. */
    static VentRules.Ground ground(Level level) {
        // The view reads blocks live on every call, so it must be walked straight away and not
        // kept.
        return new VentRules.Ground() {
            @Override public boolean member(long place) {
                BlockPos at = BlockPos.m_122022_(place);
                // An unloaded place is never a member, so a walk stops at unloaded chunks.
                return level.m_46749_(at) && VentLines.member(level.m_8055_(at));
            }

            @Override public boolean joined(long place, int face) {
                BlockPos at = BlockPos.m_122022_(place);
                BlockState state = level.m_8055_(at);
                // A duct is joined on a face only when its link on that face is 1; other link
                // values, such as the 2 of an open end, do not join.
                if (state.m_60734_() instanceof DuctBlock) return DuctBlock.link(state, face) == 1;
                if (state.m_60734_() instanceof VentSegmentBlock) {
                    // A segment joins only through its back face, and only when a duct sits on
                    // that side, so two segments back to back never join.
                    return VentSegmentBlock.back(state).m_122411_() == face
                            && level.m_8055_(at.m_121945_(Direction.m_122376_(face))).m_60734_() instanceof DuctBlock;
                }
                return false;
            }

            @Override public int kind(long place) {
                BlockState state = level.m_8055_(BlockPos.m_122022_(place));
                // Non-duct members read as kind -1.
                return state.m_60734_() instanceof DuctBlock duct ? duct.kind() : -1;
            }

            @Override public long step(long place, int face) {
                // Moves a packed place one block across the face.
                return BlockPos.m_121915_(place, Direction.m_122376_(face));
            }
        };
    }

    /** The line a position is in, cached until the ground changes. */
    public static Line lineAt(Level level, BlockPos pos) {
        // The first lookup in a dimension makes its cache.
        Walked walked = WALKED.computeIfAbsent(level.m_46472_(), key -> new Walked());
        long now = changedAt(level);
        // For example, a cache walked at 4 whose counter now reads 5 is emptied whole, not line by
        // line.
        if (walked.at != now || walked.of.get() != level) {
            walked.byPlace.clear();
            walked.at = now;
            walked.of = new WeakReference<>(level);
        }
        Line line = walked.byPlace.get(pos.m_121878_());
        // A hit from any member skips the walk.
        if (line != null) return line;
        List<Long> places = VentRules.walk(ground(level), pos.m_121878_());
        // The copy is unmodifiable, because the same `Line` is handed to every caller.
        line = new Line(List.copyOf(places), VentRules.leader(places));
        // Registers the line under all its places, so later lookups from other members reuse this
        // walk.
        for (long place : places) walked.byPlace.put(place, line);
        return line;
    }

    /**
     * What a position beyond a line end reads as, in the form {@link VentRules#place}
     * takes it; unloaded, out-of-height and member positions read as 3.
     */
    static int placeOf(Level level, BlockPos at) {
        if (!level.m_46749_(at) || level.m_151570_(at)) return 3;
        BlockState state = level.m_8055_(at);
        if (member(state)) return 3;
        // A position is blocked when `GaugeRules.seals` says so from its shape, the AIRTIGHT tag
        // and the shut check, or when it holds any fluid.
        boolean blocked = GaugeRules.seals(state.m_60838_(level, at), state.m_204336_(GaugeScan.AIRTIGHT),
                GaugeScan.shut(state))
                || !state.m_60819_().m_76178_();
        // Open to the sky means at or above the top motion-blocking block of that column.
        boolean sky = at.m_123342_() >= level.m_6924_(Heightmap.Types.MOTION_BLOCKING, at.m_123341_(), at.m_123343_());
        // Whether the dimension has air of its own is looked up by its key's location string.
        return VentRules.place(blocked, OxygenRules.airOfItsOwn(level.m_46472_().m_135782_().toString()), sky);
    }

    /** One second of a line — only the leader answers for it. */
    public static void second(Level level, BlockPos pos) {
        Line line = lineAt(level, pos);
        // Every member may call this each second, but only the leader goes on, so a line is worked
        // once per round however many members tick.
        if (line.places().isEmpty() || line.leader() != pos.m_121878_()) return;
        work(level, line);
    }

    /**
     * Pools, exchanges and reshares in one pass; later steps read the `gas` and `total` left by
     * earlier ones, so their order decides the result.
     */
    private static void work(Level level, Line line) {
        int n = line.places().size();

        // Pool the line as it stands.
        DuctBlockEntity[] parts = new DuctBlockEntity[n];
        BlockState[] states = new BlockState[n];
        int[] gases = new int[n];
        long[] held = new long[n];
        int[] kinds = new int[n];
        int[] grades = new int[n];
        for (int i = 0; i < n; i++) {
            BlockPos at = BlockPos.m_122022_(line.places().get(i));
            states[i] = level.m_8055_(at);
            // A member without a `DuctBlockEntity` counts as empty and later gets no share.
            parts[i] = level.m_7702_(at) instanceof DuctBlockEntity part ? part : null;
            gases[i] = parts[i] == null ? 0 : parts[i].gas();
            held[i] = parts[i] == null ? 0 : parts[i].held();
            boolean duct = states[i].m_60734_() instanceof DuctBlock;
            // Kind and grade are -1 where the block gives none, and `VentRules` combines the
            // per-part values into one kind and one rate for the line.
            kinds[i] = duct ? ((DuctBlock) states[i].m_60734_()).kind() : -1;
            grades[i] = duct ? ((DuctBlock) states[i].m_60734_()).grade()
                    : states[i].m_60734_() instanceof VentHatchBlock hatch ? hatch.grade() : -1;
        }
        // Pools all parts into one gas and one total, returned as {gas, total}.
        long[] one = VentRules.oneGas(gases, held);
        int gas = (int) one[0];
        long total = one[1];

        int kind = VentRules.lineKind(kinds);
        long rate = VentRules.lineRate(VentRules.lineGrade(grades));

        // Read what lies beyond each open end of the line.
        List<Integer> ends = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // Only ducts have open ends; segments are skipped.
            if (!(states[i].m_60734_() instanceof DuctBlock)) continue;
            BlockPos at = BlockPos.m_122022_(line.places().get(i));
            for (Direction side : Direction.values()) {
                // Link 2 marks an open end, and each one adds one reading from `placeOf`.
                if (DuctBlock.link(states[i], side.m_122411_()) == 2) {
                    ends.add(placeOf(level, at.m_121945_(side)));
                }
            }
        }
        // The ends may change the gas and the total before anything is drawn or pushed.
        long[] after = VentRules.atEnds(kind, gas, total, n,
                ends.stream().mapToInt(Integer::intValue).toArray(), rate);
        gas = (int) after[0];
        total = after[1];

        // Decided from the same end readings; later it chooses whether segments open.
        boolean toVoid = VentRules.toVoid(kind, ends.stream().mapToInt(Integer::intValue).toArray());

        // Draw gas from joined neighbours, within the line's rate and free space.
        long budget = rate;
        long totalOpen = VentRules.capacity(n);
        // Free room left in the line after the ends have acted.
        long space = totalOpen - total;
        for (int i = 0; i < n && budget > 0 && space > 0; i++) {
            if (!(states[i].m_60734_() instanceof DuctBlock)) continue;
            BlockPos at = BlockPos.m_122022_(line.places().get(i));
            for (Direction side : Direction.values()) {
                if (budget <= 0 || space <= 0) break;
                if (DuctBlock.link(states[i], side.m_122411_()) != 1) continue;
                BlockPos there = at.m_121945_(side);
                // A line is not drawn off itself.
                if (member(level.m_8055_(there))) continue;
                BlockEntity entity = level.m_7702_(there);
                IFluidHandler handler = entity == null ? null
                        : entity.getCapability(ForgeCapabilities.FLUID_HANDLER, side.m_122424_()).orElse(null);
                if (handler == null) continue;
                // Capped at the int range that fluid handlers take.
                int ask = (int) Math.min(Integer.MAX_VALUE, Math.min(budget, space));
                FluidStack offered = handler.drain(ask, IFluidHandler.FluidAction.SIMULATE);
                int offeredGas = GasStore.kindOf(offered);
                // Only a gas index from 1 to one below `OxygenRules.GASES.size()` counts; 0 is
                // read as no gas.
                boolean gives = !offered.isEmpty() && offeredGas > 0
                        && offeredGas < OxygenRules.GASES.size();
                // Probes whether the neighbour would also take back 1 unit of that gas, so
                // `drawnFrom` can judge the neighbour by both answers.
                boolean takes = gives && handler.fill(new FluidStack(GasStore.fluidOf(offeredGas), 1),
                        IFluidHandler.FluidAction.SIMULATE) > 0;
                if (!VentRules.drawnFrom(gives, takes)) continue;
                // Gas the line cannot take in, given what it already holds, is left where it is.
                if (!VentRules.takes(gas, total, offeredGas)) continue;
                FluidStack got = handler.drain(new FluidStack(offered.getFluid(), ask),
                        IFluidHandler.FluidAction.EXECUTE);
                // Clamps the real drain to between 0 and the amount asked.
                long drawn = Math.max(0, Math.min(ask, got.getAmount()));
                if (drawn <= 0) continue;
                // The drawn gas becomes the line's gas; `takes` has already accepted it.
                gas = offeredGas;
                total += drawn;
                budget -= drawn;
                space -= drawn;
            }
        }

        // Push what the line holds into joined neighbours, within the rate left.
        for (int i = 0; i < n && total > 0 && budget > 0 && gas != 0; i++) {
            if (!(states[i].m_60734_() instanceof DuctBlock)) continue;
            BlockPos at = BlockPos.m_122022_(line.places().get(i));
            for (Direction side : Direction.values()) {
                if (total <= 0 || budget <= 0) break;
                if (DuctBlock.link(states[i], side.m_122411_()) != 1) continue;
                BlockPos there = at.m_121945_(side);
                if (member(level.m_8055_(there))) continue;
                BlockEntity entity = level.m_7702_(there);
                IFluidHandler handler = entity == null ? null
                        : entity.getCapability(ForgeCapabilities.FLUID_HANDLER, side.m_122424_()).orElse(null);
                if (handler == null) continue;
                int offer = (int) Math.min(Integer.MAX_VALUE, Math.min(total, budget));
                int took = handler.fill(new FluidStack(GasStore.fluidOf(gas), offer),
                        IFluidHandler.FluidAction.EXECUTE);
                // Whatever the handler reports, the count is kept between 0 and the offer, so
                // `total` never rises here.
                took = Math.max(0, Math.min(offer, took));
                total -= took;
                budget -= took;
            }
        }

        // Set each segment's open and lit state; a breathing segment uses 10 from the line.
        for (int i = 0; i < n; i++) {
            DuctBlockEntity entity = parts[i];
            // Both the entity and the block must be segments; hatches pass because they are
            // handled as segments below.
            if (!(entity instanceof VentSegmentBlockEntity segment) || !(states[i].m_60734_() instanceof VentSegmentBlock)) continue;
            boolean hatch = states[i].m_60734_() instanceof VentHatchBlock;
            boolean door = hatch && VentHatchBlock.swung(states[i]);
            // A hatch uses its door state, while a plain segment opens from the line's kind and
            // `toVoid` alone.
            boolean open = hatch ? VentRules.hatchAir(door, kind, toVoid) : VentRules.segmentOpen(kind, toVoid);
            boolean lit = false;
            RoomGauge room = segment.readRoom();
            boolean oxygen = gas == 1;
            // Worked out again for each segment, so segments earlier in `places` order see a
            // fuller line than later ones after each breathing segment has taken its 10.
            int pressure = VentRules.pressure(total, n);
            // A plain segment breathes only while shut, and both forms also need oxygen (gas 1)
            // and the room's freshness and oxygen reading.
            boolean breathes = hatch
                    ? VentRules.hatchBreathes(door, open, oxygen, total, pressure, room.fresh(), room.oxygen())
                    : !open && VentRules.breathes(oxygen, total, pressure, room.fresh(), room.oxygen());
            if (breathes) {
                lit = true;
                total -= 10L;
            }
            BlockState state = states[i];
            // The block state is written only when OPEN or LIT actually differ.
            if (state.m_61143_(VentSegmentBlock.OPEN) != open || state.m_61143_(VentSegmentBlock.LIT) != lit) {
                level.m_7731_(segment.m_58899_(),
                        state.m_61124_(VentSegmentBlock.OPEN, open).m_61124_(VentSegmentBlock.LIT, lit), 2);
            }
        }

        // Share the mixture back out over the parts.
        long[] shares = VentRules.shares(total, n);
        for (int i = 0; i < n; i++) {
            // Parts without an entity get nothing written.
            if (parts[i] != null) parts[i].share(gas, shares[i]);
        }
    }

    /**
     * A broken duct: when the loss is more than its own content, the lines
     * joined on either side are emptied; a loud break plays a sound and smoke.
     */
    static void broken(Level level, BlockPos pos, BlockState state, int kind) {
        // Starts from the broken duct's own content, so the line total includes it.
        long lineHeld = level.m_7702_(pos) instanceof DuctBlockEntity part ? part.held() : 0;
        long own = lineHeld;
        List<DuctBlockEntity> halves = new ArrayList<>();
        Set<Long> seen = new HashSet<>();
        for (Direction side : Direction.values()) {
            // Only faces joined with link 1 lead into a half-line.
            if (DuctBlock.link(state, side.m_122411_()) != 1) continue;
            for (long place : VentRules.walk(ground(level), pos.m_121945_(side).m_121878_())) {
                // Two faces can reach the same line, for example around a loop; `seen` keeps each
                // place counted and emptied once.
                if (!seen.add(place)) continue;
                if (level.m_7702_(BlockPos.m_122022_(place)) instanceof DuctBlockEntity part) {
                    halves.add(part);
                    lineHeld += part.held();
                }
            }
        }
        long lost = VentRules.brokenLoses(kind, lineHeld, own);
        // With a loss of, say, 50 against an own content of 20, every part of both halves is
        // emptied; a loss of 20 or less leaves them alone.
        if (lost > own) {
            for (DuctBlockEntity part : halves) part.share(0, 0);
        }
        // Sound and smoke play only on a `ServerLevel`.
        if (VentRules.loudBreak(kind, lost) && level instanceof ServerLevel server) {
            server.m_5594_(null, pos, SoundEvents.f_12031_, SoundSource.BLOCKS, 3.0F, 0.6F);
            server.m_8767_(ParticleTypes.f_123796_, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5,
                    40, 0.4, 0.4, 0.4, 0.1);
        }
    }

    /** Tells the player what the line holds and, on a segment, what it is doing. */
    static void tell(Level level, BlockPos pos, Player player) {
        Line line = lineAt(level, pos);
        // Reads the parts directly and does not use `oneGas`.
        long total = 0;
        int gas = 0;
        int kind = 0;
        for (long place : line.places()) {
            BlockPos at = BlockPos.m_122022_(place);
            if (level.m_7702_(at) instanceof DuctBlockEntity part && part.held() > 0) {
                total += part.held();
                // The reported gas is that of the last part holding anything, and the kind is that
                // of the last duct.
                gas = part.gas();
            }
            if (level.m_8055_(at).m_60734_() instanceof DuctBlock duct) kind = duct.kind();
        }
        // At least 1, so an empty line still passes a positive count to `pressure`.
        int blocks = Math.max(1, line.places().size());
        // Namespace used in every translation key below.
        String ns = "teldavo_black_tech";
        Component kindName = Component.m_237115_("vent." + ns + ".kind." + VentRules.KINDS.get(VentRules.kind(kind)));
        Component gasName = gas == 0
                ? Component.m_237115_("vent." + ns + ".nothing")
                : Component.m_237115_("fluid_type." + ns + "." + OxygenRules.gasName(gas));
        player.m_5661_(Component.m_237110_("message." + ns + ".vent.line",
                kindName, MachineMenu.figure(line.places().size()), MachineMenu.figure(total), gasName,
                MachineMenu.figure(VentRules.pressure(total, blocks))), false);
        if (level.m_7702_(pos) instanceof VentSegmentBlockEntity segment) {
            BlockState state = level.m_8055_(pos);
            RoomGauge room = segment.room();
            boolean hatch = state.m_60734_() instanceof VentHatchBlock;
            // Open outranks breathing, which outranks an open hatch door, and shut is the
            // fallback.
            String word = state.m_61143_(VentSegmentBlock.OPEN) ? "open"
                    : state.m_61143_(VentSegmentBlock.LIT) ? "breathing"
                    : hatch && VentHatchBlock.swung(state) ? "door_open" : "shut";
            Component said = Component.m_237115_("vent." + ns + (hatch ? ".hatch." : ".segment.") + word);
            String room_ = hatch ? ".vent.hatch_room" : ".vent.room";
            String none = hatch ? ".vent.hatch_no_room" : ".vent.no_room";
            // A fresh room reading includes its oxygen figure; otherwise only the state word is
            // sent.
            player.m_5661_(room.fresh()
                    ? Component.m_237110_("message." + ns + room_, MachineMenu.figure(room.oxygen()), said)
                    : Component.m_237110_("message." + ns + none, said), false);
        }
    }

    /** The line joined to a fan on the given face, or null. */
    static Line endLine(Level level, BlockPos fan, Direction face) {
        BlockPos at = fan.m_121945_(face);
        if (!level.m_46749_(at)) return null;
        BlockState state = level.m_8055_(at);
        // The duct beside the fan must be joined (link 1) on the face that looks back at the fan.
        if (!(state.m_60734_() instanceof DuctBlock) || DuctBlock.link(state, face.m_122424_().m_122411_()) != 1) {
            return null;
        }
        Line line = lineAt(level, at);
        return line.places().isEmpty() ? null : line;
    }

    /** The single gas and total a line holds, put together from its parts. */
    static long[] held(Level level, Line line) {
        // Same pooling as in `work`, but without changing anything.
        int n = line.places().size();
        int[] gases = new int[n];
        long[] held = new long[n];
        for (int i = 0; i < n; i++) {
            if (level.m_7702_(BlockPos.m_122022_(line.places().get(i))) instanceof DuctBlockEntity part) {
                gases[i] = part.gas();
                held[i] = part.held();
            }
        }
        return VentRules.oneGas(gases, held);
    }

    /** Put a mixture back into a line, shared out. */
    static void set(Level level, Line line, int gas, long total) {
        // The share count follows the line size, so every place has an index.
        long[] shares = VentRules.shares(total, line.places().size());
        for (int i = 0; i < shares.length; i++) {
            if (level.m_7702_(BlockPos.m_122022_(line.places().get(i))) instanceof DuctBlockEntity part) part.share(gas, shares[i]);
        }
    }

    /** The kind of the first duct in a line, or 0 when it has none. */
    static int kind(Level level, Line line) {
        for (long place : line.places()) {
            if (level.m_8055_(BlockPos.m_122022_(place)).m_60734_() instanceof DuctBlock duct) return duct.kind();
        }
        return 0;
    }

    /** Whether the line's open ends let its air out to the void. */
    static boolean toVoid(Level level, Line line) {
        int kind = kind(level, line);
        // Kinds that pass no air through their ends return false without reading the ends.
        if (!VentRules.airThroughEnds(kind)) return false;
        List<Integer> ends = new ArrayList<>();
        for (long place : line.places()) {
            BlockPos at = BlockPos.m_122022_(place);
            BlockState state = level.m_8055_(at);
            if (!(state.m_60734_() instanceof DuctBlock)) continue;
            for (Direction side : Direction.values()) {
                if (DuctBlock.link(state, side.m_122411_()) == 2) ends.add(placeOf(level, at.m_121945_(side)));
            }
        }
        return VentRules.toVoid(kind, ends.stream().mapToInt(Integer::intValue).toArray());
    }

    /** Whether another fan joined to the line works against this one. */
    static boolean fights(Level level, Line line, BlockPos self, boolean blowsIn) {
        // A set, so the check on each neighbour fan's facing is a fast lookup.
        Set<Long> places = new HashSet<>(line.places());
        for (long place : line.places()) {
            BlockPos at = BlockPos.m_122022_(place);
            BlockState state = level.m_8055_(at);
            if (!(state.m_60734_() instanceof DuctBlock)) continue;
            for (Direction side : Direction.values()) {
                if (DuctBlock.link(state, side.m_122411_()) != 1) continue;
                BlockPos other = at.m_121945_(side);
                // The asking fan itself is never counted.
                if (other.equals(self)) continue;
                BlockState there = level.m_8055_(other);
                if (!(there.m_60734_() instanceof FanBlock) || !(level.m_7702_(other) instanceof FanBlockEntity fan)) continue;
                // The other fan blows into the line when the block it faces is one of the line's
                // places.
                boolean otherBlowsIn = places.contains(other.m_121945_(there.m_61143_(FanBlock.FACING)).m_121878_());
                // One fight with any other fan is enough to answer true.
                if (VentRules.fight(true, blowsIn, fan.running(), otherBlowsIn)) return true;
            }
        }
        return false;
    }
}
