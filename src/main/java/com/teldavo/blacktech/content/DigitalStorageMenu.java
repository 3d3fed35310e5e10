/*
 * Server and client sides of the storage screen: one filter slot, the player's inventory and
 * hotbar, and 24 data slots carrying six network figures split four ways. The server constructor
 * wraps the entity's filter and a Reading of its store. The client constructor gets a blank
 * handler and data, plus the position written when the screen was opened. On broadcast the server
 * also diffs the store's listing against what it last sent and ships only the changes through
 * LogisticsNetwork, at most once per 20 ticks.
 */
package com.teldavo.blacktech.content;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.items.SlotItemHandler;

public class DigitalStorageMenu extends AbstractContainerMenu {

    public static final int WIDTH = 176;

    public static final int SEARCH_X = 8;
    public static final int SEARCH_Y = 18;
    public static final int SEARCH_WIDTH = 116;
    public static final int SEARCH_HEIGHT = 12;
    /**
     * 152: the filter slot sits 8 pixels in from the right edge and is 16 wide.
     */
    public static final int FILTER_X = WIDTH - 8 - 16;
    public static final int FILTER_Y = SEARCH_Y - 2;
    public static final int SUMMARY_Y = 35;
    public static final int LIST_X = 8;
    public static final int LIST_Y = 46 + 1;
    public static final int ROWS = 6;
    public static final int ROW_HEIGHT = 18;
    /**
     * 150 pixels, which leaves room on the right for the scroll bar.
     */
    public static final int LIST_WIDTH = WIDTH - LIST_X - 8 - 10;
    public static final int SCROLL_X = 162;
    public static final int SCROLL_WIDTH = 6;

    public static final int INVENTORY_Y = 168;
    public static final int PITCH = 18;
    public static final int HEIGHT = 250;

    /** Squared distance within which the menu stays open. */
    private static final double NEAR = 64.0D;

    public static final int USED = 0;
    public static final int SPACE = 1;
    public static final int KINDS = 2;
    public static final int PLACES = 3;
    public static final int BLOCKS = 4;
    public static final int THINGS = 5;
    public static final int NUMBERS = 6;
    /**
     * Six figures of four slots each gives 24 slots.
     */
    public static final int DATA_SLOTS = 4 * NUMBERS;

    private final BlockPos pos;
    private final Level level;
    private final ContainerData data;
    /** Null on the client. */
    private final DigitalStorageBlockEntity block;
    private final Player viewer;

    /** What the screen was last sent, kept here to send only what changed. */
    private final Map<ItemKey, Long> sent = new HashMap<>();
    private boolean sentWhole;
    private long sentAt = Long.MIN_VALUE;

    DigitalStorageMenu(int id, Inventory inventory, DigitalStorageBlockEntity block) {
        // Server side: the real filter and a live Reading. The block entity is kept for validity
        // checks and listings.
        this(id, inventory, block.m_58899_(), block.filter(), new Reading(block), block);
    }

    public DigitalStorageMenu(int id, Inventory inventory, FriendlyByteBuf data) {
        // Client side: a blank filter handler and data that syncing fills in, and no block entity.
        this(id, inventory, data.m_130135_(), new ItemStackHandler(1), new SimpleContainerData(DATA_SLOTS), null);
    }

