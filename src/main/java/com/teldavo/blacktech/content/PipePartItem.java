/*
 * Fits a pipe part when used on an item pipe block, and lists the part's pace in its tooltip. On
 * use it asks endFor which side of the pipe to take. The server then stores a new PipePart of this
 * item's kind and grade on that side and uses up one item. The client only reports success and
 * leaves the change to the server. Tooltip text keys come from ItemRules.KIND_WORDS, and the pace
 * comes from ItemRules for this grade.
 */
package com.teldavo.blacktech.content;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

/**
 * An item that fits a part of the given kind and grade onto one side of an item pipe.
 */
public class PipePartItem extends Item {

    private final int kind;
    private final int grade;

    public PipePartItem(int kind, int grade, Properties properties) {
        super(properties);
        this.kind = kind;
        this.grade = grade;
    }

    public int kind() {
        return kind;
    }

    public int grade() {
        return grade;
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Level level = context.m_43725_();
        BlockPos pos = context.m_8083_();
        BlockEntity at = level.m_7702_(pos);
        // Any block other than an item pipe passes the use on to other handlers.
        if (!(at instanceof ItemPipeBlockEntity pipe)) {
            return InteractionResult.PASS;
        }
        Direction face = endFor(level, pipe, pos, context.m_43720_(), context.m_43719_());
        Player player = context.m_43723_();
        if (face == null) {
            // Only the server sends the message, shown above the hotbar, so the player sees it
            // once.
            if (!level.m_5776_() && player != null) {
                player.m_5661_(
                        Component.m_237115_("message.teldavo_black_tech.item_pipe.no_inventory"), true);
            }
            return InteractionResult.FAIL;
        }
        if (level.m_5776_()) {
            return InteractionResult.SUCCESS;
        }
        // endFor only picks sides that have no part, so this side is empty before the new part is
        // set.
        pipe.setPart(face, new PipePart(kind, grade));
        ItemStack inHand = context.m_43722_();
        // A use with no player still uses up the item. Only a player with the instabuild ability
        // keeps it.
        if (player == null || !player.m_150110_().f_35937_) {
            inHand.m_41774_(1);
        }
        return InteractionResult.CONSUME;
    }

    /**
     * Which side to fit a part to: the struck side if it is free, not against another pipe and
     * offers an inventory; otherwise the qualifying side whose end lies nearest the hit point.
     * {@code null} when no side qualifies.
     */
    static Direction endFor(Level level, ItemPipeBlockEntity pipe, BlockPos pos, Vec3 hit, Direction face) {
        Direction best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Direction side : Direction.values()) {
            // A side that already has a part, or that faces another pipe block, is never a
            // candidate.
            if (pipe.part(side) != null || level.m_8055_(pos.m_121945_(side)).m_60734_() instanceof ItemPipeBlock) {
                continue;
            }
            if (!ItemLinks.offers(level, pos, side)) {
                continue;
            }
            // The struck side wins as soon as the loop reaches it, even if an earlier side was
            // already recorded as nearest.
            if (side == face) {
                return side;
            }
            // The end of a side is the block centre moved half a block along that side. For EAST
            // at block (0, 64, 0) this is (1.0, 64.5, 0.5).
            Vec3 end = Vec3.m_82512_(pos).m_82520_(side.m_122429_() * 0.5, side.m_122430_() * 0.5, side.m_122431_() * 0.5);
            double distance = end.m_82557_(hit);
            // Squared distance is enough to rank the sides. Because the test is a strict
            // less-than, a tie keeps whichever side comes first in Direction order.
            if (distance < bestDistance) {
                bestDistance = distance;
                best = side;
            }
        }
        return best;
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);

        String domain = "teldavo_black_tech";
        // kind indexes KIND_WORDS directly, so every kind a PipePartItem is built with needs an
        // entry there.
        String word = ItemRules.KIND_WORDS[kind];
        tooltip.add(Component.m_237115_("tooltip." + domain + "." + word + ".does").m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237110_("tooltip." + domain + ".pipe_part.pace",
                MachineMenu.figure(ItemRules.thingsAMove(grade)),
                MachineMenu.figure(ItemRules.moveTicks(grade))).m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("tooltip." + domain + ".pipe_part.set").m_130940_(ChatFormatting.DARK_GRAY));
    }
}
