/*
 * A facing machine block that takes the horizontal direction the placing player faces and uses one
 * fixed outline for every state.
 */
package com.teldavo.blacktech.content;

import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The conveyor crane: a facing machine block with a low base and a post.
 */
public class ConveyorCraneBlock extends FacingMachineBlock {

    /**
     * A low base six pixels tall, inset one pixel on each side, joined with a four-by-four post at
     * the centre rising from y 6 to 12.
     */
    private static final VoxelShape SHAPE = Shapes.m_83110_(
        Block.m_49796_(1, 0, 1, 15, 6, 15),
        Block.m_49796_(6, 6, 6, 10, 12, 10));

    public ConveyorCraneBlock(BlockBehaviour.Properties props,
            BiFunction<BlockPos, BlockState, MachineBlockEntity> factory, int grade) {
        super(props, factory, grade);
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext ctx) {
        return m_49966_().m_61124_(FACING, ctx.m_8125_());
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos,
                               CollisionContext ctx) {
        // Returned for every facing; the shape is the same under every quarter turn about the
        // vertical axis.
        return SHAPE;
    }
}
