// Stand-in for Minecraft's `ChestBlock` (host): only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The vanilla chest: a facing and a single/left/right half, with a 27-slot ChestBlockEntity opened
 * on use. Chests placed here stay single (no joining into double chests).
 */
public class ChestBlock extends Block implements EntityBlock {
    public static final DirectionProperty f_51478_ = BlockStateProperties.f_61374_; // FACING
    public static final EnumProperty<ChestType> f_51479_ = BlockStateProperties.f_61394_; // TYPE

    public ChestBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(m_49966_().m_61124_(f_51478_, Direction.NORTH).m_61124_(f_51479_, ChestType.SINGLE));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.m_61104_(f_51478_, f_51479_); }

    /** getConnectedDirection: toward the other half (a left half's partner is to its clockwise side). */
    public static Direction m_51584_(BlockState state) {
        Direction facing = state.m_61143_(f_51478_);
        return state.m_61143_(f_51479_) == ChestType.LEFT ? facing.m_122427_() : facing.m_122428_();
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) { return new ChestBlockEntity(pos, state); } // newBlockEntity

    /** getStateForPlacement: the front faces the placer. */
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        return m_49966_().m_61124_(f_51478_, context.m_8125_().m_122424_());
    }

    /** use: opens the chest's menu on the server. */
    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        if (!level.m_5776_() && level.m_7702_(pos) instanceof MenuProvider chest) player.m_5893_(chest);
        return InteractionResult.m_19078_(level.m_5776_());
    }

    /** onRemove: the contents spill out when the chest goes. */
    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        if (!state.m_60713_(newState.m_60734_()) && level.m_7702_(pos) instanceof Container chest) {
            Containers.m_19002_(level, pos, chest);
        }
        super.m_6810_(state, level, pos, newState, moving);
    }
}
