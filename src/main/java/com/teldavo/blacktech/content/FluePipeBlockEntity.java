/*
 * Keeps a flue pipe's closed-side mask, saves and syncs it, and builds the numbers its screen
 * shows. The menu calls read when it opens, every 20 ticks, and after a toggle. read walks the
 * joined pipes breadth-first from this position, collecting grades, the coal generators that touch
 * the run, and the distinct blocks that take fume or energy. It then sums the generators' tallies
 * into a fixed-size long array laid out by the FluePipeMenu index constants. toggle changes the
 * mask on the server only, then asks the block for its joined state again.
 */
package com.teldavo.blacktech.content;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A flue pipe's memory, which is only its closed sides.
 *
 * <p>The pipes joined to it read as one run ({@code GeneratorRules.walksOn}), and that
 * reading is what the screen sees: how many pipes, the lowest grade of them, the rate
 * they can carry, which generators are on them, and what those generators' tallies
 * show for each sink and for each end.
 */
public class FluePipeBlockEntity extends BlockEntity implements MenuProvider {

    /**
     * Key of the byte that holds the mask in saved and synced tags; the save leaves it out when
     * the mask is zero.
     */
    static final String TAG_CLOSED = "Closed";

    /** The closed sides, one bit each, by the side's 3D data value. */
    private int closed;

    public FluePipeBlockEntity(BlockPos pos, BlockState state) {
        super(BlackTechFumes.FLUE_PIPE_TYPE.get(), pos, state);
    }

    /**
     * The raw mask, which the menu's closed-sides data slot reads live.
     */
    public int closed() {
        return closed;
    }

    /**
     * A null side counts as open.
     */
    public boolean closed(Direction side) {
        return side != null && FumeRules.closed(closed, side.m_122411_());
    }

    /**
     * Opens or closes one side on the server, then puts the pipe's joined shape back
     * and tells the neighbours.
     */
    public void toggle(int side) {
        // Only the server changes the mask, and an index outside 0 to 5 is not a side, so it is
        // ignored.
        if (f_58857_ == null || f_58857_.m_5776_() || side < 0 || side >= 6) {
            return;
        }
        closed = FumeRules.toggled(closed, side);
        // Marks the entity dirty so the new mask is saved.
        m_6596_();
        BlockState state = m_58900_();
        if (state.m_60734_() instanceof FluePipeBlock pipe) {
            // Asks the block for the state that fits the new mask and sets it with flag 3, which
            // notifies neighbours and clients. It then sends the block update and updates the
            // neighbours at this position.
            BlockState joined = pipe.joinedState(f_58857_, f_58858_);
            f_58857_.m_7731_(f_58858_, joined, 3);
            f_58857_.m_7260_(f_58858_, state, joined, 2);
            f_58857_.m_46672_(f_58858_, pipe);
        }
        // Runs even when the block here is no longer a flue pipe.
        FluePipeBlock.changed(f_58857_);
    }

