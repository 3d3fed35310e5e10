/*
 * A slotless menu bound to one hand, through which a button press sets the brush of the wrench
 * held in that hand. CamoRules.brushOf sorts the button id into one of four brush kinds. Kind 1
 * also takes a dye from CamoRules.dyeOf, and kind 2 takes a block from the inventory slot given by
 * CamoRules.placeOf. The wrench is updated through WrenchItem.setBrush and the player is shown a
 * message. The menu stays valid only while that hand still holds a wrench.
 */
package com.teldavo.blacktech.content;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

/**
 * The brush picker of a {@link WrenchItem wrench}, opened from the wrench in {@link #hand}. It has no slots; its buttons set the
 * wrench's brush.
 */
public class CamoMenu extends AbstractContainerMenu {

    private final InteractionHand hand;

    public CamoMenu(int id, Inventory inventory, InteractionHand hand) {
        super(BlackTechCamo.LOOKS_MENU.get(), id);
        this.hand = hand;
    }

    /**
     * The client side, reading the hand from the open request.
     */
    public CamoMenu(int id, Inventory inventory, FriendlyByteBuf net) {
        // The hand is read as an enum, so the open request must have written it first.
        this(id, inventory, net.m_130066_(InteractionHand.class));
    }

    public InteractionHand hand() {
        return hand;
    }

    /**
     * The block an item offers to be worn, or {@code null} when it is not a block item or its block is not wearable.
     */
    public static Block wornFrom(ItemStack of) {
        // Only a block whose default state passes Camo.wearable is offered.
        if (of == null || of.m_41619_() || !(of.m_41720_() instanceof BlockItem item)) return null;
        final var whole = item.m_40614_();
        return Camo.wearable(whole.m_49966_()) ? whole : null;
    }

    /**
     * A button press sets the brush of the wrench in {@link #hand}.
     */
    @Override
    public boolean m_6366_(Player player, int button) {
        final var wrench = player.m_21120_(hand);
        if (!(wrench.m_41720_() instanceof WrenchItem)) return false; // no longer holding a wrench
        final var ns = "teldavo_black_tech";
        // Kinds 0 and 3 set a brush with no dye and no block. Any unknown kind rejects the press.
        switch (CamoRules.brushOf(button)) {
            case 0 -> {
                WrenchItem.setBrush(wrench, 0, -1, null);
                player.m_5661_(Component.m_237115_("message." + ns + ".looks.brush.faces"), true);
            }
            case 1 -> {
                final var dye = CamoRules.dyeOf(button);
                WrenchItem.setBrush(wrench, 1, dye, null);
                player.m_5661_(
                        Component.m_237110_("message." + ns + ".looks.brush.paint",
                                Component.m_237115_("color.minecraft." + DyeColor.m_41053_(dye).m_41065_())), true);
            }
            case 2 -> {
                final var place = CamoRules.placeOf(button);
                // A placeOf result outside the inventory rejects the press without changing the
                // brush.
                if (place < 0 || place >= player.m_150109_().m_6643_()) return false; // a slot the inventory does not have
                final var block = wornFrom(player.m_150109_().m_8020_(place));
                // An empty slot, a non-block item or an unwearable block rejects the press.
                if (block == null) return false;
                WrenchItem.setBrush(wrench, 2, -1, block);
                player.m_5661_(Component.m_237110_("message." + ns + ".looks.brush.wear", block.m_49954_()), true);
            }
            case 3 -> {
                WrenchItem.setBrush(wrench, 3, -1, null);
                player.m_5661_(Component.m_237115_("message." + ns + ".looks.brush.clear"), true);
            }
            default -> { return false; }
        }
        // true is reached only once a brush has been set.
        return true;
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        // With no slots there is nothing to move, so this never moves a stack.
        return ItemStack.f_41583_;
    }

    /**
     * Valid for as long as the hand still holds a wrench.
     */
    @Override
    public boolean m_6875_(Player player) {
        return player.m_21120_(hand).m_41720_() instanceof WrenchItem;
    }
}
