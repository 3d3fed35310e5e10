/*
 * Builds the chest's container menu on both sides: the server builds it over the live chest, and
 * the client rebuilds the same slot layout from the figures open() writes. On the server every row
 * slot goes through a View that maps its place through the scroll and the search's slot list to a
 * chest slot, so asked() changes what all rows show just by replacing view and scroll. Scroll,
 * view size, used count, the answered request number and the search flag reach the client as eight
 * synced words through Figures. BigStacks sends counts too large for the game's packets on the
 * side.
 */
package com.teldavo.blacktech.content;

import com.teldavo.blacktech.config.QiankunConfig;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerSynchronizer;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.IItemHandlerModifiable;
import net.minecraftforge.items.ItemHandlerHelper;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.items.SlotItemHandler;
import net.minecraftforge.network.NetworkHooks;

/** The chest's menu: ten-wide rows of the chest's slots over the player inventory, with a search and sort line. */
public class QiankunChestMenu extends AbstractContainerMenu {

    // Layout figures, shared by the slots below and the screen that draws around them.
    public static final int EDGE = 8;
    /** The pitch of a slot grid, sprite included. */
    public static final int PITCH = 18;

    /** Where the search line goes. */
    public static final int SEARCH_X = EDGE;
    public static final int SEARCH_Y = 17;
    public static final int SEARCH_WIDTH = 124;
    public static final int SEARCH_HEIGHT = 12;

    /** The sort button, beside the search line. */
    public static final int SORT_X = 136;
    public static final int SORT_Y = 16;
    public static final int SORT_HEIGHT = 14;

    /** Where the first slot's sprite starts: under the line, not over it. */
    public static final int GRID_X = EDGE;
    /**
     * The slots themselves sit one pixel inside their sprites: lay() adds 1 to GRID_X and GRID_Y.
     */
    public static final int GRID_Y = 34;

    /** The capacity bar, to the right of the grid. */
    public static final int BAR_WIDTH = 12;
    public static final int BAR_X = 192;
    /**
     * Ten slots end at 8 + 10 * 18 = 188, the bar starts at 192, so the full width is 192 + 12 + 8
     * = 212 pixels.
     */
    public static final int WIDTH = BAR_X + BAR_WIDTH + EDGE;
    public static final int SORT_WIDTH = 68;
    /** Where the player inventory starts. */
    public static final int INVENTORY_X = 17;

    /** The gap between the inventory and the hotbar. */
    public static final int HOTBAR_GAP = 4;
    /** The height of the chest's fill button. */
    public static final int FILL_HEIGHT = 12;

    /** The module strip, ending with the rows. */
    public static final int MODULES_WIDTH = 60;
    public static final int MODULES_HEIGHT = 12;
    public static final int MODULES_X = 144;

    /** Indices into the synced figures. */
    static final int SCROLL = 0; // 2 words
    static final int VIEW = 2; // 2 words
    static final int USED = 4; // 2 words
    static final int ANSWER = 6; // 1 word: the number of the last request answered
    static final int SEARCHING = 7; // 1 word
    /**
     * The number of synced words, used by both the client's SimpleContainerData and
     * Figures.m_6499_, so the two sides agree; each two-word figure is rejoined by figure().
     */
    static final int FIGURES = 8;

    // The player this menu belongs to.
    private final Player viewer;

    // The chest's figures as opened; on the client they come from what open() sent.
    private final int total;
    private final int shownRows;
    private final int blocks;
    private final int stacks;
    private final int own;
    private final int linkedChests;

    // The chest's shape and position.
    private final int sx;
    private final int sy;
    private final int sz;
    private final net.minecraft.core.BlockPos pos;

    // The synced figures: live on the server, mirrored on the client. The chest itself is known
    // only on the server; home and openedAs are null on the client.
    private final ContainerData data;
    private final QiankunChestBlockEntity home;
    private final QiankunRules.Box openedAs;
    /** The chest whose lid this menu holds open; released when the menu closes. */
    private QiankunChestBlockEntity lid;

    // The search's list of chest slots (null shows every slot), the scroll, and the last
    // request answered.
    private int[] view;
    private int scroll;
    private int answer;

    // Server only: when the chest was last sorted, and the used count, refreshed every ten broadcasts.
    private long sortedAt = Long.MIN_VALUE;
    private int used;
    /**
     * usedClock starts at zero, so the first count of used happens on the first call of m_38946_.
     */
    private int usedClock;
    // Client side: the number of the screen's latest request.
    private int asked;

