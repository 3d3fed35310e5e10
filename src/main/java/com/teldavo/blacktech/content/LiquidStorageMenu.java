/*
 * Backs the liquid storage screen: the menu built from a block reads six network figures through
 * Reading and splits each long into four ints for the data slots, and figure joins them back on
 * the side that reads them. The fluid list travels apart from those slots. Each change pass diffs
 * the store's listing against the last one sent and ships only new, changed or vanished fluids
 * through LogisticsNetwork.sendLiquids, after one full listing. Both the figures and the list
 * refresh at most every 20 level ticks. The menu built from a buffer has no block, so the list
 * pass returns at once for it.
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
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The liquid storage's screen: six figures about the network at the top, then
 * the fluids this network holds with how much of each, sent to the client as
 * they change.
 */
public class LiquidStorageMenu extends AbstractContainerMenu {
    public static final int WIDTH = 176;
    public static final int SEARCH_X = 8;
    public static final int SEARCH_Y = 18;
    public static final int SEARCH_WIDTH = 160;
    public static final int SEARCH_HEIGHT = 12;
    public static final int SUMMARY_Y = 35;
    public static final int LIST_X = 8;
    public static final int LIST_Y = 47;
    public static final int ROWS = 6;
    public static final int ROW_HEIGHT = 18;
    public static final int LIST_WIDTH = 150;
    public static final int SCROLL_X = 162;
    public static final int SCROLL_WIDTH = 6;
    public static final int INVENTORY_Y = 168;
    public static final int PITCH = 18;
    public static final int HEIGHT = 250;

    /**
     * Upper bound for player.m_20275_ to the block's centre in the validity check below.
     */
    private static final double NEAR = 64.0;

    // Six figures, four pieces each, read by index so a long can cross the wire.
    public static final int USED = 0;
    public static final int SPACE = 1;
    public static final int KINDS = 2;
    public static final int PLACES = 3;
    public static final int BLOCKS = 4;
    public static final int AMOUNT = 5;
    public static final int NUMBERS = 6;
    public static final int DATA_SLOTS = 24;

    private final BlockPos pos;
    private final Level level;
    private final ContainerData data;
    private final LiquidStorageBlockEntity block;
    private final Player viewer;

    /**
     * Built from a buffer: the position comes from it, the figures land in a blank
     * SimpleContainerData of 24 ints, and block is null.
     */
    public LiquidStorageMenu(final int id, final Inventory inventory, final FriendlyByteBuf data) {
        this(id, inventory, data.m_130135_(), new SimpleContainerData(DATA_SLOTS), null);
    }

    LiquidStorageMenu(final int id, final Inventory inventory,
                      final LiquidStorageBlockEntity block) {
        this(id, inventory, block.m_58899_(), new Reading(block), block);
    }

    private LiquidStorageMenu(final int id, final Inventory inventory, final BlockPos pos,
                              final ContainerData data, final LiquidStorageBlockEntity block) {
        super(BlackTechLogistics.LIQUID_MENU.get(), id);
        this.m_38886_(data, DATA_SLOTS);
        this.pos = pos;
        this.level = inventory.f_35978_.m_9236_();
        this.data = data;
        this.block = block;
        this.viewer = inventory.f_35978_;

        // Main inventory indices 9 to 35 go in rows of nine at x = 8 + cell × 18 from y 168; e.g.
        // row 2, cell 4 is index 31 at (80, 204). The hotbar below sits at y 168 + 54 + 4 = 226.
        for (int row = 0; row < 3; row++) {
            for (int cell = 0; cell < 9; cell++) {
                this.m_38897_(new Slot(inventory, 9 + row * 9 + cell,
                        8 + cell * PITCH, INVENTORY_Y + row * PITCH));
            }
        }
        for (int cell = 0; cell < 9; cell++) {
            this.m_38897_(new Slot(inventory, cell, 8 + cell * PITCH,
                    INVENTORY_Y + 3 * PITCH + 4));
        }

        this.m_38884_(data);
    }

    /**
     * Joins the ints at which × 4 through which × 4 + 3; e.g. PLACES (3) reads slots 12 to 15.
     */
    public long figure(final int which) {
        final int at = which * 4;
        return MachineRules.joined(this.data.m_6413_(at), this.data.m_6413_(at + 1),
                this.data.m_6413_(at + 2), this.data.m_6413_(at + 3));
    }

    public BlockPos pos() {
        return this.pos;
    }

