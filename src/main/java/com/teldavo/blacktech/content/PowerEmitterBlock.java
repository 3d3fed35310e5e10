/*
 * Block for the power emitter. It creates a PowerEmitterBlockEntity, runs its serverTick only
 * through a ticker on the side where m_5776_ is false, opens its screen on use and passes the
 * placing player to placedBy. Breaking can take a carry path: m_5707_ marks the entity lifted with
 * the current game time when CarryRules.lifts holds. m_6240_ then skips super and applies only a
 * stat and a little exhaustion, and m_6810_ drops acc.carried() before the entity goes away.
 * m_5880_ sets a separate dig speed for lifting by hand.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.network.NetworkHooks;

/**
 * 能量发射机的方块。
 */
public class PowerEmitterBlock extends Block implements EntityBlock {
    private final String current;
    private final int grade;

    public PowerEmitterBlock(BlockBehaviour.Properties props, String current, int grade) {
        // guarded receives the grade as passed in, before clamping.
        super(ImmortalBlocks.guarded(props, grade));
        this.current = current;
        // Clamped to the number of machine grades, so grade() is always in range.
        this.grade = MachineGrades.Rules.clamp(grade, MachineGrades.count());
    }

    public String current() {
        return current;
    }

    public int grade() {
        return grade;
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new PowerEmitterBlockEntity(pos, state);
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // No ticker when m_5776_ is true, so serverTick runs only on the other side.
        if (level.m_5776_()) {
            return null;
        }
        return (lvl, pos, st, be) -> {
            // Ticks only when both the entity type and the level type match; otherwise it does
            // nothing.
            if (be instanceof PowerEmitterBlockEntity acc && lvl instanceof ServerLevel sl) {
                acc.serverTick(sl);
            }
        };
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        if (level.m_5776_()) {
            // Returns SUCCESS here without doing anything; the screen is opened only on the other
            // side.
            return InteractionResult.SUCCESS;
        }
        if (level.m_7702_(pos) instanceof PowerEmitterBlockEntity acc && player instanceof ServerPlayer sp) {
            // The entity serves as the menu provider, and its position is sent along with the open
            // request.
            NetworkHooks.openScreen(sp, acc, pos);
            return InteractionResult.CONSUME;
        }
        // PASS when the position holds no emitter entity or the user is not a ServerPlayer.
        return InteractionResult.PASS;
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.m_6402_(level, pos, state, placer, stack);
        // placedBy is called only for players, and only when m_5776_ is false.
        if (!level.m_5776_() && placer instanceof Player p
                && level.m_7702_(pos) instanceof PowerEmitterBlockEntity acc) {
            acc.placedBy(p.m_20148_());
        }
    }

    // 拆除：满足 CarryRules 时标记为整块搬起，由 m_6810_ 掉落携带内容的物品
    @Override
    public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {
        ItemStack held = player.m_21205_();
        // CarryRules.lifts is given m_6144_, whether the main hand is empty, whether it holds a
        // pickaxe (MachineBlock.pickaxe) and m_7500_.
        if (!level.m_5776_() && level.m_7702_(pos) instanceof PowerEmitterBlockEntity acc
                && CarryRules.lifts(player.m_6144_(), held.m_41619_(), MachineBlock.pickaxe(held), player.m_7500_())) {
            // The lift is stamped with m_46467_; m_6240_ and m_6810_ later pass their own m_46467_
            // to lifted.
            acc.lift(level.m_46467_());
        }
        // super runs whether or not the block was marked lifted.
        super.m_5707_(level, pos, state, player);
    }

    @Override
    public float m_5880_(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        // 不是徒手搬起时按普通挖掘速度
        if (!CarryRules.liftsByHand(player.m_6144_(), player.m_21205_().m_41619_(), player.m_7500_())) {
            return super.m_5880_(state, player, level, pos);
        }
        float hard = state.m_60800_(level, pos);
        // A negative hardness gives 0, so the block cannot be lifted by hand.
        if (hard < 0) {
            return 0;
        }
        // Example: dig speed 1.0 and hardness 2.0 give 1/2/30 ≈ 0.0167.
        return player.getDigSpeed(state, pos) / hard / 30f;
    }

    @Override
    public void m_6240_(Level level, Player player, BlockPos pos, BlockState state,
                        BlockEntity be, ItemStack tool) {
        if (be instanceof PowerEmitterBlockEntity acc && acc.lifted(level.m_46467_())) {
            // A lifted block returns before super.m_6240_, so only the stat and 0.005 exhaustion
            // are applied.
            player.m_36246_(Stats.f_12949_.m_12902_(this));
            player.m_36399_(0.005F);
            return;
        }
        super.m_6240_(level, player, pos, state, be, tool);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // Only a real change to another block counts, and the entity must still say it is lifted.
        // The drop happens before super, while the entity still exists.
        if (!state.m_60713_(newState.m_60734_()) && !level.m_5776_()
                && level.m_7702_(pos) instanceof PowerEmitterBlockEntity acc && acc.lifted(level.m_46467_())) {
            m_49840_(level, pos, acc.carried()); // 被搬起时掉落携带内容的物品
        }
        super.m_6810_(state, level, pos, newState, moving);
    }
}