    /**
     * The server's menu over the live chest; it reads the same figures open() sends, so both sides
     * lay out shownRows * 10 row slots and agree on slot indices. It registers as an opener
     * through QiankunChests.opened, and m_6877_ releases that hold.
     */
    QiankunChestMenu(int id, Inventory inventory, QiankunChestBlockEntity chest) {
        super(BlackTechQiankun.CHEST_MENU.get(), id);
        this.viewer = inventory.f_35978_;
        this.home = chest;
        this.pos = chest.m_58899_();
        this.openedAs = chest.box();
        this.total = chest.store().getSlots();
        this.shownRows = QiankunRules.viewRows(total);
        this.blocks = QiankunChests.read(chest).blocks.size();
        this.sx = openedAs.sx();
        this.sy = openedAs.sy();
        this.sz = openedAs.sz();
        this.stacks = chest.share().stacks();
        this.own = chest.store().ownSlots();
        this.linkedChests = chest.store().partners().size();
        this.data = new Figures();
        // Every row slot is backed by this one View, which resolves its place through chestSlot at
        // each access, so no slot keeps a chest index of its own.
        lay(new View(), inventory);
        m_38884_(data);
        this.lid = QiankunChests.opened(chest);
    }

    /** The client's menu, built from what open() sent. */
    public QiankunChestMenu(int id, Inventory inventory, FriendlyByteBuf buf) {
        super(BlackTechQiankun.CHEST_MENU.get(), id);
        this.viewer = inventory.f_35978_;
        this.home = null;
        this.openedAs = null;
        // Read in exactly the order open() writes them: position, slots, blocks, the three sides,
        // stacks, own slots, linked chests.
        this.pos = buf.m_130135_();
        // Clamped so a zero or negative figure can't give an empty grid; own is kept within
        // 0..total.
        this.total = Math.max(1, buf.m_130242_());
        this.blocks = Math.max(1, buf.m_130242_());
        this.sx = buf.m_130242_();
        this.sy = buf.m_130242_();
        this.sz = buf.m_130242_();
        this.stacks = Math.max(1, buf.m_130242_());
        this.own = Math.max(0, Math.min(total, buf.m_130242_()));
        this.linkedChests = Math.max(0, buf.m_130242_());
        this.shownRows = QiankunRules.viewRows(total);
        this.data = new SimpleContainerData(FIGURES);
        // The client's rows are a plain handler of shownRows * 10 places that the server's synced
        // contents fill; its limits follow the chest's stacks figure.
        lay(new Rows(shownRows * 10, stacks), inventory);
        m_38884_(data);
    }

    /** Opens the screen and sends the client the chest's figures its menu is built from. */
    public static void open(ServerPlayer player, QiankunChestBlockEntity chest) {
        // The figures are gathered before openScreen so the buffer writer only writes them; their
        // order must match the client constructor's reads.
        QiankunRules.Box door = chest.box();
        int slots = chest.store().getSlots();
        int own = chest.store().ownSlots();
        int linked = chest.store().partners().size();
        int blocks = QiankunChests.read(chest).blocks.size();
        NetworkHooks.openScreen(player, chest, buf -> {
            buf.m_130064_(chest.m_58899_());
            buf.m_130130_(slots);
            buf.m_130130_(blocks);
            buf.m_130130_(door.sx());
            buf.m_130130_(door.sy());
            buf.m_130130_(door.sz());
            buf.m_130130_(chest.share().stacks());
            buf.m_130130_(own);
            buf.m_130130_(linked);
        });
    }

