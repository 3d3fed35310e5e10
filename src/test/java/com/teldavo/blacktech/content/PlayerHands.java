package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** What a player's hands do in the sensor, beam, motion, reactor, tank and dynamo tests. */
final class PlayerHands {
    private PlayerHands() {
    }

    /** Right-clicks the block at pos with the main hand (sneaking as given). */
    static InteractionResult useBlock(ServerPlayer player, BlockPos pos, boolean sneaking) {
        player.m_20260_(sneaking);
        BlockState state = player.m_9236_().m_8055_(pos);
        try {
            return state.m_60734_().m_6227_(state, player.m_9236_(), pos, player, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
        } finally {
            player.m_20260_(false);
        }
    }

    /** Uses the item held in the main hand in the air. */
    static void useItem(ServerPlayer player, ItemStack held) {
        player.m_21008_(InteractionHand.MAIN_HAND, held);
        held.m_41720_().m_7203_(player.m_9236_(), player, InteractionHand.MAIN_HAND);
    }

    /**
     * Uses the given item on the block at pos in the host's order: the item's onItemUseFirst, then
     * (not sneaking) the block's use, then the item's useOn.
     */
    static InteractionResult useItemOn(ServerPlayer player, ItemStack held, BlockPos pos, boolean sneaking) {
        player.m_21008_(InteractionHand.MAIN_HAND, held);
        player.m_20260_(sneaking);
        try {
            BlockHitResult hit = new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false);
            net.minecraft.world.item.context.UseOnContext context =
                    new net.minecraft.world.item.context.UseOnContext(player, InteractionHand.MAIN_HAND, hit);
            InteractionResult first = held.m_41720_().onItemUseFirst(held, context);
            if (first != InteractionResult.PASS) return first;
            if (!sneaking) {
                BlockState state = player.m_9236_().m_8055_(pos);
                InteractionResult used = state.m_60734_().m_6227_(state, player.m_9236_(), pos, player, InteractionHand.MAIN_HAND, hit);
                if (used != InteractionResult.PASS) return used;
            }
            return held.m_41720_().m_6225_(context);
        } finally {
            player.m_20260_(false);
        }
    }

    /** The last message the player got, as JSON (key and arguments). */
    static String lastJson(ServerPlayer player) {
        return Component.Serializer.m_130703_(last(player));
    }

    /** A translated message's key followed by its arguments, each as text. */
    static java.util.List<String> keyAndArgs(Component message) {
        net.minecraft.network.chat.contents.TranslatableContents t =
                (net.minecraft.network.chat.contents.TranslatableContents) message.m_214077_();
        java.util.List<String> out = new java.util.ArrayList<>();
        out.add(t.m_237508_());
        for (Object arg : t.m_237523_()) out.add(arg instanceof Component c ? c.getString() : String.valueOf(arg));
        return out;
    }

    static Component last(ServerPlayer player) {
        return player.messages().get(player.messages().size() - 1);
    }
}
