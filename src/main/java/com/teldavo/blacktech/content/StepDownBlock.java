/*
 * Defines the step-down block, which sets a FACING property on placement, turns it under rotation
 * and mirroring, and hands its work to a StepDownBlockEntity ticked through serverTick. Using the
 * block with the hand condition met sends the entity's readings to the player through tell.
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

public class StepDownBlock extends Block implements EntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.f_61372_;

    /**
     * kind is fixed per block instance and read by StepDownBlockEntity.kind() to pick, through
     * SunRules, the grades it takes and gives.
     */
    private final int kind;

    public StepDownBlock(BlockBehaviour.Properties properties, int kind) {
        super(properties);
        this.kind = kind;
        // The default state faces DOWN, the same fallback StepDownBlockEntity.front() uses when a
        // state lacks FACING.
        m_49959_(f_49792_.m_61090_().m_61124_(FACING, Direction.DOWN));
    }

    public int kind() {
        return kind;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING);
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        return m_49966_().m_61124_(FACING, context.m_7820_());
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
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new StepDownBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state,
            BlockEntityType<T> type) {
        // No ticker is returned when level.m_5776_() holds or the type is not registered. The type
        // comparison keeps the lambda's cast to StepDownBlockEntity valid.
        if (level.m_5776_() || !BlackTechSun.STEP_DOWN_TYPE.isPresent()) {
            return null;
        }
        return type == BlackTechSun.STEP_DOWN_TYPE.get()
                ? (world, pos, blockState, entity) -> ((StepDownBlockEntity) entity).serverTick()
                : null;
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand,
            BlockHitResult hit) {
        // Reports SUCCESS here without reading the entity.
        if (level.m_5776_()) {
            return InteractionResult.SUCCESS;
        }
        if (!(level.m_7702_(pos) instanceof StepDownBlockEntity transformer)) {
            return InteractionResult.PASS;
        }
        // Only when player.m_21120_(hand).m_41619_() holds is tell called and the use consumed;
        // otherwise PASS lets other handling go on.
        if (player.m_21120_(hand).m_41619_()) {
            transformer.tell(player);
            return InteractionResult.CONSUME;
        }
        return InteractionResult.PASS;
    }
}
