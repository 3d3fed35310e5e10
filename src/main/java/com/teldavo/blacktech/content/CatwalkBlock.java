/*
 * A catwalk block that sits either low or high in its cell and can hold water. HALF is chosen once
 * at placement from the clicked face and hit height, and it selects one of two prebuilt collision
 * boxes whose heights come from DecorRules. The same flag decides which horizontal neighbours it
 * joins with. WATERLOGGED is taken at placement from the fluid already there, and it drives the
 * reported fluid, fluid ticks, the skylight answer and water pathing.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SimpleWaterloggedBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * 平台架空：独立一节，与同样架高的相邻平台相连。
 */
public class CatwalkBlock extends Block implements SimpleWaterloggedBlock {
    public static final EnumProperty<Half> HALF = BlockStateProperties.f_61402_;
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.f_61362_;

    /**
     * Both boxes have the full 16x16 footprint and differ only in vertical span. They are built
     * once and shared by every state.
     */
    private static final VoxelShape LOW = m_49796_(0, DecorRules.catwalkBottom(false), 0, 16,
            DecorRules.catwalkTop(false), 16);
    private static final VoxelShape HIGH = m_49796_(0, DecorRules.catwalkBottom(true), 0, 16,
            DecorRules.catwalkTop(true), 16);

    public CatwalkBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default state is low and dry; placement overrides both properties.
        m_49959_(f_49792_.m_61090_()
                .m_61124_(HALF, Half.BOTTOM)
                .m_61124_(WATERLOGGED, Boolean.FALSE));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(HALF, WATERLOGGED);
    }

    private static boolean high(BlockState state) {
        return state.m_61143_(HALF) == Half.TOP;
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return high(state) ? HIGH : LOW;
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        Direction face = context.m_43719_();
        BlockPos pos = context.m_8083_();
        // Hit height is measured within the block: clicking at world y 64.75 on a block at y 64
        // gives 0.75. DecorRules weighs this together with whether the top or bottom face was
        // clicked.
        double hit = context.m_43720_().f_82480_ - pos.m_123342_();
        boolean high = DecorRules.catwalkHigh(face == Direction.DOWN, face == Direction.UP, hit);
        // Only an exact match with the fluid type the block reports when waterlogged counts; any
        // other fluid type leaves it dry.
        boolean water = context.m_43725_().m_6425_(pos).m_76152_() == Fluids.f_76193_;
        return m_49966_()
                .m_61124_(HALF, high ? Half.TOP : Half.BOTTOM)
                .m_61124_(WATERLOGGED, water);
    }

    @Override
    public FluidState m_5888_(BlockState state) {
        // Waterlogged states report that fluid's source form with the falling flag off; dry states
        // defer to the parent.
        return state.m_61143_(WATERLOGGED) ? Fluids.f_76193_.m_76068_(false) : super.m_5888_(state);
    }

    @Override
    public BlockState m_7417_(BlockState state, Direction direction, BlockState neighbour, LevelAccessor level,
                                  BlockPos pos, BlockPos neighbourPos) {
        // After a neighbour change, a waterlogged catwalk schedules a fluid tick using that
        // fluid's own delay. Dry states schedule nothing.
        if (state.m_61143_(WATERLOGGED)) level.m_186469_(pos, Fluids.f_76193_, Fluids.f_76193_.m_6718_(level));
        return super.m_7417_(state, direction, neighbour, level, pos, neighbourPos);
    }

    @Override
    public boolean m_6104_(BlockState state, BlockState neighbour, Direction direction) {
        // Answers true for horizontal neighbours of this exact block whose heights
        // DecorRules.catwalksJoin accepts. Vertical sides and other blocks defer to the parent.
        if (direction.m_122434_().m_122479_() && neighbour.m_60713_(this)
                && DecorRules.catwalksJoin(high(state), high(neighbour))) {
            return true;
        }
        return super.m_6104_(state, neighbour, direction);
    }

    @Override
    public boolean m_7420_(BlockState state, BlockGetter level, BlockPos pos) {
        // True only while dry.
        return !state.m_61143_(WATERLOGGED);
    }

    @Override
    public float m_7749_(BlockState state, BlockGetter level, BlockPos pos) {
        // Returns the same constant for every state and position.
        return 1.0F;
    }

    @Override
    public boolean m_7357_(BlockState state, BlockGetter level, BlockPos pos, PathComputationType type) {
        // Only water pathing counts, and only through a waterlogged catwalk; land and air paths
        // always get false.
        return type == PathComputationType.WATER && state.m_61143_(WATERLOGGED);
    }
}
