/*
 * Defines a six-sided pipe block whose side flags come from its neighbours. joinedState asks joins
 * about each face: when placing, on each single-side update in m_7417_, and again for all sides on
 * server neighbour changes. A face joins a wire that reports carriesCurrent(1) and meets the
 * opposite face, or a block entity whose SPIRIT capability can receive or extract there. Every
 * m_6807_, m_6810_ and server m_6861_ call bumps a per-level counter in a static map, so other
 * code can compare two reads of changedAt to spot edits.
 */
package com.teldavo.blacktech.content;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.PipeBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * A spirit conduit: a thin pipe that joins other wires and blocks offering spirit energy on any
 * of its six sides.
 */
public class SpiritConduitBlock extends PipeBlock implements WireBlock {
    /** Half-width of the pipe, in blocks. */
    public static final float APOTHEM = 4f / 32f;

    /**
     * Count of conduit changes per level, so callers can notice an edit without scanning.
     */
    private static final Map<ResourceKey<Level>, Long> CHANGES = new HashMap<>();

    private final int grade;

    public SpiritConduitBlock(BlockBehaviour.Properties properties, int grade) {
        super(APOTHEM, ImmortalBlocks.guarded(properties, grade));
        // Clamped to the number of grades, so a grade out of range cannot reach grade() or
        // WireCharges.
        this.grade = MachineGrades.Rules.clamp(grade, MachineGrades.count());
        // Every side flag starts false, so the default state is a pipe joined on no side.
        BlockState none = this.f_49792_.m_61090_();
        for (BooleanProperty side : f_55154_.values()) {
            none = none.m_61124_(side, Boolean.FALSE);
        }
        m_49959_(none);
    }

    @Override
    public int grade() {
        return grade;
    }

    @Override
    public int current() {
        return 1;
    }

    @Override
    public boolean meets(BlockState state, Direction face) {
        // Any neighbouring wire may meet this pipe on any face, but carries reports current only
        // through faces whose flag is set.
        return true;
    }

    @Override
    public boolean carries(BlockState state, Direction face) {
        return joined(state, face);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_55148_, f_55149_, f_55150_, f_55151_, f_55152_, f_55153_);
    }

    /**
     * Counts a conduit change on a server level.
     */
    public static void changed(LevelAccessor level) {
        // Client levels and accessors that are not a Level are ignored, so only server edits
        // count. merge starts a new level at 1 and adds 1 after that.
        if (level == null || level.m_5776_() || !(level instanceof Level world)) return;
        CHANGES.merge(world.m_46472_(), 1L, Long::sum);
    }

    /** The level's current change count — unchanged between two reads means no conduit changed. */
    public static long changedAt(Level level) {
        return level == null ? 0 : CHANGES.getOrDefault(level.m_46472_(), 0L);
    }

    /**
     * Whether the edge out of {@code pos} on {@code side} joins: a wire carrying current that
     * meets this face, or a block offering spirit energy there.
     */
    public static boolean joins(BlockGetter level, BlockPos pos, Direction side) {
        BlockPos other = pos.m_121945_(side);
        BlockState state = level.m_8055_(other);
        if (state.m_60734_() instanceof WireBlock) {
            // A wire neighbour is judged only through the wire interface, never by capability. The
            // face is flipped so the neighbour checks its own side that faces this pipe.
            return ((WireBlock) state.m_60734_()).carriesCurrent(1) && ((WireBlock) state.m_60734_()).meets(state, side.m_122424_());
        }
        return offersSpirit(level.m_7702_(other), side.m_122424_());
    }

    /** Whether a block entity can take or give spirit energy on the given face. */
    public static boolean offersSpirit(BlockEntity entity, Direction face) {
        if (entity == null) return false;
        SpiritualEnergy store = entity.getCapability(BlackTechSpirit.SPIRIT, face).orElse(null);
        return store != null && (store.canReceive() || store.canExtract());
    }

    /** Whether the state is joined on the given side. */
    public static boolean joined(BlockState state, Direction side) {
        BooleanProperty property = f_55154_.get(side);
        // The property is checked first, so a state from another block reads as not joined instead
        // of throwing.
        return state.m_61138_(property) && state.m_61143_(property);
    }

    public BlockState joinedState(BlockGetter level, BlockPos pos) {
        BlockState state = m_49966_();
        for (Direction side : Direction.values()) {
            state = state.m_61124_(f_55154_.get(side), joins(level, pos, side));
        }
        return state;
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        return joinedState(context.m_43725_(), context.m_8083_());
    }

    @Override
    public BlockState m_7417_(BlockState state, Direction side, BlockState neighbour,
                                  LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
        // Only the side that changed is recomputed here; m_6861_ redoes all six.
        return state.m_61124_(f_55154_.get(side), joins(level, pos, side));
    }

    @Override
    public void m_6861_(BlockState state, Level level, BlockPos pos, Block block, BlockPos from, boolean moving) {
        super.m_6861_(state, level, pos, block, from, moving);
        if (level.m_5776_()) return;
        BlockState joined = joinedState(level, pos);
        // Block states are shared instances, so != compares by value here. The state is set only
        // when a flag differs, yet the change is counted either way.
        if (joined != state) level.m_7731_(pos, joined, 3);
        changed(level);
    }

    @Override
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState old, boolean moving) {
        super.m_6807_(state, level, pos, old, moving);
        changed(level);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState now, boolean moving) {
        super.m_6810_(state, level, pos, now, moving);
        // WireCharges.broken runs on the server only when the new state is no longer this block,
        // so a change in side flags alone does not count as a break.
        if (!now.m_60713_(state.m_60734_()) && !level.m_5776_()) WireCharges.broken(level, pos, grade());
        changed(level);
    }
}
