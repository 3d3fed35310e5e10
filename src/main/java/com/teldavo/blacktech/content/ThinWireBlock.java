/*
 * Block for a thin conductor that carries one current at one grade. Each of its six arms is on
 * when Wires.joins accepts that side for the block's current. The arms are worked out in full on
 * placement and when a neighbour changes, and per side when one neighbour's shape changes.
 * Placement, removal and neighbour changes also pass the current to Wires.changed, and the block
 * entity and its ticker come from BlackTechWires keyed by the same current. meets accepts every
 * side, while carries follows the arm flags.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.PipeBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * A thin conductor: a pipe block, so there is a pillar at its centre and an arm towards
 * every connected side.
 */
public class ThinWireBlock extends PipeBlock implements WireBlock, EntityBlock {
    /** Half the thickness of the centre pillar, as a fraction of a block. */
    public static final float APOTHEM = 0.125F;

    /**
     * Passed unchanged to Wires and BlackTechWires, so it decides which wires join, notify and
     * tick together.
     */
    private final int current;
    private final int grade;

    /** Every arm starts unconnected. */
    public ThinWireBlock(BlockBehaviour.Properties properties, int current, int grade) {
        super(APOTHEM, ImmortalBlocks.guarded(properties, grade));
        this.current = current;
        // Kept within the range MachineGrades.count() allows, so grade() never reports a grade
        // outside it.
        this.grade = MachineGrades.Rules.clamp(grade, MachineGrades.count());
        BlockState state = this.f_49792_.m_61090_();
        // Every entry of the side map is switched off before this becomes the default state, so a
        // state no side has touched shows no arms.
        for (BooleanProperty side : f_55154_.values()) state = state.m_61124_(side, false);
        m_49959_(state);
    }

    @Override
    public int current() { return current; }
    @Override
    public int grade() { return grade; }

    @Override
    public boolean meets(BlockState state, Direction side) {
        // Every side is accepted, unlike carries, which needs that side's arm to be on.
        return true;
    }

    @Override
    public boolean carries(BlockState state, Direction side) {
        BooleanProperty connected = f_55154_.get(side);
        // The property check comes first, so a state without that arm reads as not carrying
        // instead of failing on the read.
        return state.m_61138_(connected) && Boolean.TRUE.equals(state.m_61143_(connected));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(new Property[]{f_55148_, f_55149_, f_55150_, f_55151_, f_55152_, f_55153_});
    }

    /** The state with every arm that should reach a neighbour turned on. */
    public BlockState joinedState(BlockGetter level, BlockPos pos) {
        BlockState state = m_49966_();
        for (Direction side : Direction.values()) {
            // Each side is decided on its own by Wires.joins with this block's current, starting
            // from the default with all arms off.
            state = state.m_61124_(f_55154_.get(side), Wires.joins(level, pos, side, current));
        }
        return state;
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) { return joinedState(context.m_43725_(), context.m_8083_()); }

    @Override
    public BlockState m_7417_(BlockState state, Direction side, BlockState neighbour, LevelAccessor level,
                              BlockPos pos, BlockPos neighbourPos) {
        // Only the arm facing the changed neighbour is recomputed; the other arms keep their
        // flags.
        return state.m_61124_(f_55154_.get(side), Wires.joins(level, pos, side, current));
    }

    @Override
    public void m_6861_(BlockState state, Level level, BlockPos pos, Block block, BlockPos fromPos, boolean moving) {
        super.m_6861_(state, level, pos, block, fromPos, moving);
        if (level.m_5776_()) return;
        // Re-join the arms to the neighbours as they are now, and tell the wires of this
        // current that something changed.
        BlockState joined = joinedState(level, pos);
        // Set only when the result differs, so an unchanged neighbourhood triggers no further
        // block update.
        if (joined != state) level.m_7731_(pos, joined, 3);
        Wires.changed(level, current);
    }

    @Override
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean moving) {
        super.m_6807_(state, level, pos, oldState, moving);
        Wires.changed(level, current);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        super.m_6810_(state, level, pos, newState, moving);
        Wires.changed(level, current);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return BlackTechWires.newWire(current, pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        return BlackTechWires.ticker(level, current);
    }
}
