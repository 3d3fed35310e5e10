/*
 * Fits artificial meridians to a player who uses this item, on the server only. The use is refused
 * unless the block under the player's feet has a meridian repair bay block entity, the player has
 * none fitted yet, and MeridianRules.fits accepts the player's rootless value. Otherwise
 * MeridianImplant.fit runs and one item is consumed outside creative mode. The tooltip gives usage
 * and two feed figures formatted by MachineMenu.figure.
 */
package com.teldavo.blacktech.content;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * 人工经脉：站在经脉维修仓上使用即装上。不在维修仓上、已经装过、
 * 或者不符合装配条件时拒绝并提示；装上后非创造模式消耗一个。
 */
public class ArtificialMeridiansItem extends Item {
    public ArtificialMeridiansItem(Properties props) {
        super(props);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // The client side passes without acting, so fitting and consuming happen only once, on the
        // server.
        if (level.m_5776_()) {
            return InteractionResultHolder.m_19090_(stack);
        }
        String b = "teldavo_black_tech";
        String refused = null;
        // The checks run in this order and the first failure picks the key suffix. A player off
        // the bay is told off_bay even if already fitted.
        if (!(level.m_7702_(player.m_20183_().m_7495_())
                instanceof MeridianRepairBayBlockEntity)) {
            refused = "off_bay";
        } else if (MeridianImplant.fitted(player)) {
            refused = "already";
        } else if (!MeridianRules.fits(MeridianImplant.rootless(player), false)) {
            refused = "rooted";
        }
        if (refused != null) {
            // A refusal is shown on the action bar and returns fail with the stack untouched. The
            // success message below goes to chat instead.
            player.m_5661_(
                    Component.m_237115_("message." + b + ".artificial_meridians." + refused), true);
            return InteractionResultHolder.m_19100_(stack);
        }
        MeridianImplant.fit(player);
        // Players with instant build keep their stack.
        if (!player.m_150110_().f_35937_) {
            stack.m_41774_(1);
        }
        player.m_5661_(
                Component.m_237115_("message." + b + ".artificial_meridians.fitted")
                        .m_130940_(ChatFormatting.AQUA), false);
        return InteractionResultHolder.m_19096_(stack);
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tip, TooltipFlag flag) {
        String b = "teldavo_black_tech";
        tip.add(Component.m_237115_("tooltip." + b + ".artificial_meridians.use")
                .m_130940_(ChatFormatting.GRAY));
        tip.add(Component.m_237110_("tooltip." + b + ".artificial_meridians.feed",
                MachineMenu.figure(100L), MachineMenu.figure(10L))
                .m_130940_(ChatFormatting.DARK_GRAY));
    }
}
