/*
 * Defines a machine block with a facing, taken from the clicked face on placement, and a lit flag
 * that starts false. The facing chooses one of six plate shapes, and rotation and mirroring turn
 * the facing so the plate turns with it. The kind passed in is normalised through PortRules.kind
 * before it is kept.
 */
package com.teldavo.blacktech.content;

import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * An item port: a machine block with a facing and a lit state, shaped as a plate against the
 * block it was placed on.
 */
public class ItemPortBlock extends MachineBlock {

    public static final DirectionProperty FACING = BlockStateProperties.f_61372_;
    public static final BooleanProperty LIT = BlockStateProperties.f_61443_;

    /** Shapes indexed by the facing's ordinal; the plate lies on the side opposite the facing. */
    private static final VoxelShape[] PLATES = {
            Block.m_49796_(2, 12, 2, 14, 16, 14),
            Block.m_49796_(2, 0, 2, 14, 4, 14),
            Block.m_49796_(2, 2, 12, 14, 14, 16),
            Block.m_49796_(2, 2, 0, 14, 14, 4),
            Block.m_49796_(12, 2, 2, 16, 14, 14),
            Block.m_49796_(0, 2, 2, 4, 14, 14),
    };

    private final int kind;

    public ItemPortBlock(BlockBehaviour.Properties properties,
            BiFunction<BlockPos, BlockState, MachineBlockEntity> maker, int grade, int kind) {
        super(properties, maker, grade);
        // The stored kind is whatever PortRules.kind makes of the argument, not the raw value.
        this.kind = PortRules.kind(kind);
        // Default state faces NORTH and is unlit.
        m_49959_(this.f_49792_.m_61090_()
                .m_61124_(FACING, Direction.NORTH)
                .m_61124_(LIT, false));
    }

    public int kind() {
        return kind;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(new Property[] { FACING, LIT });
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // Only the facing is set from the clicked face; LIT keeps its default of false.
        return m_49966_().m_61124_(FACING, context.m_43719_());
    }

    public static Direction facing(BlockState state) {
        // States without FACING fall back to UP, so the shape lookup below always finds an entry.
        return state.m_61138_(FACING) ? state.m_61143_(FACING) : Direction.UP;
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return PLATES[facing(state).m_122411_()];
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        // The mirror is turned into a rotation of the facing, so the plate lands on the mirrored
        // side.
        return state.m_60717_(mirror.m_54846_(state.m_61143_(FACING)));
    }
}
