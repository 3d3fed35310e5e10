/*
 * Ties a stored switch position to link toggles in QiLinks. The stack's NBT carries the switch as
 * a packed long plus its dimension id string, and held returns that position only when the
 * dimension matches. onItemUseFirst passes unless the target is a switch or linkable. The client
 * then reports success and stops. The server either records a switch, or walks the checks in order
 * for a linkable block: a stored switch in this dimension, within QiLinkRules reach, still a
 * switch, then QiLinks.toggle. Sneaking use clears the NBT.
 */
package com.teldavo.blacktech.content;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

/**
 * Links a {@link QiSwitchBlock} to other blocks.
 *
 * <p>Right-clicking a {@link QiSwitchBlock} stores it in the item's NBT ({@code QiSwitch} + the
 * dimension it was taken in); right-clicking a linkable block toggles its link to the stored
 * switch; sneak-use clears the stored switch.
 */
public class QiLinkItem extends Item {

    /** The stored switch, in the item's NBT. */
    public static final String TAG_SWITCH = "QiSwitch";
    /** The dimension the switch was stored in. */
    public static final String TAG_WORLD = "QiSwitchWorld";

    public QiLinkItem(Properties props) {
        super(props.m_41487_(1));
    }

    private static void say(Player player, String key, Object... args) {
        if (player != null) {
            player.m_5661_(
                    Component.m_237110_("message.teldavo_black_tech." + key, args), true);
        }
    }

    /** The stored switch, if it was stored in {@code level}'s dimension (else none). */
    private static BlockPos held(ItemStack stack, Level level) {
        CompoundTag tag = stack.m_41783_();
        if (tag == null || !tag.m_128441_(TAG_SWITCH)) {
            return null;
        }
        // A switch stored in one dimension reads as none in any other, even at the same
        // coordinates.
        if (!level.m_46472_().m_135782_().toString().equals(tag.m_128461_(TAG_WORLD))) {
            return null;            // another dimension
        }
        // The position was packed into one long when stored and is unpacked here.
        return BlockPos.m_122022_(tag.m_128454_(TAG_SWITCH));
    }

    public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) {
        Level level = context.m_43725_();
        BlockPos pos = context.m_8083_();
        Player player = context.m_43723_();
        boolean isSwitch = level.m_8055_(pos).m_60734_() instanceof QiSwitchBlock;
        if (!isSwitch && !QiLinks.linkable(level, pos)) {
            return InteractionResult.PASS;      // not our block: the block's own gesture runs
        }
        if (!(level instanceof ServerLevel server)) {
            return InteractionResult.SUCCESS;   // the work is done on the server
        }
        if (isSwitch) {
            CompoundTag tag = stack.m_41784_();
            tag.m_128356_(TAG_SWITCH, pos.m_121878_());
            tag.m_128359_(TAG_WORLD, level.m_46472_().m_135782_().toString());
            say(player, "link_switch", pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
            return InteractionResult.SUCCESS;
        }
        // A linkable block: needs a stored switch in this dimension, within reach.
        CompoundTag tag = stack.m_41783_();
        BlockPos sw = held(stack, level);
        if (sw == null) {
            // A null from held covers two cases, told apart by whether the tag still holds a
            // switch: a switch means it was stored in another dimension, no switch means none was
            // stored.
            say(player, tag != null && tag.m_128441_(TAG_SWITCH) ? "link_other_world" : "link_none");
            return InteractionResult.SUCCESS;
        }
        // Offsets from the switch to the target, for example a switch at (0,64,0) and a target at
        // (30,64,40) give 30, 0 and 40.
        long dx = pos.m_123341_() - sw.m_123341_();
        long dy = pos.m_123342_() - sw.m_123342_();
        long dz = pos.m_123343_() - sw.m_123343_();
        if (!QiLinkRules.inReach(dx, dy, dz)) {
            // The same 100 shown in the tooltip's reach line is passed to the message next to the
            // measured distance.
            say(player, "link_far", QiLinkRules.distance(dx, dy, dz), 100);
            return InteractionResult.SUCCESS;
        }
        // When the first test fails, the stored switch is kept and linking goes ahead without
        // looking at the block there.
        if (level.m_46749_(sw) && !(level.m_8055_(sw).m_60734_() instanceof QiSwitchBlock)) {
            stack.m_41749_(TAG_SWITCH);    // the switch is gone: forget it
            stack.m_41749_(TAG_WORLD);
            say(player, "link_switch_gone");
            return InteractionResult.SUCCESS;
        }
        QiLinks links = QiLinks.of(server);
        Component name = level.m_8055_(pos).m_60734_().m_49954_();
        // The toggle result picks the message: 1 means a link was added, 0 that it was removed,
        // and any other value is reported as the link list being full.
        int result = links.toggle(sw, pos);
        if (result == 1) {
            // A machine target answers the link itself; any other block is matched against the
            // switch through QiLinks.match instead.
            if (level.m_7702_(pos) instanceof MachineBlockEntity machine) {
                machine.answerLink();
                say(player, "link_machine", name);
            } else {
                links.match(server, sw, pos);
                say(player, "link_added", name);
            }
        } else if (result == 0) {
            say(player, "link_removed", name);
        } else {
            say(player, "link_full", 100);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Use without sneaking leaves the stack and its stored switch untouched.
        if (!player.m_6144_()) {
            return InteractionResultHolder.m_19098_(stack);
        }
        if (!level.m_5776_()) {
            stack.m_41749_(TAG_SWITCH);
            stack.m_41749_(TAG_WORLD);
            say(player, "link_cleared");
        }
        return InteractionResultHolder.m_19092_(stack, level.m_5776_());
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        String k = "tooltip.teldavo_black_tech.";
        CompoundTag tag = stack.m_41783_();
        if (tag != null && tag.m_128441_(TAG_SWITCH)) {
            // Unlike held, the tooltip ignores the dimension, so a stored switch shows even while
            // the player is in another dimension.
            BlockPos sw = BlockPos.m_122022_(tag.m_128454_(TAG_SWITCH));
            tooltip.add(Component.m_237110_(k + "qi_link_bound", sw.m_123341_(), sw.m_123342_(), sw.m_123343_())
                    .m_130940_(ChatFormatting.AQUA));
        } else {
            tooltip.add(Component.m_237115_(k + "qi_link_unbound").m_130940_(ChatFormatting.GRAY));
        }
        tooltip.add(Component.m_237110_(k + "qi_link_reach", 100).m_130940_(ChatFormatting.GRAY));
    }
}
