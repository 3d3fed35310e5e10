/*
 * Edits a handheld filter while it stays in the player's hand. A SimpleContainer of ghost slots
 * mirrors the entries read from the held stack, followed by the player's 27 inventory and 9 hotbar
 * slots, so menu indices below ghosts are ghosts and the rest belong to the player. Every ghost
 * change goes through keep, which writes the whole container back to the stack's NBT, while button
 * clicks flip flags straight on the stack; filter() re-reads the hand each time. Clicks on ghosts
 * never move items, and the locked hotbar slot stops the filter being swapped out while it is
 * edited. The static layout helpers let the screen place rows, buttons and inventory at the same
 * positions as the slots.
 */
package com.teldavo.blacktech.content;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * The menu of a handheld filter: one server-held {@code SimpleContainer} of ghost slots above the
 * player's inventory, with the rules in {@link FilterRules}.
 *
 * <p>A ghost shows a name, never takes an item. Changes to it ARE the filter definition: the
 * definition lives in the item's own NBT and is written back on every change.</p>
 */
public class ItemFilterMenu extends AbstractContainerMenu {

    public static final int GHOST_X = 8;
    public static final int GHOST_Y = 18;
    public static final int PITCH = 18;
    public static final int COLUMNS = 9;
    public static final int BUTTON_WIDTH = 52;
    public static final int BUTTON_HEIGHT = 14;
    public static final int BUTTON_GAP = 4;
    public static final int ROW_GAP = 4;
    public static final int ARROW = 14;
    /**
     * Eight pixels of margin each side of nine 18-pixel columns: 8 + 162 + 8 = 178.
     */
    public static final int WIDTH = 8 + COLUMNS * PITCH + 8;

    // The button ids the screen's switches send.
    public static final int DENY = 0;
    public static final int MATCH_TAG = 1;
    public static final int MATCH_DATA = 2;
    public static final int TAG_BACK = 3;
    public static final int TAG_ON = 4;

    private final InteractionHand hand;
    private final Player player;
    private final boolean advanced;
    private final int ghosts;
    /** The definition being edited, held by the menu so it can only change with the item in hand. */
    private final Container shown;
    /** The hotbar slot of the filter itself: moving it out would leave the ghosts describing nothing. */
    private final int lockedSlot;

