/*
 * Keeps each pillar's part in step with its run. When the pillar is placed, or a neighbour changes
 * along its axis, it checks the blocks at both ends of that axis. For each end it records whether
 * the block there is a pillar of this kind lying on the same axis. HallRules.pillarPart turns the
 * two flags into an index into Part, and each Part's name is read from HallRules.PILLAR_PARTS by
 * the same ordinal.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * A pillar that tracks whether it is a single block or the bottom, middle
 * or top of a run of pillars sharing its axis.
 */
public class GlowingPillarBlock extends RotatedPillarBlock {

    public enum Part implements StringRepresentable {
        SINGLE, BOTTOM, MIDDLE, TOP;

        @Override
        public String m_7912_() {
            // The name is looked up by ordinal, so reordering the constants changes which name
            // each one gets.
            return HallRules.PILLAR_PARTS.get(ordinal());
        }
    }

    public static final EnumProperty<Part> PART =
            EnumProperty.m_61587_("part", Part.class);

    public GlowingPillarBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // New blocks start as a vertical, standalone pillar until placement works out the real
        // axis and part.
        m_49959_(this.f_49792_.m_61090_()
                .m_61124_(f_55923_, Direction.Axis.Y)
                .m_61124_(PART, Part.SINGLE));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        super.m_7926_(builder);
        builder.m_61104_(new Property[]{PART});
    }

    /**
     * Fixes which end of a run counts as its head for each axis, so the head end is north, east or
     * up.
     */
    public static Direction head(Direction.Axis axis) {
        return axis == Direction.Axis.Z ? Direction.NORTH
                : axis == Direction.Axis.X ? Direction.EAST
                : Direction.UP;
    }

    private static boolean joined(BlockGetter level, BlockPos pos,
                                  Direction.Axis axis, Direction side) {
        BlockState neighbour = level.m_8055_(pos.m_121945_(side));
        // A sideways pillar next to a vertical one does not count as joined.
        return neighbour.m_60734_() instanceof GlowingPillarBlock
                && neighbour.m_61143_(f_55923_) == axis;
    }

    private static BlockState placed(BlockState state, BlockGetter level,
                                     BlockPos pos) {
        Direction.Axis axis = state.m_61143_(f_55923_);
        Direction visualHead = head(axis);
        // The first flag is the neighbour away from the head and the second the one toward it; the
        // returned int must be 0 to 3 or the index below throws.
        int part = HallRules.pillarPart(
                joined(level, pos, axis, visualHead.m_122424_()),
                joined(level, pos, axis, visualHead));
        return state.m_61124_(PART, Part.values()[part]);
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        BlockState state = super.m_5573_(context);
        return state == null ? null
                : placed(state, context.m_43725_(), context.m_8083_());
    }

    @Override
    public BlockState m_7417_(BlockState state, Direction direction,
                              BlockState neighbourState, LevelAccessor level,
                              BlockPos pos, BlockPos neighbourPos) {
        // Neighbours off the pillar's axis cannot change its part, so the state is returned
        // unchanged.
        if (direction.m_122434_() != state.m_61143_(f_55923_)) return state;
        return placed(state, level, pos);
    }
}