    // Lays out the shown rows, ten to a row, then the player inventory and the hotbar.
    private void lay(IItemHandlerModifiable rows, Inventory inventory) {
        // Place i sits in column i % 10 and row i / 10: place 13 lands at x = 8 + 1 + 3 * 18 = 63,
        // y = 34 + 1 + 1 * 18 = 53.
        for (int i = 0; i < shownRows * 10; i++) {
            m_38897_(new RowSlot(rows, i, GRID_X + 1 + i % 10 * PITCH, GRID_Y + 1 + i / 10 * PITCH));
        }
        // Row slots take menu indices 0 to shownRows * 10 - 1, followed by 27 inventory slots and
        // 9 hotbar slots; m_7648_ relies on that split.
        int top = inventoryY(shownRows);
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                // Inventory indices 9 to 35 fill the three main rows; indices 0 to 8 form the
                // hotbar, HOTBAR_GAP pixels lower.
                m_38897_(new Slot(inventory, column + row * 9 + 9,
                        INVENTORY_X + column * PITCH, top + row * PITCH));
            }
        }
        for (int column = 0; column < 9; column++) {
            m_38897_(new Slot(inventory, column, INVENTORY_X + column * PITCH, top + 3 * PITCH + HOTBAR_GAP));
        }
    }

    /** Where the info line goes, under the rows. */
    public static int infoY(int rows) {
        // For 6 rows: 34 + 6 * 18 + 3 = 145.
        return GRID_Y + rows * PITCH + 3;
    }

    /** Where the module strip goes: two pixels above the info line. */
    public static int modulesY(int rows) {
        return infoY(rows) - 2;
    }

    /**
     * The inventory starts 24 pixels under the info line; for 6 rows 145 + 24 = 169.
     */
    public static int inventoryY(int rows) {
        return infoY(rows) + 24;
    }

    /** Where the chest's fill button goes: under the hotbar. */
    public static int fillY(int rows) {
        // Past three inventory rows, the gap, the hotbar row and 4 more pixels: for 6 rows 169 +
        // 54 + 4 + 18 + 4 = 249.
        return inventoryY(rows) + 3 * PITCH + HOTBAR_GAP + PITCH + 4;
    }

    /** The full height of a screen showing this many rows. */
    public static int height(int rows) {
        // For 6 rows: 249 + 12 + 6 = 267.
        return fillY(rows) + FILL_HEIGHT + 6;
    }

    public int shownRows() {
        return shownRows;
    }
    public int slots() {
        return total;
    }
    public int blocks() {
        return blocks;
    }
    public int own() {
        return own;
    }
    public int linkedChests() {
        return linkedChests;
    }
    public String shape() {
        return sx + "×" + sy + "×" + sz;
    }
    public BlockPos pos() {
        return pos;
    }

    /** Server only: the chest this menu opened; null on the client. */
    QiankunChestBlockEntity home() {
        return home;
    }

    /**
     * Rejoins the words at and at + 1 that Figures split with QiankunRules.piece; the client reads
     * them from its mirrored data.
     */
    private int figure(int at) {
        return QiankunRules.joined(data.m_6413_(at), data.m_6413_(at + 1));
    }

    public int scroll() {
        return figure(SCROLL);
    }
    public int viewSize() {
        return figure(VIEW);
    }
    public int used() {
        return figure(USED);
    }
    public boolean searching() {
        return data.m_6413_(SEARCHING) != 0;
    }

    /** Whether the latest request has not been answered yet. */
    public boolean waiting() {
        // Only the low 16 bits are compared, since both numbers wrap at 0xFFFF; before any request
        // both are 0, so this is false.
        return (data.m_6413_(ANSWER) & 0xFFFF) != (asked & 0xFFFF);
    }

    /** Takes the next request number, for the screen to send with its request. */
    public int ask() {
        // Numbers run 1, 2, … 65535, then wrap to 0.
        asked = (asked + 1) & 0xFFFF;
        return asked;
    }

    private int viewSlots() {
        // With no search every chest slot is in the view; with one, only the slots listed in view.
        return view == null ? total : view.length;
    }

    /** The chest slot a shown place stands for, or -1 where the place shows nothing. */
    private int chestSlot(int row) {
        // QiankunRules.shown turns the scroll and the place into a view index, negative where the
        // view has run out; during a search that index is then mapped through view to a chest
        // slot.
        int at = QiankunRules.shown(scroll, row, viewSlots());
        if (at < 0) {
            return -1;
        }
        return view == null ? at : view[at];
    }

    /**
     * Answers the screen's request: sorts the chest if asked (at most once per configured interval),
     * filters the view by the typed words unless {@code tooMany}, and sets the scroll.
     */
    void asked(ServerPlayer player, int number, int wantScroll, int sort, String typed, Set<Integer> kinds, boolean tooMany) {
        // Requests on a client menu, or from a player who fails m_6875_, are dropped with scroll,
        // view and answer unchanged, so waiting() stays true on the client until a later request
        // is answered.
        if (home == null || !m_6875_(player)) {
            return;
        }
        // Sorting runs only for sort values 0 or 1, and only if this menu has never sorted, the
        // configured interval has passed, or the game time is now below sortedAt, which would
        // otherwise hold sorting off until the time caught up.
        long now = player.m_9236_().m_46467_();
        if ((sort == 0 || sort == 1)
            && (sortedAt == Long.MIN_VALUE
                || now - sortedAt >= QiankunConfig.sortTicks() || now < sortedAt)) {
            QiankunChests.sort(home, sort);
            sortedAt = now;
        }
        // A blank search or tooMany clears the filter; otherwise each chest slot is described by
        // the number Item.m_41393_ gives its item (-1 when empty) and a name string only where
        // m_41788_ holds, and QiankunRules.matching returns the matching slot list.
        String words = QiankunRules.typed(typed);
        if (words.isEmpty() || tooMany) {
            view = null;
        } else {
            IItemHandler whole = home.store();
            int[] slotKinds = new int[total];
            String[] named = new String[total];
            for (int i = 0; i < total; i++) {
                ItemStack stack = whole.getStackInSlot(i);
                slotKinds[i] = stack.m_41619_() ? -1 : Item.m_41393_(stack.m_41720_());
                named[i] = stack.m_41619_() || !stack.m_41788_()
                    ? null : stack.m_41786_().getString();
            }
            // A null kinds set is replaced by an empty one so matching never receives null.
            view = QiankunRules.matching(slotKinds, named,
                kinds == null ? new HashSet<>() : kinds, words, false);
        }
        // The scroll is refitted to the new view's size, then the request number is kept in 16
        // bits for waiting() to compare.
        scroll = QiankunRules.scrolled(wantScroll, viewSlots(), shownRows);
        answer = number & 0xFFFF;
    }

    /**
     * Each call counts usedClock down; on the first call and every tenth after, used is recounted
     * as the sum of used() over the chest's own blocks and every block of each partner chest.
     */
    @Override
    public void m_38946_() {
        if (home != null && --usedClock <= 0) {
            usedClock = 10;
            int n = 0;
            for (QiankunChestBlockEntity kind : QiankunChests.read(home).blocks) {
                n += kind.share().used();
            }
            for (QiankunChestBlockEntity partner : home.store().partners()) {
                for (QiankunChestBlockEntity kind : QiankunChests.read(partner).blocks) {
                    n += kind.share().used();
                }
            }
            used = n;
        }
        super.m_38946_();
    }

    @Override
    public boolean m_6875_(Player player) {
        // The client menu always stays usable; the server ends it once m_58901_ is true, the
        // chest's shape differs from openedAs, its slot count differs from total, or the player is
        // not near it, since the rows were laid out for that exact shape and count.
        if (home == null) {
            return true;
        }
        return !home.m_58901_() && home.box().equals(openedAs)
            && home.store().getSlots() == total && QiankunChests.near(player, openedAs);
    }

    @Override
    public void m_6877_(Player player) {
        super.m_6877_(player);
        // Releases the hold taken by QiankunChests.opened once; clearing lid keeps a second close
        // from calling QiankunChests.closed again.
        if (home != null && lid != null) {
            QiankunChests.closed(lid);
            lid = null;
        }
    }

    // A shown place in the rows; on the server it maps through the scroll and the search to the
    // chest slot it currently shows.
    private final class RowSlot extends SlotItemHandler {

        private final int place;

        RowSlot(IItemHandler rows, int place, int x, int y) {
            super(rows, place, x, y);
            this.place = place;
        }

        /**
         * The server uses its own scroll and view size; the client has only the synced figures, so
         * it reads them through scroll() and viewSize().
         */
        @Override
        public boolean m_6659_() {
            // Only places the scroll and the search leave something in are active.
            return QiankunRules.shown(home != null ? scroll : scroll(), place,
                home != null ? viewSlots() : viewSize()) >= 0;
        }

        @Override
        public boolean m_5857_(ItemStack stack) {
            if (!super.m_5857_(stack)) {
                return false;
            }
            // The client allows it; the server checks the chest slot can afford the stack.
            int at = home == null ? -1 : chestSlot(place);
            // The stack's full count is checked against the chest slot; a hidden place refuses it.
            return home == null || (at >= 0 && home.store().affords(at, stack.m_41613_()));
        }

        @Override
        public boolean m_8010_(Player player) {
            if (!super.m_8010_(player)) return false;
            int at = home == null ? -1 : chestSlot(place);
            // The count checked is the shown stack's count capped at its item's maximum stack
            // size; on the client taking follows the default check alone.
            return home == null || (at >= 0 && home.store().affords(at, Math.min(m_7993_().m_41613_(), m_7993_().m_41741_())));
        }

        @Override
        public int m_5866_(ItemStack stack) {
            if (home == null) {
                return super.m_5866_(stack);
            }
            // A hidden place takes nothing.
            int at = chestSlot(place);
            // The chest's limitFor decides how much this stack may go in, which can differ from
            // the slot's general limit.
            return at < 0 ? 0 : home.store().limitFor(at, stack);
        }
    }

    /** The server's figures for the screen: scroll, view size and used count in two pieces each,
     *  then the answered request and the search flag. */
    private final class Figures implements ContainerData {
        @Override
        public int m_6413_(int index) {
            // Each two-word figure is split by QiankunRules.piece into parts 0 and 1 and rejoined
            // by figure(); any index past SEARCHING reads 0.
            return switch (index) {
                case SCROLL, SCROLL + 1 -> QiankunRules.piece(scroll, index - SCROLL);
                case VIEW, VIEW + 1 -> QiankunRules.piece(viewSlots(), index - VIEW);
                case USED, USED + 1 -> QiankunRules.piece(used, index - USED);
                case ANSWER -> answer;
                case SEARCHING -> view == null ? 0 : 1;
                default -> 0;
            };
        }

        /**
         * Writes are ignored, so the client can only change the scroll or the view through a
         * request answered by asked().
         */
        @Override
        public void m_8050_(int index, int value) {
        }

        @Override
        public int m_6499_() {
            return FIGURES;
        }
    }

    // The server's rows: each shown place forwards to the chest slot it currently shows.
    private final class View implements IItemHandlerModifiable {

        /**
         * Every call resolves the place afresh, so after a scroll or a search the same place
         * addresses a different chest slot.
         */
        @Override
        public int getSlots() {
            return shownRows * 10;
        }

        @Override
        public ItemStack getStackInSlot(int row) {
            // A place past the view shows empty, gives nothing back and has limit 0, so it neither
            // holds nor accepts items.
            int at = chestSlot(row);
            return at < 0 ? ItemStack.f_41583_ : home.store().getStackInSlot(at);
        }

        @Override
        public ItemStack insertItem(int row, ItemStack stack, boolean simulate) {
            int at = chestSlot(row);
            // A hidden place hands the whole stack back as not inserted.
            return at < 0 ? stack : home.store().insertItem(at, stack, simulate);
        }

        @Override
        public ItemStack extractItem(int row, int amount, boolean simulate) {
            int at = chestSlot(row);
            return at < 0 ? ItemStack.f_41583_ : home.store().extractItem(at, amount, simulate);
        }

        @Override
        public int getSlotLimit(int row) {
            int at = chestSlot(row);
            return at < 0 ? 0 : home.store().getSlotLimit(at);
        }

        @Override
        public boolean isItemValid(int row, ItemStack stack) {
            int at = chestSlot(row);
            return at >= 0 && home.store().isItemValid(at, stack);
        }

        @Override
        public void setStackInSlot(int row, ItemStack stack) {
            int at = chestSlot(row);
            // Setting a hidden place is dropped.
            if (at >= 0) {
                home.store().setStackInSlot(at, stack);
            }
        }
    }

    public int stacks() {
        return stacks;
    }

    /**
     * On the server, wraps the synchronizer so stacks too big for the game's packets are sent with
     * their whole counts on the side.
     */
    @Override
    public void m_150416_(ContainerSynchronizer synchronizer) {
        // Only a server menu whose viewer is a ServerPlayer gets BigStacks; the client keeps the
        // synchronizer it was given.
        super.m_150416_(home == null || !(viewer instanceof ServerPlayer player)
            ? synchronizer : new BigStacks(synchronizer, player));
    }

    /** Sends stacks too big for the game's packets with a saved count, then their whole counts in a
     *  packet of our own. */
    private final class BigStacks implements ContainerSynchronizer {

        private final ContainerSynchronizer game;
        private final ServerPlayer player;

        BigStacks(ContainerSynchronizer game, ServerPlayer player) {
            this.game = game;
            this.player = player;
        }

        @Override
        public void m_142589_(AbstractContainerMenu menu, NonNullList<ItemStack> items, ItemStack carried, int[] figures) {
            // A second list is filled rather than editing items: oversized stacks go in as copies
            // carrying QiankunRules.savedCount, and their index and real count are collected.
            NonNullList<ItemStack> sent = NonNullList.m_122780_(items.size(), ItemStack.f_41583_);
            List<int[]> whole = new ArrayList<>();
            for (int i = 0; i < items.size(); i++) {
                ItemStack stack = items.get(i);
                if (QiankunRules.tooBigToSend(stack.m_41613_())) {
                    sent.set(i, stack.m_255036_(QiankunRules.savedCount(stack.m_41613_(), stack.m_41741_())));
                    whole.add(new int[]{i, stack.m_41613_()});
                } else {
                    sent.set(i, stack);
                }
            }
            game.m_142589_(menu, sent, carried, figures);
            // The extra QiankunNetwork.Whole packet is sent only when some slot needed it, after
            // the game's sync, tagged with this menu's f_38840_.
            if (!whole.isEmpty()) {
                QiankunNetwork.Whole.send(player, QiankunChestMenu.this.f_38840_, whole);
            }
        }

        @Override
        public void m_142074_(AbstractContainerMenu menu, int slot, ItemStack stack) {
            // The single-slot path does the same for one stack, sending a one-entry list.
            if (!QiankunRules.tooBigToSend(stack.m_41613_())) {
                game.m_142074_(menu, slot, stack);
                return;
            }
            game.m_142074_(menu, slot, stack.m_255036_(QiankunRules.savedCount(stack.m_41613_(), stack.m_41741_())));
            QiankunNetwork.Whole.send(player, QiankunChestMenu.this.f_38840_, List.<int[]>of(new int[]{slot, stack.m_41613_()}));
        }

        @Override
        public void m_142529_(AbstractContainerMenu menu, ItemStack stack) {
            // The carried stack and data figures pass through unchanged.
            game.m_142529_(menu, stack);
        }

        @Override
        public void m_142145_(AbstractContainerMenu menu, int property, int value) {
            game.m_142145_(menu, property, value);
        }
    }

    /** The client's copy of the shown rows, holding as much as the chest's stacks allow. */
    private static final class Rows extends ItemStackHandler {

        private final int stacks;

        /**
         * The limits follow QiankunRules.holds with the chest's stacks figure, so the client's
         * copy can hold the larger counts the server sends.
         */
        Rows(int slots, int stacks) {
            super(slots);
            this.stacks = stacks;
        }

        @Override
        public int getSlotLimit(int slot) {
            return QiankunRules.holds(64, stacks);
        }

        @Override
        protected int getStackLimit(int slot, ItemStack stack) {
            return QiankunRules.holds(stack.m_41741_(), stacks);
        }
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        // On the client, and for an out-of-range index, shift-click does nothing and returns
        // empty.
        if (home == null || index < 0 || index >= f_38839_.size()) {
            return ItemStack.f_41583_;
        }
        Slot from = f_38839_.get(index);
        ItemStack stack = from.m_7993_();
        if (stack.m_41619_()) {
            return ItemStack.f_41583_;
        }
        // Indices below shownRows * 10 are row slots; the rest are the player's 36.
        int rows = shownRows * 10;
        if (index < rows) {
            // Out of the chest into the player inventory, if the slot lets it be taken.
            // Returning empty ends the shift-click, whether it moved anything or not.
            if (!from.m_8010_(player)) {
                return ItemStack.f_41583_;
            }
            // A copy is merged into indices rows to the end; on success the row slot is set to
            // what remains of the copy, or empty when all of it moved.
            ItemStack moving = stack.m_41777_();
            if (!m_38903_(moving, rows, f_38839_.size(), true)) {
                return ItemStack.f_41583_;
            }
            from.m_5852_(moving.m_41619_() ? ItemStack.f_41583_ : moving);
            return ItemStack.f_41583_;
        }
        // Into the chest: matching stacks first, then empty slots; only what went in leaves the slot.
        ItemStack left = ItemHandlerHelper.insertItemStacked(home.store(), stack.m_41777_(), false);
        if (left.m_41613_() != stack.m_41613_()) {
            from.m_5852_(left);
            from.m_6654_();
        }
        return ItemStack.f_41583_;
    }
}