    public ItemFilterMenu(int id, Inventory inv, boolean main) {
        super(BlackTechLogistics.FILTER_MENU.get(), id);
        this.hand = main ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
        this.player = inv.f_35978_;

        ItemStack held = player.m_21120_(hand);
        // The tier is read from the item rather than passed in, so both sides derive it from the
        // same held stack.
        this.advanced = ItemFilters.advanced(held);
        this.ghosts = FilterRules.entries(advanced);
        this.shown = new SimpleContainer(ghosts);

        // Show the definition we read. The item is only ever written from here, on a change made.
        List<ItemStack> entries = ItemFilters.entries(held);
        // entries() always returns exactly FilterRules.entries(advanced) stacks, the same count as
        // ghosts, so get(i) stays in range.
        for (int i = 0; i < ghosts; i++) shown.m_6836_(i, entries.get(i));

        // A main-hand filter sits in the selected hotbar slot; an off-hand one has none to lock.
        this.lockedSlot = main ? inv.f_35977_ : -1;

        for (int i = 0; i < ghosts; i++) {
            // Ghosts fill rows of nine from left to right: index 10 lands at column 1, row 1, so x
            // = 8 + 18 = 26 and y = 18 + 18 = 36.
            this.m_38897_(new GhostSlot(shown, i, GHOST_X + (i % COLUMNS) * PITCH,
                    GHOST_Y + (i / COLUMNS) * PITCH));
        }
        // The player's inventory grid, then the hotbar.
        int top = inventoryY(rows(advanced), advanced);
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; ++col) {
                // Inventory index 9 + row * 9 + col covers the 27 main slots; the hotbar, indices
                // 0 to 8, follows 4 pixels lower.
                this.m_38897_(new Slot(inv, 9 + row * 9 + col, 8 + col * 18, top + row * 18));
            }
        }
        for (int col = 0; col < 9; ++col) {
            this.m_38897_(new Slot(inv, col, 8 + col * 18, top + 18 * 3 + 4));
        }
    }

    /** Client side: the hand comes from the opening packet. */
    public ItemFilterMenu(int id, Inventory inv, FriendlyByteBuf buf) {
        this(id, inv, buf.readBoolean());
    }

    /** The rows of ghost slots a filter of this tier has. */
    public static int rows(boolean advanced) {
        // Ceiling division: 9 entries give 1 row, 10 give 2.
        return (FilterRules.entries(advanced) + COLUMNS - 1) / COLUMNS;
    }

    public static int buttonsY(int rows) {
        // Each helper stacks on the previous one: ghost rows, a gap, the buttons, optionally a gap
        // and the chooser, then the arrow strip and the inventory.
        return GHOST_Y + rows * PITCH + ROW_GAP;
    }

    public static int chooserY(int rows) {
        return buttonsY(rows) + BUTTON_HEIGHT + ROW_GAP;
    }

    /** Where the inventory grid hangs, below the buttons and, when there is one, the tag chooser. */
    public static int inventoryY(int rows, boolean chooser) {
        // With one row and no chooser: buttonsY = 18 + 18 + 4 = 40 and the grid starts at 40 + 14
        // + 14 = 68; with the chooser, chooserY = 40 + 14 + 4 = 58 and the grid starts at 86, 18
        // pixels lower.
        return (chooser ? chooserY(rows) : buttonsY(rows)) + BUTTON_HEIGHT + ARROW;
    }

    /** How tall the panel has to be. */
    public static int height(int rows, boolean chooser) {
        // Three inventory rows plus the hotbar (18 * 4), the 4-pixel gap above the hotbar and 6
        // pixels of bottom margin.
        return inventoryY(rows, chooser) + 18 * 4 + 4 + 6;
    }

    public boolean advanced() {
        return advanced;
    }

    public int ghosts() {
        return ghosts;
    }

    /** The filter being edited, re-read from our hand — never a copy that could be the wrong one. */
    public ItemStack filter() {
        return player.m_21120_(hand);
    }

    /** The tags the ghosts hold, for the chooser. */
    public List<String> offered() {
        return ItemFilters.offered(ItemFilters.entries(filter()));
    }

    @Override
    public boolean m_6875_(Player who) {
        // The menu stays open only while the hand still holds a filter of the same tier; a basic
        // filter in place of an advanced one, or any other item, closes it, since ghosts was sized
        // for the first tier.
        ItemStack held = who.m_21120_(hand);
        return ItemFilters.isFilter(held) && ItemFilters.advanced(held) == advanced;
    }

    /** Write the editing container back into the item that supplies it. */
    private void keep() {
        ItemStack held = filter();
        if (!ItemFilters.isFilter(held)) return; // the item went: the definition goes with it
        List<ItemStack> entries = new ArrayList<>(ghosts);
        // The container is copied whole, so a cleared ghost drops its entry and every other entry
        // keeps its place index.
        for (int i = 0; i < ghosts; i++) entries.add(shown.m_8020_(i));
        ItemFilters.setEntries(held, entries);
        // Drop a chosen tag that no entry offers anymore.
        String chosen = ItemFilters.chosen(held);
        // offered() reads the entries just written, so the chosen tag is dropped as soon as the
        // last entry carrying it is removed.
        if (!chosen.isEmpty() && !offered().contains(chosen)) {
            ItemFilters.setChosen(held, "");
        }
    }

    @Override
    public void m_150399_(int slotId, int button, ClickType type, Player who) {
        // A ghost slot keeps no stack of its own: a click sets it to a one-item copy of what is
        // carried, or clears it.
        if (slotId >= 0 && slotId < ghosts) {
            // Only plain and shift clicks edit a ghost, and a shift click or a plain click with an
            // empty cursor clears it; every other click type on a ghost is swallowed by the return
            // below and never reaches the base slot logic.
            if (type == ClickType.PICKUP || type == ClickType.QUICK_MOVE) {
                ItemStack carried = m_142621_();
                // The ghost gets a one-item copy, so the stack on the cursor stays where it is.
                shown.m_6836_(slotId, type == ClickType.PICKUP && !carried.m_41619_()
                        ? carried.m_255036_(1) : ItemStack.f_41583_);
                keep();
            }
            return;
        }
        // The filter being edited may not be moved out of its slot while the menu is open.
        if (lockedSlot >= 0) {
            // A number-key swap carries the hotbar index in button, so pressing the key of the
            // filter's own slot is ignored.
            if (type == ClickType.SWAP && button == lockedSlot) return;
            // Any click on the menu slot that shows the locked inventory index is refused,
            // whatever the click type.
            if (slotId >= ghosts && slotId < f_38839_.size()
                    && f_38839_.get(slotId).f_40218_ == who.m_150109_()
                    && f_38839_.get(slotId).m_150661_() == lockedSlot) return;
        }
        super.m_150399_(slotId, button, type, who);
    }

    @Override
    public ItemStack m_7648_(Player who, int index) {
        // A ghost has no content to move; a shift-clicked stack of the player's fills the first
        // empty ghost with its likeness.
        if (index < ghosts || index >= f_38839_.size()) return ItemStack.f_41583_;
        ItemStack stack = f_38839_.get(index).m_7993_();
        if (stack.m_41619_()) return ItemStack.f_41583_;
        // Only the first empty ghost is filled; when all are full the click does nothing, and the
        // player's own stack is never moved.
        for (int i = 0; i < ghosts; i++) {
            if (shown.m_8020_(i).m_41619_()) {
                shown.m_6836_(i, stack.m_255036_(1));
                keep();
                break;
            }
        }
        return ItemStack.f_41583_;
    }

    @Override
    public boolean m_5882_(ItemStack stack, Slot slot) {
        // Ghost slots are left out of this check and the drag check below, so gathered or dragged
        // stacks never pass through a ghost.
        return !(slot instanceof GhostSlot) && super.m_5882_(stack, slot);
    }

    @Override
    public boolean m_5622_(Slot slot) {
        return !(slot instanceof GhostSlot) && super.m_5622_(slot);
    }

    /** The screen's switches, flipping the flags on the item itself. */
    @Override
    public boolean m_6366_(Player who, int button) {
        ItemStack held = filter();
        if (!ItemFilters.isFilter(held)) return false;
        // Each flag button toggles the stored value; setFlag removes a false flag and tidy drops a
        // tag left empty.
        switch (button) {
            case DENY -> ItemFilters.setFlag(held, ItemFilters.TAG_DENY,
                    !ItemFilters.flag(held, ItemFilters.TAG_DENY));
            case MATCH_TAG -> ItemFilters.setFlag(held, ItemFilters.TAG_MATCH_TAG,
                    !ItemFilters.flag(held, ItemFilters.TAG_MATCH_TAG));
            case MATCH_DATA -> ItemFilters.setFlag(held, ItemFilters.TAG_MATCH_DATA,
                    !ItemFilters.flag(held, ItemFilters.TAG_MATCH_DATA));
            case TAG_BACK, TAG_ON -> {
                // Basic filters have no chooser, so the tag buttons are refused for them.
                if (!advanced) return false;
                // FilterRules.turned steps from the current choice through the offered list,
                // forward for TAG_ON and backward for TAG_BACK.
                ItemFilters.setChosen(held, FilterRules.turned(offered(),
                        ItemFilters.chosen(held), button == TAG_ON ? 1 : -1));
            }
            default -> {
                return false;
            }
        }
        // True reports the button as handled; unknown ids and a hand without a filter return
        // false.
        return true;
    }

    /** Ghost slots take no stack: they are pictures, not containers. */
    static final class GhostSlot extends Slot {
        GhostSlot(Container container, int index, int x, int y) {
            super(container, index, x, y);
        }

        @Override
        public boolean m_5857_(ItemStack stack) {
            // Placing and taking are both refused here, and the limit of one below matches the
            // one-item copies that clicks put in.
            return false;
        }

        @Override
        public boolean m_8010_(Player player) {
            return false;
        }

        @Override
        public int m_6641_() {
            return 1;
        }
    }
}
