/*
 * A block for the three dynamo kinds, told apart by the kind number it is built with; every kind
 * uses the same DynamoBlockEntity, which holds the energy. The block routes player actions to that
 * entity. A use either turns the crank or shows the reading, an attack on the dummy adds energy by
 * the blow, and a server-only ticker drives serverTick. Tooltips show each kind's figures, read
 * straight from DynamoRules.
 */
package com.teldavo.blacktech.content;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A dynamo block. Its kind picks what it is: the hand crank, the striking
 * dummy, or the taiji dynamo.
 */
public class DynamoBlock extends Block implements EntityBlock {

    /**
     * Fixed at construction and read back by DynamoBlockEntity.kind() through the block state; the
     * tooltip switch below treats any value other than CRANK or DUMMY as the taiji dynamo.
     */
    private final int kind;

    public DynamoBlock(BlockBehaviour.Properties properties, int kind) {
        super(properties);
        this.kind = kind;
    }

    public int kind() {
        return kind;
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // Every kind gets the same block entity class; behaviour differs only through kind().
        return new DynamoBlockEntity(pos, state);
    }

    /** Every kind ticks on the server. */
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(
            Level level, BlockState state, BlockEntityType<T> entityType) {
        // A ticker is returned only on server levels, and only when DYNAMO_TYPE is present and
        // matches, so the cast to DynamoBlockEntity holds; client levels get null and never tick.
        if (!level.m_5776_()
                && BlackTechDynamos.DYNAMO_TYPE.isPresent()
                && entityType == BlackTechDynamos.DYNAMO_TYPE.get()) {
            return (world, pos, blockState, entity) -> ((DynamoBlockEntity) entity).serverTick();
        }
        return null;
    }

    /**
     * A plain click turns the hand crank; a sneak-click, or any click on the
     * other kinds, reads the dynamo.
     */
    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos,
                                 Player player, InteractionHand hand, BlockHitResult hit) {
        if (level.m_5776_()) {
            // The client reports success without changing anything; the server does the real work
            // below.
            return InteractionResult.SUCCESS;
        }
        if (!(level.m_7702_(pos) instanceof DynamoBlockEntity dynamo)) {
            // PASS when no dynamo entity stands at pos, so the click is not swallowed.
            return InteractionResult.PASS;
        }
        // A sneak on the crank reads it instead of turning it; the dummy and the taiji dynamo only
        // ever read on use.
        if (kind != DynamoRules.CRANK || player.m_6144_()) {
            dynamo.tell(player);
            return InteractionResult.CONSUME;
        }
        // Outside creative, a starving player cannot turn the crank.
        if (!player.m_150110_().f_35937_ && player.m_36324_().m_38702_() <= 0) {
            // The refusal still consumes the click, so the hungry player gets the message and
            // nothing else.
            player.m_5661_(Component.m_237115_(
                    "message.teldavo_black_tech.dynamo.hungry"), true);
            return InteractionResult.CONSUME;
        }
        // The player's cost and the sound apply only when crank() reports the buffer was not full,
        // so cranking a full dynamo costs nothing.
        if (dynamo.crank()) {
            player.m_36399_(0.1f);
            level.m_5594_(null, pos, SoundEvents.f_11998_, SoundSource.BLOCKS, 0.3f, 1.2f);
        }
        return InteractionResult.CONSUME;
    }

    /** Hitting the striking dummy charges it by the blow's damage. */
    @Override
    public void m_6256_(BlockState state, Level level, BlockPos pos, Player player) {
        // super runs for every kind before the dummy check.
        super.m_6256_(state, level, pos, player);
        // Only the dummy gains from attacks, and only on the server.
        if (kind != DynamoRules.DUMMY || level.m_5776_()) {
            return;
        }
        if (level.m_7702_(pos) instanceof DynamoBlockEntity dynamo) {
            // The sound plays only when struck() reports energy came in, so blows during the
            // cooldown or with no damage are silent.
            if (dynamo.struck(player)) {
                level.m_5594_(null, pos, SoundEvents.f_12008_, SoundSource.BLOCKS, 0.5f, 1.0f);
            }
        }
    }

    @Override
    public void m_5871_(ItemStack stack, BlockGetter level,
                                List<Component> tooltip, TooltipFlag flag) {
        super.m_5871_(stack, level, tooltip, flag);
        // Each case passes the matching DynamoRules constants, so changing a constant there
        // changes the tooltip too.
        Component does = switch (kind) {
            case DynamoRules.CRANK -> Component.m_237110_(
                    "tooltip.teldavo_black_tech.hand_crank_dynamo",
                    MachineMenu.figure(DynamoRules.CRANK_FE));
            case DynamoRules.DUMMY -> Component.m_237110_(
                    "tooltip.teldavo_black_tech.striking_dummy",
                    MachineMenu.figure(DynamoRules.DUMMY_FE_PER_POINT),
                    MachineMenu.figure(DynamoRules.DUMMY_BLOW_MOST));
            default -> Component.m_237110_(
                    "tooltip.teldavo_black_tech.taiji_dynamo",
                    MachineMenu.figure(DynamoRules.TAIJI_PEAK),
                    MachineMenu.figure(DynamoRules.TAIJI_FLOOR));
        };
        tooltip.add(does.m_6881_().m_130940_(ChatFormatting.GRAY));
        // A second, darker line shows the buffer size and per-tick push, which every kind shares.
        tooltip.add(Component.m_237110_("tooltip.teldavo_black_tech.dynamo.gives",
                MachineMenu.figure(DynamoRules.BUFFER),
                MachineMenu.figure(DynamoRules.PUSH))
                .m_130940_(ChatFormatting.DARK_GRAY));
    }
}
