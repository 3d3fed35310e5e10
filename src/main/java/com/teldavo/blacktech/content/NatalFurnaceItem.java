/*
 * Server-side right-click handler and tooltip for the item that creates a natal furnace; its
 * checks go through NatalFurnace.has, the cultivation capability and NatalFurnaceRules.canBleed,
 * and on success it hands off to NatalFurnace.refine.
 */
package com.teldavo.blacktech.content;

import com.teldavo.cultivation.cultivation.CultivationCapability;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * The item that refines a natal furnace.
 * <p>
 * Right-clicking checks, in order: the player does not have one already, has cultivation data,
 * and has more health than the blood costs. A failed check costs nothing and keeps the item.
 * Otherwise the blood is taken, the furnace is refined and the item is used up (except in
 * creative).
 */
public class NatalFurnaceItem extends Item {
    public NatalFurnaceItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // On the client side, or for a player that is not a ServerPlayer, it returns at once; only
        // the server refines.
        if (level.m_5776_() || !(player instanceof ServerPlayer refiner)) {
            return InteractionResultHolder.m_19090_(stack);
        }
        String ns = "teldavo_black_tech";
        String refused = null;
        // Order matters: an existing furnace is reported before missing cultivation data or low
        // health.
        if (NatalFurnace.has(refiner)) {
            refused = "already";
        } else if (CultivationCapability.get(refiner).isEmpty()) {
            refused = "no_cultivation";
        } else if (!NatalFurnaceRules.canBleed(refiner.m_21223_(), refiner.m_21233_())) {
            refused = "thin_blood";
        }
        // The suffix picks the message key, e.g.
        // message.teldavo_black_tech.natal_furnace.thin_blood.
        if (refused != null) {
            refiner.m_5661_(Component.m_237110_("message." + ns + ".natal_furnace." + refused,
                    MachineMenu.figure(20L)).m_130940_(ChatFormatting.GRAY), true);
            return InteractionResultHolder.m_19100_(stack);
        }
        // Health is set to current health minus a share of max health: with max 20 the blood is 4,
        // so 15 health drops to 11; canBleed above keeps the result above zero.
        refiner.m_21153_(refiner.m_21223_() - NatalFurnaceRules.blood(refiner.m_21233_()));
        // The return value is not used; has was already checked above.
        NatalFurnace.refine(refiner);
        // The stack shrinks only when the f_35937_ flag of m_150110_() is false.
        if (!refiner.m_150110_().f_35937_) {
            stack.m_41774_(1);
        }
        level.m_6263_(null, refiner.m_20185_(), refiner.m_20186_(), refiner.m_20189_(),
                SoundEvents.f_11874_, SoundSource.PLAYERS, 0.8f, 0.6f);
        refiner.m_5661_(Component.m_237115_("message." + ns + ".natal_furnace.refined")
                .m_130940_(ChatFormatting.GOLD), false);
        return InteractionResultHolder.m_19096_(stack);
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag flag) {
        String ns = "teldavo_black_tech";
        // One tooltip line per rule: the refine cost, the qi per smelt taken from QI_PER_ITEM, and
        // a plain line with no figure.
        lines.add(Component.m_237110_("tooltip." + ns + ".natal_furnace.refine",
                MachineMenu.figure(20L)).m_130940_(ChatFormatting.GRAY));
        lines.add(Component.m_237110_("tooltip." + ns + ".natal_furnace.smelts",
                MachineMenu.figure(NatalFurnaceRules.QI_PER_ITEM)).m_130940_(ChatFormatting.DARK_GRAY));
        lines.add(Component.m_237115_("tooltip." + ns + ".natal_furnace.grows").m_130940_(ChatFormatting.DARK_GRAY));
    }
}