    /**
     * The report the screen shows.
     *
     * <p>The numbers: pipes, lowest grade + 1, carry rate, efficiency, generators,
     * end count, open ends, the five tallies summed over the generators, then up to ten
     * ends, each as its packed place, its block's id and the amount it took.
     */
    long[] read() {
        // All zeros when there is no level, which the screen shows as no pipes and no grade.
        long[] out = new long[FluePipeMenu.NUMBERS];
        if (f_58857_ == null) {
            return out;
        }
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        // seen holds every pipe ever queued, so a loop in the run is walked once. found keys ends
        // by position and face, so a block touching two pipes counts once per face.
        Set<BlockPos> seen = new HashSet<>();
        Set<FumeRules.End> found = new HashSet<>();
        List<Integer> grades = new ArrayList<>();
        // Insertion order keeps generators in the order they were found, and the set counts a
        // generator that touches several pipes once.
        Set<CoalGeneratorBlockEntity> generators = new LinkedHashSet<>();
        // For the first ten ends only, each entry holds the packed relative place, the block
        // registry id, the absolute packed position and the face index; the last two rebuild the
        // tally key later.
        List<long[]> shown = new ArrayList<>();
        queue.add(f_58858_);
        // The start is marked seen before the walk so no neighbour queues it again.
        seen.add(f_58858_);
        int pipes = 0;
        int ends = 0;
        int open = 0;
        // The walk stops when the queue empties or when walksOn refuses the current pipe count
        // against GeneratorRules.pipeWalkLimit, so a very large run is read only in part.
        while (!queue.isEmpty() && GeneratorRules.walksOn(pipes, GeneratorRules.pipeWalkLimit)) {
            BlockPos at = queue.poll();
            BlockState state = f_58857_.m_8055_(at);
            // A queued position that is no longer a pipe, including the start, is skipped and not
            // counted.
            if (!(state.m_60734_() instanceof FluePipeBlock pipe)) {
                continue;
            }
            pipes++;
            grades.add(pipe.grade());
            for (Direction side : Direction.values()) {
                // Only sides the state shows as joined are followed.
                if (!FluePipeBlock.joined(state, side)) {
                    continue;
                }
                BlockPos next = at.m_121945_(side);
                // Unloaded neighbours are neither walked nor counted, and the load check comes
                // before any state is read.
                if (!f_58857_.m_46749_(next)) {
                    continue;
                }
                BlockState there = f_58857_.m_8055_(next);
                // Pipes are queued for the walk, never reported as ends.
                if (there.m_60734_() instanceof FluePipeBlock) {
                    if (seen.add(next)) {
                        queue.add(next);
                    }
                    continue;
                }
                BlockEntity entity = f_58857_.m_7702_(next);
                // A generator block without its generator entity is dropped, not taken as an end.
                if (there.m_60734_() instanceof CoalGeneratorBlock) {
                    if (entity instanceof CoalGeneratorBlockEntity generator) {
                        generators.add(generator);
                    }
                    continue;
                }
                // face is the neighbour's side that faces this pipe, and handlers are asked on it.
                // whole is true when the block takes fume; a block that takes only energy still
                // counts as an end, with whole false.
                Direction face = side.m_122424_();
                boolean whole = FluePipeBlock.takesFume(entity, face);
                if (!whole && !FluePipeBlock.takesEnergy(entity, face)) {
                    continue;
                }
                FumeRules.End end = new FumeRules.End(next.m_121878_(), face.m_122411_());
                if (!found.add(end)) {
                    continue;
                }
                ends++;
                // Ends past the tenth are counted but not listed.
                if (shown.size() < 10) {
                    // The place is relative to this block, not to the pipe being walked: an end at
                    // dx 3, dy 0, dz -1 from here packs those three offsets along with the face
                    // and the whole flag.
                    shown.add(new long[] {
                            FumeRules.packPlace(next.m_123341_() - f_58858_.m_123341_(),
                                    next.m_123342_() - f_58858_.m_123342_(),
                                    next.m_123343_() - f_58858_.m_123343_(),
                                    face.m_122411_(), whole),
                            BuiltInRegistries.f_256975_.m_7447_(there.m_60734_()),
                            next.m_121878_(), face.m_122411_()
                    });
                }
            }
            // Open ends are counted per walked pipe, once for each pipe whose joined sides openEnd
            // accepts.
            if (GeneratorRules.openEnd(FluePipeBlock.joinedSides(state))) {
                open++;
            }
        }
        // A negative lowest stands for no grade: the +1 below stores it as 0, and rate and
        // efficiency stay 0. A lowest grade of 2 is stored as 3.
        int lowest = GeneratorRules.lowestGrade(grades);
        // One game time is used for every tally read, so all sums refer to the same moment.
        long now = f_58857_.m_46467_();
        out[FluePipeMenu.PIPES] = pipes;
        out[FluePipeMenu.LOWEST] = lowest + 1L;
        out[FluePipeMenu.RATE] = lowest < 0 ? 0 : GeneratorRules.pipeRate(lowest);
        out[FluePipeMenu.EFFICIENCY] = lowest < 0 ? 0 : GeneratorRules.efficiency(lowest);
        out[FluePipeMenu.GENERATORS] = generators.size();
        out[FluePipeMenu.ENDS] = ends;
        out[FluePipeMenu.OPEN] = open;
        // Each tally, summed over the generators on this run.
        int[] sinks = {0, 1, 2, 3, 4};
        // Paired by position with sinks: tally 0 goes to CARRIED, 1 to GIVEN, and so on up to 4 to
        // RAW.
        int[] numbers = {FluePipeMenu.CARRIED, FluePipeMenu.GIVEN, FluePipeMenu.SOOT,
                FluePipeMenu.SMOKE, FluePipeMenu.RAW};
        for (CoalGeneratorBlockEntity generator : generators) {
            for (int sink = 0; sink < sinks.length; sink++) {
                // FumeRules.plus folds each generator's last figure for this sink into the running
                // total.
                out[numbers[sink]] = FumeRules.plus(out[numbers[sink]],
                        generator.tally().last(now, sinks[sink]));
            }
        }
        // Each listed end gets three numbers from FIGURES onward, so the third end starts at 12 +
        // 2*3 = 18.
        for (int i = 0; i < shown.size(); i++) {
            long[] end = shown.get(i);
            int at = FluePipeMenu.FIGURES + i * FluePipeMenu.END_FIGURES;
            out[at + FluePipeMenu.END_PLACE] = end[0];
            out[at + FluePipeMenu.END_BLOCK] = end[1];
            // The key is rebuilt from the stored position and face, so it equals the End found
            // during the walk.
            FumeRules.End key = new FumeRules.End(end[2], (int) end[3]);
            for (CoalGeneratorBlockEntity generator : generators) {
                // What one end took is summed over every generator on the run, because each
                // generator keeps its own per-end tally.
                out[at + FluePipeMenu.END_TOOK] = FumeRules.plus(out[at + FluePipeMenu.END_TOOK],
                        generator.tally().lastOf(now, key));
            }
        }
        return out;
    }

    @Override
    public Component m_5446_() {
        // The screen title is the block's own name, so each grade of pipe shows its own.
        return m_58900_().m_60734_().m_49954_();
    }

    @Override
    public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
        // Uses the server-side constructor, which reads the report at once.
        return new FluePipeMenu(id, inventory, this);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        if (closed != 0) {
            // Nothing is written while every side is open.
            tag.m_128344_(TAG_CLOSED, (byte) closed);
        }
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // A missing key reads as 0, every side open, which matches the save writing nothing then;
        // the value passes through FumeRules.mask, as the menu's closed() does.
        closed = FumeRules.mask(tag.m_128445_(TAG_CLOSED));
    }

    @Override
    public CompoundTag m_5995_() {
        CompoundTag tag = super.m_5995_();
        // Unlike the save, the sync tag carries the byte even when it is zero.
        tag.m_128344_(TAG_CLOSED, (byte) closed);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        // The packet is built from the update tag above, so a block update sends the mask to
        // clients.
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }
}