    @Override
    public boolean m_6875_(final Player player) {
        // With no level, or when m_5776_ is true, the menu stays valid. Otherwise it needs the
        // block to exist, not be removed, still be the entity at pos, and be within NEAR of the
        // player.
        if (this.level == null || this.level.m_5776_()) return true;
        return this.block != null && !this.block.m_58901_()
                && this.level.m_7702_(this.pos) == this.block
                && player.m_20275_(this.pos.m_123341_() + 0.5, this.pos.m_123342_() + 0.5,
                this.pos.m_123343_() + 0.5) <= NEAR;
    }

    private final Map<FluidKey, Long> sent = new HashMap<>();
    private boolean sentWhole;
    private long sentAt = Long.MIN_VALUE;

    @Override
    public void m_38946_() {
        super.m_38946_();
        if (this.block == null || this.level == null || this.level.m_5776_()) return;
        // After the first whole listing, changes are sent at most once a second.
        final long now = this.level.m_46467_();
        // The now >= sentAt test lets a pass through when level time went backwards, e.g. sentAt
        // 500 and now 100.
        if (this.sentWhole && now - this.sentAt < 20L
                && now >= this.sentAt) return;
        this.sentAt = now;
        final Map<FluidKey, Long> listing = this.block.liquids().listing();
        final List<LiquidListing.Entry> changed = new ArrayList<>();
        for (Map.Entry<FluidKey, Long> entry : listing.entrySet()) {
            final Long was = this.sent.get(entry.getKey());
            // Before the first listing every fluid goes in. Later, only fluids new since the last
            // send or whose amount differs go in, compared as long values so boxed Longs with
            // equal amounts match.
            if (!this.sentWhole || was == null || was.longValue() != entry.getValue().longValue()) {
                changed.add(new LiquidListing.Entry(entry.getKey().stack(1), entry.getValue()));
            }
        }
        // Fluids no longer listed go out with amount 0 instead of being left out.
        for (Map.Entry<FluidKey, Long> entry : this.sent.entrySet()) {
            if (!listing.containsKey(entry.getKey())) {
                changed.add(new LiquidListing.Entry(entry.getKey().stack(1), 0L));
            }
        }
        final boolean whole = !this.sentWhole;
        // The snapshot is replaced before the send checks, so the next pass diffs against this
        // listing even if nothing was sent now.
        this.sent.clear();
        this.sent.putAll(listing);
        this.sentWhole = true;
        // The first listing goes out even when it is empty. Sending also needs the viewer's
        // f_36096_ to be this menu and the viewer to be a ServerPlayer.
        if ((changed.isEmpty() && !whole) || this.viewer.f_36096_ != this
                || !(this.viewer instanceof ServerPlayer server)) return;
        LogisticsNetwork.sendLiquids(server, this.f_38840_, whole, changed);
    }

    @Override
    public ItemStack m_7648_(final Player player, final int index) {
        return ItemStack.f_41583_;
    }

    /**
     * Reads the six figures from the block's store on demand, caches them for 20 ticks, and gives
     * each out as four int pieces; writes through m_8050_ are ignored.
     */
    static final class Reading implements ContainerData {
        private final LiquidStorageBlockEntity block;
        private final long[] figures = new long[NUMBERS];
        private long readAt = Long.MIN_VALUE;

        Reading(final LiquidStorageBlockEntity block) {
            this.block = block;
        }

        private void read() {
            final Level level = this.block.m_58904_();
            final long now = level == null ? 0 : level.m_46467_();
            // readAt starting at Long.MIN_VALUE forces the first read. With no level, now is
            // always 0, so after one read the figures stay as they are.
            if (this.readAt != Long.MIN_VALUE && now - this.readAt < 20L
                    && now >= this.readAt) return;
            this.readAt = now;
            final LiquidStore store = this.block.liquids();
            final long[] totals = store.totals();
            // totals holds kinds, amount, places and space at indices 0 to 3. USED is derived from
            // kinds and amount by DigitalRules.used, and the rest are copied.
            this.figures[USED] = DigitalRules.used(totals[0], totals[1]);
            this.figures[SPACE] = totals[3];
            this.figures[KINDS] = totals[0];
            this.figures[PLACES] = totals[2];
            this.figures[BLOCKS] = store.blocks().size() + store.readers().size();
            this.figures[AMOUNT] = totals[1];
        }

        @Override
        public int m_6413_(final int index) {
            // Indices outside 0 to 23 give 0 without reading. Otherwise index 13 is piece 13 % 4 =
            // 1 of figure 13 / 4 = 3, PLACES, the same split that figure joins.
            if (index < 0 || index >= DATA_SLOTS) return 0;
            read();
            return MachineRules.piece(this.figures[index / 4],
                    index % 4);
        }

        @Override
        public void m_8050_(final int index, final int value) {
        }

        @Override
        public int m_6499_() {
            return DATA_SLOTS;
        }
    }
}
