/*
 * A small plate block, placed against the face that was clicked, that keeps that face and a
 * powered flag in its state. It gives every side a redstone signal derived from that flag. Each
 * placed block gets a block entity, and both right-clicks on the server and the server-side ticker
 * are handed to it, so the block itself holds only state, shape and signal.
 */
package com.teldavo.blacktech.content;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A laser tripwire: a facing block that gives a redstone signal while
 * powered. Right-clicking it hands over to its block entity, which also
 * does the ticking on the server.
 */
public class LaserTripwireBlock extends Block implements EntityBlock {

    /**
     * Set from the clicked face at placement; picks the shape.
     */
    public static final DirectionProperty FACING = BlockStateProperties.f_61372_;
    /**
     * Read by the signal; placement leaves it at the default false.
     */
    public static final BooleanProperty POWERED = BlockStateProperties.f_61448_;

    /**
     * One shape for each facing, built once when the class loads.
     */
    private static final Map<Direction, VoxelShape> SHAPES = new EnumMap<>(Direction.class);
    static {
        // a plate hugging the face it is set on, never standing off in mid-air
        SHAPES.put(Direction.NORTH, Block.m_49796_(5, 5, 13, 11, 11, 16));
        // Coordinates are in pixels, 0 to 16 per block, and each plate is 6 by 6 and 3 thick.
        // SOUTH spans z 0 to 3, which puts it against the block to the north, the one whose south
        // face was clicked.
        SHAPES.put(Direction.SOUTH, Block.m_49796_(5, 5, 0, 11, 11, 3));
        SHAPES.put(Direction.EAST, Block.m_49796_(0, 5, 5, 3, 11, 11));
        SHAPES.put(Direction.WEST, Block.m_49796_(13, 5, 5, 16, 11, 11));
        SHAPES.put(Direction.UP, Block.m_49796_(5, 0, 5, 11, 3, 11));
        SHAPES.put(Direction.DOWN, Block.m_49796_(5, 13, 5, 11, 16, 11));
    }

    public LaserTripwireBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Default state: facing north, unpowered.
        m_49959_(this.f_49792_.m_61090_()
                .m_61124_(FACING, Direction.NORTH)
                .m_61124_(POWERED, Boolean.FALSE));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING, POWERED);
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // FACING takes the clicked face, so the plate sits on the side touching the block that was
        // clicked; POWERED keeps the default false.
        return m_49966_().m_61124_(FACING, context.m_43719_());
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Every Direction has an entry in SHAPES, so this lookup never misses.
        return SHAPES.get(state.m_61143_(FACING));
    }

    @Override
    public boolean m_7899_(BlockState state) {
        // Marks the block as a redstone source so that wires connect to it and read its signal.
        return true;
    }

    @Override
    public int m_6378_(BlockState state, BlockGetter level, BlockPos pos, Direction side) {
        // The same strength goes out on every side; SensorRules.signal maps the powered flag to
        // it.
        return SensorRules.signal(state.m_61143_(POWERED));
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        // The client reports success without acting; the server passes the click on, together with
        // the player's secondary-use (sneak) flag.
        if (level.m_5776_()) return InteractionResult.SUCCESS;
        if (level.m_7702_(pos) instanceof LaserTripwireBlockEntity beam) beam.use(player, player.m_36341_());
        // CONSUME is returned even when no tripwire block entity is found at pos.
        return InteractionResult.CONSUME;
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new LaserTripwireBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state,
            BlockEntityType<T> type) {
        // No ticker is given on the client, so the block entity ticks only on the server.
        if (level.m_5776_()) return null;
        return (lvl, pos, st, entity) -> {
            // The type argument is not compared; the instanceof check keeps the lambda from acting
            // on any other block entity.
            if (entity instanceof LaserTripwireBlockEntity beam) beam.serverTick();
        };
    }
}
