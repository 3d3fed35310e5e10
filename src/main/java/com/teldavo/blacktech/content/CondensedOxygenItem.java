/*
 * Holds a stock of oxygen that can be poured into any fluid handler, with the stock written on the
 * item's own tag under "Oxygen". There are two ways to use it: on a block that has a fluid
 * handler, or with an oxygen canister in the other hand. Both lead to warm, which fills one item,
 * consumes it and hands back any remainder as a single opened item. held reads the stock, and the
 * tooltip and durability bar show it against 1000000.
 */
package com.teldavo.blacktech.content;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.FluidUtil;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.items.ItemHandlerHelper;

/**
 * 凝缩氧 —— 一块装着大量的氧，可灌入氧囊或方块的流体容腔。
 */
public class CondensedOxygenItem extends Item {

    public CondensedOxygenItem(Properties props) {
        super(props);
    }

    /** 它此刻揉着多少——未开封者记为满。 */
    public static long held(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // 99：任意数值类标签
        boolean is = tag != null && tag.m_128425_("Oxygen", 99);
        // When there is no numeric Oxygen tag, 0 is passed with the flag false, so
        // CondensedOxygen.Rules.held decides the amount of an unopened item instead of the tag.
        return CondensedOxygen.Rules.held(is, is ? tag.m_128454_("Oxygen") : 0L);
    }

    /** 托出一枚新栈，剩量 {@code liters} 刻在物品自身。 */
    private static ItemStack opened(ItemStack box, long liters) {
        ItemStack rest = box.m_255036_(1);
        // Writing the remainder here means later calls to held read this value rather than the
        // unopened default.
        rest.m_41784_().m_128356_("Oxygen", liters);
        return rest;
    }

    /**
     * 灌一枚、容腔纳多少便灌多少；剩量留作一枚已开之块。
     *
     * @return 灌进多少
     */
    static long warm(Player player, InteractionHand hand, ItemStack box, IFluidHandler into) {
        // Only one item of the stack is used, even when the hand holds several.
        long held = held(box);

        // 先量容腔放得进多少，再灌
        int offered = OxygenCanisters.Rules.handlerCapacity(held);
        int room = into.fill(new FluidStack(BlackTechOxygen.OXYGEN.get(), offered),
                IFluidHandler.FluidAction.SIMULATE);
        // The SIMULATE fill returns the room the handler reports, and CondensedOxygen.Rules.given
        // turns that and the stock into the amount to pour; zero or less leaves the stack
        // untouched and returns 0.
        long given = CondensedOxygen.Rules.given(held, room);
        if (given <= 0) return 0;

        int went = into.fill(new FluidStack(BlackTechOxygen.OXYGEN.get(), (int) given),
                IFluidHandler.FluidAction.EXECUTE);
        // The remainder is computed from went, the amount the real fill accepted, so oxygen the
        // handler refuses after the simulation stays in the item.
        long left = CondensedOxygen.Rules.left(held, went);

        // The single copy is taken before the stack shrinks, so it still carries the item's data
        // when the last one is used.
        ItemStack single = box.m_255036_(1);

        // 用掉一枚；有剩则放回手中，手里还有他枚时交给玩家
        box.m_41774_(1);
        if (left > 0) {
            ItemStack rest = opened(single, left);
            // If the hand is now empty the remainder takes its place; otherwise the other items
            // stay in hand and the remainder goes to the inventory.
            if (box.m_41619_()) player.m_21008_(hand, rest);
            else ItemHandlerHelper.giveItemToPlayer(player, rest);
        }
        return went;
    }

    /**
     * 对方块使用：灌入氧罐或其流体容腔。客户端只回成功，灌氧在服务端。
     */
    @Override
    public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) {
        Level level = context.m_43725_();
        BlockEntity be = level.m_7702_(context.m_8083_());
        if (be == null) return InteractionResult.PASS;   // 无方块实体则不管

        // Oxygen tanks hand over their handler directly with no face lookup; other block entities
        // are asked for a fluid handler on the clicked face.
        IFluidHandler target = be instanceof OxygenTankBlockEntity tank
                ? tank.handler()
                : be.getCapability(ForgeCapabilities.FLUID_HANDLER, context.m_43719_())
                    .orElse(null);
        Player player = context.m_43723_();
        if (target == null || player == null) return InteractionResult.PASS;

        // The client reports success without filling, so only the server changes the stack.
        if (level.m_5776_()) return InteractionResult.SUCCESS;

        long went = warm(player, context.m_43724_(), stack, target);
        if (went <= 0) say(player, "condensed_oxygen.nothing_in");
        else           say(player, "condensed_oxygen.warmed", MachineMenu.figure(went));
        return InteractionResult.SUCCESS;
    }

    /** 另一手持氧囊时，灌入氧囊。 */
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack mine = player.m_21120_(hand);
        // The canister is looked for in whichever hand is not holding this item.
        InteractionHand offender = hand == InteractionHand.MAIN_HAND
            ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        ItemStack theirs = player.m_21120_(offender);

        if (!(theirs.m_41720_() instanceof OxygenCanisterItem)) {
            // The missing-canister message is sent only from the server, so it appears once.
            if (!level.m_5776_()) say(player, "condensed_oxygen.no_canister");
            return InteractionResultHolder.m_19098_(mine);
        }
        if (level.m_5776_()) return InteractionResultHolder.m_19090_(mine);

        // MIN_VALUE stays when the canister has no fluid handler, and that case falls into the
        // same "canister full" message as a fill of zero.
        long went = Long.MIN_VALUE;
        IFluidHandler target = FluidUtil.getFluidHandler(theirs).orElse(null);
        if (target != null) went = warm(player, hand, mine, target);
        if (went <= 0) say(player, "condensed_oxygen.canister_full");
        else {
            // The second figure is read after the fill, so it shows the canister's new amount.
            say(player, "condensed_oxygen.into_canister", MachineMenu.figure(went),
                MachineMenu.figure(OxygenCanisterItem.held(theirs)));
        }
        // 手中之物可能已被换过，取当下的
        return InteractionResultHolder.m_19096_(player.m_21120_(hand));
    }

    /** 反馈显示在动作栏。 */
    private static void say(Player player, String key, Object... args) {
        player.m_5661_(
            Component.m_237110_("message.teldavo_black_tech." + key, args), true);
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tip, TooltipFlag flag) {
        super.m_7373_(stack, level, tip, flag);
        String it = "teldavo_black_tech";
        long held = held(stack);
        tip.add(Component.m_237110_("tooltip." + it + ".condensed_oxygen.held",
            new Object[]{MachineMenu.figure(held), MachineMenu.figure(1000000L)})
            .m_130940_(ChatFormatting.AQUA));
        tip.add(Component.m_237115_("tooltip." + it + ".condensed_oxygen.use")
            .m_130940_(ChatFormatting.GRAY));
    }

    // ===== 耐久条——氧还剩几成 =====

    /** 未满时方呈条。 */
    public boolean m_142522_(ItemStack stack) {
        // The bar is hidden only at 1000000 or more, so a full or unopened item shows no bar.
        return held(stack) < 1000000L;
    }

    public int m_142158_(ItemStack stack) {
        // The width is the stock measured against 1000000 by the same rule the oxygen canisters
        // use.
        return OxygenCanisters.Rules.barWidth(held(stack), 1000000L);
    }

    public int m_142159_(ItemStack stack) {
        return 0x9FD8FF;
    }
}
