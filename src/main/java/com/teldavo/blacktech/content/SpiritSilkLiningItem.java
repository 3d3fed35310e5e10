/*
 * An item that lines a battlesuit chest piece by writing the SpiritSilk boolean into that piece's
 * own tag. target checks the other hand first, then the worn chest slot, and accepts only a piece
 * that passes takes; when neither does, refusal builds a message saying why. The tag change, item
 * use, sound and messages happen only on the server side, and both sides return a result holding
 * the lining stack.
 */
package com.teldavo.blacktech.content;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * 灵丝内衬。
 *
 * <p>拿着它右键：另一只手里、或者身上穿着的战服胸甲，要是还能衬，就给它衬上一层灵丝。
 */
public class SpiritSilkLiningItem extends Item {

    public SpiritSilkLiningItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack lining = player.m_21120_(hand);
        String ns = "teldavo_black_tech";
        // frame is the stack to line, or null when neither candidate accepts a lining.
        ItemStack frame = target(player, hand);

        if (frame == null) {
            if (!level.m_5776_()) {
                player.m_5661_(refusal(player, hand).m_130940_(ChatFormatting.GRAY), true);
            }
            return InteractionResultHolder.m_19100_(lining);
        }

        if (!level.m_5776_()) {
            // The tag goes onto the held or worn stack itself, so that piece gains the lining
            // without being replaced.
            frame.m_41784_().m_128379_("SpiritSilk", true);
            if (!player.m_150110_().f_35937_) {
                lining.m_41774_(1);
            }
            level.m_5594_(null, player.m_20183_(), SoundEvents.f_11678_, SoundSource.PLAYERS, 1.0f, 1.0f);
            player.m_5661_(
                    Component.m_237110_("message." + ns + ".spirit_silk.lined", frame.m_41786_())
                            .m_130940_(ChatFormatting.AQUA),
                    true);
        }

        return InteractionResultHolder.m_19092_(lining, level.m_5776_());
    }

    /**
     * 灵丝只衬在战服胸甲上。
     *
     * <p>先看另一只手，再看身上穿着的胸甲；都收不了就是 null。
     */
    static ItemStack target(Player player, InteractionHand hand) {
        // The other hand is found by flipping the hand that used the lining.
        ItemStack other = player.m_21120_(hand == InteractionHand.MAIN_HAND
                ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
        if (takes(other)) {
            return other;
        }
        ItemStack worn = player.m_6844_(EquipmentSlot.CHEST);
        return takes(worn) ? worn : null;
    }

    /** 1 = 胸甲 */
    static boolean takes(ItemStack stack) {
        // The stack must be a chest piece, and the lining rules must allow it given whether it is
        // already lined and its grade.
        return BattlesuitArmorItem.pieceOf(stack) == 1
                && SuitLiningRules.takesLining(SuitDulling.lined(stack), BattlesuitArmorItem.gradeOf(stack));
    }

    /** 说清为什么贴不上。 */
    static MutableComponent refusal(Player player, InteractionHand hand) {
        ItemStack other = player.m_21120_(hand == InteractionHand.MAIN_HAND
                ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
        // This picks the piece differently from target: the other hand wins whenever it holds any
        // chest piece, even one that cannot take a lining, so the message is about that piece and
        // not the worn one. The checks then run in order: no chest piece, a star-alloy grade,
        // otherwise already lined.
        ItemStack frame = BattlesuitArmorItem.pieceOf(other) == 1
                ? other : player.m_6844_(EquipmentSlot.CHEST);
        String ns = "teldavo_black_tech";

        if (BattlesuitArmorItem.pieceOf(frame) != 1) {
            return Component.m_237115_("message." + ns + ".spirit_silk.no_frame");
        }
        if (SuitLiningRules.castInStarAlloy(BattlesuitArmorItem.gradeOf(frame))) {
            return Component.m_237110_("message." + ns + ".spirit_silk.star_alloy", frame.m_41786_());
        }
        return Component.m_237110_("message." + ns + ".spirit_silk.already", frame.m_41786_());
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag flag) {
        String ns = "teldavo_black_tech";
        lines.add(Component.m_237115_("tooltip." + ns + ".spirit_silk.use")
                .m_130940_(ChatFormatting.GRAY));
        lines.add(Component.m_237110_("tooltip." + ns + ".spirit_silk.why", 30)
                .m_130940_(ChatFormatting.DARK_GRAY));
    }
}
