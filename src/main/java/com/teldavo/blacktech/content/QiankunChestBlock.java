/*
 * A directional chest block. It comes in grades, and each grade is registered as a separate block
 * holding its own clamped grade number. Placing and removing it reports to QiankunChests. Creative
 * breaking and normal loot both pass drops through QiankunChests.unnested. Using it opens
 * QiankunChestMenu on the server. The block entity also supplies the comparator value, the
 * random-tick recount and block events.
 */
package com.teldavo.blacktech.content;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.BlockHitResult;

/**
 * One class spans all grades; each grade is its own block, and the block entity reads it back through
 * {@link #grade()}.
 */
public class QiankunChestBlock extends Block implements EntityBlock {

    /**
     * Horizontal facing. It is set from the placer and kept in step with rotation and mirroring.
     */
    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;

    /**
     * Clamped to the grade range given by MachineGrades.count(), so grade() can differ from the
     * constructor argument.
     */
    private final int grade;

    public QiankunChestBlock(BlockBehaviour.Properties properties, int grade) {
        // The raw grade is passed to ImmortalBlocks.guarded, which alters the properties before
        // the clamp on the next line is applied.
        super(ImmortalBlocks.guarded(properties, grade));
        this.grade = MachineGrades.Rules.clamp(grade, MachineGrades.count());
        m_49959_(f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH));
    }

    public int grade() {
        return grade;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING);
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // Faces opposite the context's m_8125_ direction; for example NORTH becomes SOUTH.
        return m_49966_().m_61124_(FACING, context.m_8125_().m_122424_());
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        // Mirroring is done by turning the state with the rotation the mirror gives for the
        // current facing.
        return state.m_60717_(mirror.m_54846_(state.m_61143_(FACING)));
    }

    // Drawn by the block entity renderer.
    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // Each position gets its own new QiankunChestBlockEntity.
        return new QiankunChestBlockEntity(pos, state);
    }

    // Only a newly set chest is registered, not a state change of the same block.
    @Override
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState old, boolean moving) {
        super.m_6807_(state, level, pos, old, moving);
        if (!old.m_60713_(state.m_60734_())) {
            // There is no side check, so QiankunChests.placed is called on whatever level this
            // runs in.
            QiankunChests.placed(level, pos);
        }
    }

    // A state change within the same block is not a removal.
    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState now, boolean moving) {
        // The entity is read before the super call, so the chest is still reachable when it is
        // reported as removed.
        if (!state.m_60713_(now.m_60734_()) && level.m_7702_(pos) instanceof QiankunChestBlockEntity chest) {
            QiankunChests.removed(level, chest);
        }
        super.m_6810_(state, level, pos, now, moving);
    }

    // Creative breaking gives no loot, so a filled chest drops itself with its contents.
    @Override
    public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {
        // Applies only on the server, only to a creative player, and only when the chest holds
        // something. An empty creative break drops nothing here.
        if (!level.m_5776_() && player.m_7500_() && level.m_7702_(pos) instanceof QiankunChestBlockEntity chest
                && chest.holdsAnything()) {
            ItemStack whole = new ItemStack(this);
            // Writes the chest's type and carried() data into the new stack, so the stack carries
            // the contents.
            BlockItem.m_186338_(whole, chest.m_58903_(), chest.carried());
            // The single stack goes through unnested, which can return several stacks. Each stack
            // it returns is popped at pos.
            for (ItemStack drop : QiankunChests.unnested(List.of(whole))) {
                m_49840_(level, pos, drop);
            }
        }
        super.m_5707_(level, pos, state, player);
    }

    @Override
    public List<ItemStack> m_49635_(BlockState state, LootParams.Builder params) {
        // Survival drops pass through the same unnested step as creative drops.
        return QiankunChests.unnested(super.m_49635_(state, params));
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        if (level.m_5776_()) {
            return InteractionResult.SUCCESS;
        }
        // Opens only when there is a chest entity and the player is a ServerPlayer; otherwise it
        // returns PASS.
        if (level.m_7702_(pos) instanceof QiankunChestBlockEntity chest && player instanceof ServerPlayer server) {
            QiankunChestMenu.open(server, chest);
            return InteractionResult.CONSUME;
        }
        return InteractionResult.PASS;
    }

    @Override
    public boolean m_7278_(BlockState state) {
        // Always true, so comparators read m_6782_.
        return true;
    }

    @Override
    public int m_6782_(BlockState state, Level level, BlockPos pos) {
        // The comparator level comes from chest.signal(), or 0 when no chest entity is found.
        return level.m_7702_(pos) instanceof QiankunChestBlockEntity chest ? chest.signal() : 0;
    }

    // Random ticks recount the stored items.
    @Override
    public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (level.m_7702_(pos) instanceof QiankunChestBlockEntity chest) {
            // QiankunChests.recount runs only when a chest entity is present at pos.
            QiankunChests.recount(level, chest);
        }
    }

    @Override
    public boolean m_8133_(BlockState state, Level level, BlockPos pos, int id, int param) {
        BlockEntity entity = level.m_7702_(pos);
        // Block events are forwarded to the block entity; the result is false when there is none.
        return entity != null && entity.m_7531_(id, param);
    }
}