    private DigitalStorageMenu(int id, Inventory inventory, BlockPos pos, IItemHandler filter,
                               ContainerData data, DigitalStorageBlockEntity block) {
        super(BlackTechLogistics.STORE_MENU.get(), id);
        // Fails at once if the data source has fewer than DATA_SLOTS slots.
        m_38886_(data, DATA_SLOTS);
        this.pos = pos;
        this.level = inventory.f_35978_.m_9236_();
        this.data = data;
        this.block = block;
        this.viewer = inventory.f_35978_;
        // Slot order matters to m_7648_: the filter is index 0, the 27 inventory slots are 1 to
        // 27, and the hotbar is 28 to 36.
        m_38897_(new FilterSlot(filter, FILTER_X, FILTER_Y));
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                // Inventory slots 9 to 35 skip the hotbar and sit in three rows at y 168, 186 and
                // 204.
                m_38897_(new Slot(inventory, 9 + row * 9 + column, LIST_X + column * PITCH, INVENTORY_Y + row * PITCH));
            }
        }
        for (int column = 0; column < 9; column++) {
            // The hotbar sits at y 226, 24 above the bottom edge.
            m_38897_(new Slot(inventory, column, LIST_X + column * PITCH, HEIGHT - 24));
        }
        m_38884_(data);
    }

    /** Rebuilds a number from the {@code which}th run of four data slots sent across. */
    public long figure(int which) {
        int at = which * 4;
        // Figure 2 reads slots 8 to 11 and joins the four pieces back into one long.
        return MachineRules.joined(data.m_6413_(at), data.m_6413_(at + 1), data.m_6413_(at + 2), data.m_6413_(at + 3));
    }

    public BlockPos pos() {
        return pos;
    }

    @Override
    public boolean m_6875_(Player player) {
        // The client always keeps the menu open; the server decides.
        if (level == null || level.m_5776_()) return true;
        // The menu closes once the entity is removed or replaced at the position, or once the
        // player is more than 8 blocks from the block's centre.
        return block != null && !block.m_58901_() && level.m_7702_(pos) == block
                && player.m_20275_(pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D) <= NEAR;
    }

    @Override
    public void m_38946_() {
        super.m_38946_();
        if (block == null || level == null || level.m_5776_()) return;
        long now = level.m_46467_();
        // Sent at tick 100, ticks 101 to 119 skip and tick 120 sends again. A game time earlier
        // than sentAt also sends.
        if (sentWhole && now - sentAt < 20L && now >= sentAt) return;
        sentAt = now;
        Map<ItemKey, Long> listing = block.store().listing();
        List<StoreListing.Entry> changed = new ArrayList<>();
        for (Map.Entry<ItemKey, Long> entry : listing.entrySet()) {
            Long was = sent.get(entry.getKey());
            // Before the first full send, every entry counts as changed.
            if (!sentWhole || was == null || was.longValue() != entry.getValue().longValue()) {
                changed.add(new StoreListing.Entry(entry.getKey().stack(1L), entry.getValue().longValue()));
            }
        }
        for (Map.Entry<ItemKey, Long> entry : sent.entrySet()) {
            // Kinds that vanished are sent with count 0 so the screen can drop them.
            if (!listing.containsKey(entry.getKey())) changed.add(new StoreListing.Entry(entry.getKey().stack(1L), 0L));
        }
        boolean whole = !sentWhole;
        sent.clear();
        sent.putAll(listing);
        sentWhole = true;
        // Skipped when the viewer has since switched to another menu. After the first send, an
        // unchanged listing sends nothing.
        if ((!changed.isEmpty() || whole) && viewer.f_36096_ == this && viewer instanceof ServerPlayer server) {
            LogisticsNetwork.send(server, f_38840_, whole, changed);
        }
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        if (index < 0 || index >= f_38839_.size()) return ItemStack.f_41583_;
        Slot slot = f_38839_.get(index);
        if (!slot.m_6657_()) return ItemStack.f_41583_;
        ItemStack stack = slot.m_7993_();
        ItemStack copy = stack.m_41777_();
        if (index == 0) {
            // Moves from the filter into the player slots, index 1 onward.
            if (!m_38903_(stack, 1, f_38839_.size(), false)) return ItemStack.f_41583_;
        } else {
            Slot filter = f_38839_.get(0);
            // Inventory stacks go only into an empty filter slot and only when valid. Nothing
            // moves between inventory and hotbar here.
            if (filter.m_6657_() || !filter.m_5857_(stack) || !m_38903_(stack, 0, 1, false)) {
                return ItemStack.f_41583_;
            }
        }
        if (stack.m_41619_()) slot.m_5852_(ItemStack.f_41583_);
        else slot.m_6654_();
        // Returning empty when nothing moved stops repeated shift-click moves.
        if (stack.m_41613_() == copy.m_41613_()) return ItemStack.f_41583_;
        slot.m_142406_(player, stack);
        return copy;
    }

    /** The filter slot, which takes a single filter. */
    static final class FilterSlot extends SlotItemHandler {

        FilterSlot(IItemHandler handler, int x, int y) {
            super(handler, 0, x, y);
        }

        @Override
        public boolean m_5857_(ItemStack stack) {
            return ItemFilters.isFilter(stack);
        }

        @Override
        public int m_6641_() {
            return 1;
        }
    }

    /**
     * The network's summary figures, each sent as four data slots. The
     * store is read again at most once every 20 ticks.
     */
    static final class Reading implements ContainerData {

        private final DigitalStorageBlockEntity block;
        private final long[] figures = new long[NUMBERS];
        private long readAt = Long.MIN_VALUE;

        Reading(DigitalStorageBlockEntity block) {
            this.block = block;
        }

        private void read() {
            Level level = block.m_58904_();
            long now = level == null ? 0L : level.m_46467_();
            // A missing level counts as tick 0.
            if (readAt != Long.MIN_VALUE && now - readAt < 20L && now >= readAt) return;
            readAt = now;
            DigitalStore store = block.store();
            long[] totals = store.totals();
            figures[USED] = DigitalRules.used(totals[0], totals[1]);
            figures[SPACE] = totals[3];
            figures[KINDS] = totals[0];
            figures[PLACES] = totals[2];
            // Blocks and readers are counted together.
            figures[BLOCKS] = store.blocks().size() + store.readers().size();
            figures[THINGS] = totals[1];
        }

        @Override
        public int m_6413_(int index) {
            if (index < 0 || index >= DATA_SLOTS) return 0;
            read();
            // Index 13 gives piece 1 of figures[3], the PLACES figure.
            return MachineRules.piece(figures[index / 4], index % 4);
        }

        /**
         * Writes are ignored, because the figures always come from the store.
         */
        @Override
        public void m_8050_(int index, int value) {
        }

        @Override
        public int m_6499_() {
            return DATA_SLOTS;
        }
    }

}
