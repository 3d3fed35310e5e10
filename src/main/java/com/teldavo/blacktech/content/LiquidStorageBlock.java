/*
 * Block for the graded liquid store: it creates the block entity, tells the digital store when one
 * is placed or removed, and routes player clicks. m_6227_ handles a plain click, moving fluid
 * either way through the entity's handler when a container is held, or opening the menu for an
 * empty main hand. The static onRightClick handler takes over sneaking clicks with a container and
 * empties it fully. Breaking a store in creative that still holds fluid drops an item carrying its
 * contents.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.fluids.FluidActionResult;
import net.minecraftforge.fluids.FluidUtil;
import net.minecraftforge.items.wrapper.PlayerMainInvWrapper;
import net.minecraftforge.network.NetworkHooks;

/**
 * 液体仓方块：按档位存放流体，加入数字存储网络。
 *
 * <p><b>手感：</b>
 * <ul>
 * <li>手持流体容器右键 → 与仓内流体互倒（{@link #m_6227_}）；</li>
 * <li>蹲下手持流体容器右键 → 把容器倒空进仓（{@link #onRightClick}）；</li>
 * <li>空手右键 → 打开菜单；手持其他物品则不处理。</li>
 * </ul>
 */
public class LiquidStorageBlock extends Block implements EntityBlock {

    private final int grade;

    public LiquidStorageBlock(BlockBehaviour.Properties props, int grade) {
        super(ImmortalBlocks.guarded(props, grade));
        // The grade kept here is clamped to the known grade count, while ImmortalBlocks.guarded
        // above receives the unclamped value.
        this.grade = MachineGrades.Rules.clamp(grade, MachineGrades.count());
    }

    /** 本块档位。 */
    public int grade() {
        return grade;
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new LiquidStorageBlockEntity(pos, state);
    }

    // ---- 方块放下或移除时通知存储网络 ----

    @Override
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean moved) {
        super.m_6807_(state, level, pos, oldState, moved);
        // The network is told only when the block itself changes, so a new state of the same block
        // does not count as a placement.
        if (!oldState.m_60713_(state.m_60734_())) DigitalStore.changed(level);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        super.m_6810_(state, level, pos, newState, moved);
        // Same check on removal: replacing the block with another state of this block is not a
        // removal.
        if (!newState.m_60713_(state.m_60734_())) DigitalStore.changed(level);
    }

    /** 创造模式打掉有存货的液体仓时，同样掉出带着存货的物品。 */
    @Override
    public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {
        // An empty store drops nothing here. The clone is passed, with the entity and its type, to
        // BlockItem.m_186338_ and dropped at pos before the normal break logic runs.
        if (!level.m_5776_() && player.m_7500_()
                && level.m_7702_(pos) instanceof LiquidStorageBlockEntity be && be.share().used() > 0) {
            ItemStack clone = new ItemStack(this);
            BlockItem.m_186338_(clone, be.m_58903_(), be.m_187482_());
            m_49840_(level, pos, clone);
        }
        super.m_5707_(level, pos, state, player);
    }

    /** 带流体手柄的手持物（水桶、流体容器等）。 */
    static boolean holdsLiquids(ItemStack stack) {
        // Empty stacks are rejected before the capability lookup; any item that exposes a fluid
        // item handler counts, not only buckets.
        return !stack.m_41619_() && stack.getCapability(ForgeCapabilities.FLUID_HANDLER_ITEM).isPresent();
    }

    // 手持流体容器 → 与仓互倒；空手 → 主手打开菜单；手持其他物品 → 不处理。
    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        ItemStack held = player.m_21120_(hand);
        boolean fluids = holdsLiquids(held);
        // Other held items get PASS so their own use can run; this check comes before the side
        // check, so it applies on both sides.
        if (!held.m_41619_() && !fluids) return InteractionResult.PASS;
        if (level.m_5776_()) return InteractionResult.SUCCESS;
        if (!(level.m_7702_(pos) instanceof LiquidStorageBlockEntity be)) return InteractionResult.PASS;

        if (fluids) { // 倒不进也取不出时提示拒收
            // FluidUtil.interactWithFluidHandler chooses the direction itself, filling or emptying
            // the container; false means nothing moved and shows the refusal message. CONSUME is
            // returned either way.
            if (!FluidUtil.interactWithFluidHandler(player, hand, be.handler())) told(player);
            return InteractionResult.CONSUME;
        }
        // Only the main hand opens the menu; an empty off hand still consumes the click.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.CONSUME;
        if (player instanceof ServerPlayer sp)
            NetworkHooks.openScreen(sp, be, buf -> buf.m_130064_(pos));    // 空手 → 打开菜单
        return InteractionResult.CONSUME;
    }

    /**
     * <b>蹲下右键液体手持物 → 把容器倒空进仓。</b>非蹲下时不拦截，仍走 {@link #m_6227_}。
     * 倒空后的容器放回手上，多出的进背包；倒不进时提示拒收。
     */
    public static void onRightClick(PlayerInteractEvent.RightClickBlock event) {
        Player player = event.getEntity();
        Level level = event.getLevel();
        // Without sneaking the event is left alone, so m_6227_ handles the click.
        if (!player.m_6144_()) return;                                       // 非蹲下 → 走 m_6227_
        ItemStack held = player.m_21120_(event.getHand());
        if (!holdsLiquids(held)) return;                                     // 非流体容器 → 走 m_6227_
        if (!(level.m_8055_(event.getPos()).m_60734_() instanceof LiquidStorageBlock)) return;

        // Once the target is a liquid store, the event is cancelled on both sides, so the normal
        // block use never runs for a sneaking container click.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        if (level.m_5776_()) return;
        BlockEntity be = level.m_7702_(event.getPos());
        if (!(be instanceof LiquidStorageBlockEntity liquidBe)) return;

        // Integer.MAX_VALUE as the limit empties as much as the handler accepts, the final true
        // carries out the transfer, and extra containers go to the player's main inventory.
        FluidActionResult result = FluidUtil.tryEmptyContainerAndStow(held, liquidBe.handler(),
                new PlayerMainInvWrapper(player.m_150109_()), Integer.MAX_VALUE, player, true);
        if (result.isSuccess()) {
            // The resulting stack replaces the held one in the same hand.
            player.m_21008_(event.getHand(), result.getResult());
        } else {
            told(player);
        }
    }

    /** 在行动栏提示拒收。 */
    private static void told(Player player) {
        player.m_5661_(Component.m_237115_("message.teldavo_black_tech.liquid_storage.refused"), true);
    }
}
