/*
 * Handheld filter whose use opens the filter editing menu from the server and whose tooltip sums
 * up the definition stored in its NBT. The advanced flag fixed at construction decides, through
 * FilterRules.entries, how many entries the filter has and whether a chosen tag applies. The hand
 * it was used from is handed both to the server menu and, as a boolean in the open packet, to the
 * client's, so both sides edit the same stack.
 */
package com.teldavo.blacktech.content;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkHooks;

/**
 * A filter you hold in your hand. Using it opens an {@link ItemFilterMenu} to edit it.
 *
 * <p>The filter itself IS the stack: its definition ({@code Entries}, {@code Deny},
 * {@code MatchTag}, {@code MatchData} and the chosen tag) is read and written straight from the
 * item's NBT through {@link ItemFilters}.</p>
 */
public class ItemFilterItem extends Item {
    public static final int STACK = 1;

    private final boolean advanced;

    public ItemFilterItem(boolean advanced, Properties properties) {
        super(properties);
        this.advanced = advanced;
    }

    /** Whether this is an advanced filter: it can also match by a chosen tag. */
    public boolean advanced() {
        return advanced;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack held = player.m_21120_(hand);
        // On the client the held stack is returned untouched; the screen only appears once the
        // server opens it.
        if (level.m_5776_()) {
            return InteractionResultHolder.m_19090_(held);
        }
        if (player instanceof ServerPlayer sp) {
            // The hand is reduced to a boolean because it is written into the open packet and read
            // back by the client constructor of ItemFilterMenu, so both sides rebuild the menu
            // around the same hand.
            boolean main = hand == InteractionHand.MAIN_HAND;
            // The menu title is the stack's display name, so a renamed filter shows its own name.
            NetworkHooks.openScreen(sp, new SimpleMenuProvider(
                    (id, inv, who) -> new ItemFilterMenu(id, inv, main), held.m_41786_()),
                    buf -> buf.writeBoolean(main));
        }
        return InteractionResultHolder.m_19096_(held);
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        String ns = "teldavo_black_tech";

        // Only non-empty entries are counted against the full place count for this tier; three
        // entries set read as 3 out of whatever FilterRules.entries gives.
        int named = 0;
        for (ItemStack entry : ItemFilters.entries(stack)) {
            if (!entry.m_41619_()) named++;
        }
        // The Deny flag picks the blacklist wording and its absence the whitelist wording, so a
        // stack with no NBT reads as a whitelist.
        boolean deny = ItemFilters.flag(stack, ItemFilters.TAG_DENY);
        tooltip.add(Component.m_237110_((deny ? "tooltip." + ns + ".item_filter.blacklist"
                        : "tooltip." + ns + ".item_filter.whitelist"),
                MachineMenu.figure(named), MachineMenu.figure(FilterRules.entries(advanced)))
                .m_130940_(ChatFormatting.GRAY));

        if (ItemFilters.flag(stack, ItemFilters.TAG_MATCH_TAG)) {
            tooltip.add(Component.m_237115_("tooltip." + ns + ".item_filter.match_tag")
                    .m_130940_(ChatFormatting.DARK_GRAY));
        }
        if (ItemFilters.flag(stack, ItemFilters.TAG_MATCH_DATA)) {
            tooltip.add(Component.m_237115_("tooltip." + ns + ".item_filter.match_data")
                    .m_130940_(ChatFormatting.DARK_GRAY));
        }
        // chosen() returns an empty string for a basic filter, so this line only ever shows on an
        // advanced one.
        String chosen = ItemFilters.chosen(stack);
        if (!chosen.isEmpty()) {
            tooltip.add(Component.m_237110_("tooltip." + ns + ".item_filter.chosen", chosen)
                    .m_130940_(ChatFormatting.DARK_GRAY));
        }
        tooltip.add(Component.m_237115_("tooltip." + ns + ".item_filter.use")
                .m_130940_(ChatFormatting.DARK_GRAY));
    }
}
