/*
 * A directional block that owns a MotionBlockEntity and forwards player use, neighbour redstone,
 * removal and ticking to it. FACING is taken from the placement context, follows rotation and
 * mirroring, and defaults to UP. The hinge flag belongs to the block instance rather than the
 * block state. Use and redstone reach the entity only when the level's m_5776_ check is false.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

/** The placed core a motion system is built from. */
public class MotionBlock extends Block implements EntityBlock {

    public static final DirectionProperty FACING = BlockStateProperties.f_61372_;

    /**
     * Not part of the block state, so the hinged and plain variants have to be separate block
     * instances.
     */
    private final boolean hinge;

    public MotionBlock(BlockBehaviour.Properties properties, boolean hinge) {
        super(properties);
        this.hinge = hinge;
        // Facing UP is the default until placement or a rotation sets another value.
        m_49959_(f_49792_.m_61090_().m_61124_(FACING, Direction.UP));
    }

    public boolean hinge() {
        return hinge;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING);
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // Only FACING is taken from the context; every other property keeps the default state's
        // value.
        return m_49966_().m_61124_(FACING, context.m_43719_());
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        return state.m_60717_(mirror.m_54846_(state.m_61143_(FACING)));
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand,
            BlockHitResult hit) {
        // Only an empty hand operates the machine; anything held gives PASS, so the item's own use
        // can run instead.
        if (!player.m_21120_(hand).m_41619_()) {
            return InteractionResult.PASS;
        }
        if (!level.m_5776_() && level.m_7702_(pos) instanceof MotionBlockEntity machine) {
            machine.use(player);
        }
        // On both sides the result comes from the same m_5776_ value that gated the call to use().
        return InteractionResult.m_19078_(level.m_5776_());
    }

    @Override
    public void m_6861_(BlockState state, Level level, BlockPos pos, Block block, BlockPos from, boolean moving) {
        super.m_6861_(state, level, pos, block, from, moving);
        if (!level.m_5776_() && level.m_7702_(pos) instanceof MotionBlockEntity machine) {
            // Called on every neighbour change, even when the signal is unchanged, so redstone()
            // receives repeated values.
            machine.redstone(level.m_276867_(pos));
        }
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // Runs before super, while the block entity can still be looked up at pos. It is skipped
        // when the new state still belongs to this block.
        if (!state.m_60713_(newState.m_60734_()) && level.m_7702_(pos) instanceof MotionBlockEntity machine) {
            machine.dropBuild();
        }
        super.m_6810_(state, level, pos, newState, moving);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new MotionBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state,
            BlockEntityType<T> type) {
        // One ticker serves every level and block entity type, client included. The instanceof
        // check skips any other entity, so any work tied to one side is left to tick().
        return (lvl, pos, st, entity) -> {
            if (entity instanceof MotionBlockEntity machine) {
                machine.tick();
            }
        };
    }
}
