/*
 * Presents the battlesuit screen, with stone sockets, a fifty-slot store, one spirit slot and the
 * player's inventory, plus a panel of figures and a qi switch. On the server the three suit
 * containers are FrameHold views: each is filled from the worn chest frame's tag when the menu is
 * built and writes its whole list back on every change while that same stack stays worn. On the
 * client they are plain containers that the menu sync fills. The figures travel as DATA_SLOTS
 * ints: eight longs split into four ints each, then the source, the qi flag, the grade and the
 * realm. Numbers reads them live on the server, and number() joins them on the client. The static
 * stone and setStone helpers go through an open menu that serves the frame, because that container
 * rewrites its whole list on each change and would otherwise disagree with a direct tag edit.
 */
package com.teldavo.blacktech.content;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * The battlesuit's own screen: the stone sockets, the frame's storage and its spirit slot, all
 * backed by the worn chest piece, with the suit's figures synced alongside.
 */
public class SuitMenu extends AbstractContainerMenu {

    public static final int STONE_X = 8;
    public static final int STORE_X = 32;
    public static final int STORE_Y = 78;
    public static final int PITCH = 18;
    /** Where the reported modules stand, beside the title. */
    public static final int MODULES_X = 222;
    public static final int MODULES_Y = 26;
    public static final int MODULE_ROW = PITCH + 12;
    /**
     * The most sockets any piece has, which sets the width of the module row and, through it, the
     * panel. For example, if the widest piece has 4 sockets, WIDTH is 222 + 72 + 8 = 302.
     */
    public static final int WIDEST_ROW = widestRow();
    public static final int WIDTH = MODULES_X + WIDEST_ROW * PITCH + STONE_X;
    public static final int HEIGHT = 262;
    /** The row holding the spirit slot and the qi switch. */
    public static final int SWITCH_Y = 144;
    public static final int SWITCH_HEIGHT = PITCH;
    public static final int SPIRIT_X = MODULES_X;
    public static final int SPIRIT_Y = SWITCH_Y + 1;
    public static final int SPIRIT_GAP = 10;
    public static final int SWITCH_X = SPIRIT_X + PITCH + SPIRIT_GAP;
    /**
     * Fills the rest of the module row after the spirit slot and its gap. With 4 sockets: SWITCH_X
     * is 222 + 18 + 10 = 250 and the width is 72 - 18 - 10 = 44, so the switch ends at 294, the
     * same x where the module row ends.
     */
    public static final int SWITCH_WIDTH = WIDEST_ROW * PITCH - PITCH - SPIRIT_GAP;

    /** The player's inventory, centred under the panel. */
    public static final int INVENTORY_X = (WIDTH - 162) / 2;
    /**
     * With the values above, the inventory starts at y 178 and the hotbar at 236, which is three
     * rows of 18 plus a 4-pixel gap.
     */
    public static final int INVENTORY_Y = SWITCH_Y + SWITCH_HEIGHT + 16;
    public static final int HOTBAR_Y = INVENTORY_Y + 58;

    public static final int STONE_FIRST = 0;
    /**
     * Slot indices follow the order in which the constructor adds slots: stones, store, spirit,
     * main inventory, hotbar. Changing a count here without changing that order, or TABLE, would
     * send shift-clicks to the wrong slots.
     */
    public static final int STORE_FIRST = STONE_FIRST + SuitRules.mostRows();
    public static final int SPIRIT_SLOT = STORE_FIRST + 50;
    public static final int INVENTORY_FIRST = SPIRIT_SLOT + 1;
    public static final int HOTBAR_FIRST = INVENTORY_FIRST + 9 * 3;
    public static final int SLOT_COUNT = HOTBAR_FIRST + 9;

    /** Shift-click routing between the suit's slots and the player's inventory. */
    public static final int[] TABLE = ShiftRules.suit(SuitRules.mostRows(), 50, 1);

    /** The one button, switching the drawing of qi off and on. */
    public static final int SWITCH_BUTTON = 0;

    // The synced longs, each sent as four ints.
    public static final int SE = 0;
    public static final int CAPACITY = 1;
    public static final int DRAIN = 2;
    public static final int QI = 3;
    public static final int MAX_QI = 4;
    public static final int ADDED = 5;
    public static final int DRAWN = 6;
    public static final int OWN_POOL = 7;
    /**
     * Eight longs take ints 0 to 31, which is why SOURCE starts at 32. A new long would need
     * SOURCE moved past its four ints.
     */
    public static final int LONGS = 8;

    public static final int SOURCE = 32;
    public static final int DRAWS_QI = SOURCE + 1;
    public static final int GENERATION = SOURCE + 2;
    public static final int REALM = SOURCE + 3;
    /**
     * Thirty-six ints in total, the size both data sources are built with and checked against.
     */
    public static final int DATA_SLOTS = SOURCE + 4;

    /**
     * Runs during class initialisation, so WIDEST_ROW and every position derived from it are fixed
     * once. It returns 0 if PIECES is empty.
     */
    private static int widestRow() {
        int widest = 0;
        for (int piece = 0; piece < BattlesuitRules.PIECES.length; piece++) {
            widest = Math.max(widest, BattlesuitRules.socketsOf(piece));
        }
        return widest;
    }

    /**
     * Null only in the client constructor, which is how the methods below tell a client menu from
     * a server one.
     */
    private final Player player;
    /**
     * The exact worn stack. It is compared by identity, so a swapped or copied stack no longer
     * counts as this frame.
     */
    private final ItemStack frame;
    private final SimpleContainer stones;
    private final SimpleContainer store;
    private final SimpleContainer spirit;
    private final ContainerData data;
    /** The frame's grade, the slots gate themselves by it. */
    private final int grade;

    /** Server side, backed by the chest piece the player wears. */
    public SuitMenu(int id, Inventory inventory, Player host) {
        // The -1 hint is ignored here, because with a host the grade is read from the frame
        // itself. If no chest frame is worn, worn() gives an empty stack and the menu falls back
        // to plain containers.
        this(id, inventory, host, worn(host), -1);
    }

    /** Client side, from the screen factory. The grade arrives in the buffer. */
    public SuitMenu(int id, Inventory inventory, FriendlyByteBuf extra) {
        // The grade is read from the buffer as the int that SuitNetwork writes when it opens the
        // screen. The frame stays empty on this side.
        this(id, inventory, null, ItemStack.f_41583_, extra.m_130242_());
    }

    private SuitMenu(int id, Inventory inventory, Player host, ItemStack frame, int gradeHint) {
        super(BlackTechBattlesuit.SUIT_MENU.get(), id);
        player = host;
        this.frame = frame;
        // Every slot class gates itself on this value and treats a negative grade as no frame,
        // with all suit slots closed.
        grade = host == null ? gradeHint : BattlesuitArmorItem.gradeOf(frame);
        // Plain containers hold nothing saved. On the client they only mirror what the server
        // syncs, and on a server menu without a chest frame they are never written back.
        if (host == null || frame.m_41619_()) {
            stones = new SimpleContainer(SuitRules.mostRows());
            store = new SimpleContainer(50);
            spirit = new SimpleContainer(1);
            data = new SimpleContainerData(DATA_SLOTS);
        } else {
            stones = new FrameHold(host, frame, "Stones", SuitRules.mostRows());
            store = new FrameHold(host, frame, "Store", 50);
            spirit = new FrameHold(host, frame, "Spirit", 1);
            data = new Numbers(host, frame);
        }
        // Checks that the data source holds at least DATA_SLOTS values before those values are
        // tracked below.
        m_38886_(data, DATA_SLOTS);

        for (int row = 0; row < SuitRules.mostRows(); row++) {
            // Sockets stack in one column at STONE_X, starting level with the store's first row.
            m_38897_(new StoneSlot(stones, row, STONE_X, STORE_Y + row * PITCH, grade));
        }
        // ten a row
        for (int slot = 0; slot < 50; slot++) {
            // Ten to a row. For example, slot 23 lands in column 3, row 2, at x 32 + 54 = 86 and y
            // 78 + 36 = 114.
            m_38897_(new StoreSlot(store, slot, STORE_X + slot % 10 * PITCH, STORE_Y + slot / 10 * PITCH, grade));
        }
        for (int slot = 0; slot < 1; slot++) {
            m_38897_(new SpiritSlot(spirit, slot, SPIRIT_X + slot * PITCH, SPIRIT_Y, grade));
        }
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                // Player inventory indices 9 to 35 are the main rows. The hotbar, indices 0 to 8,
                // is added after them, which matches the HOTBAR_FIRST layout.
                m_38897_(new Slot(inventory, column + row * 9 + 9, INVENTORY_X + column * PITCH, INVENTORY_Y + row * PITCH));
            }
        }
        for (int column = 0; column < 9; column++) {
            m_38897_(new Slot(inventory, column, INVENTORY_X + column * PITCH, HOTBAR_Y));
        }
        // Registers each int for syncing. On the server, Numbers is read on every broadcast, so
        // changes reach the client without explicit updates.
        m_38884_(data);
    }

    /** The battlesuit chest piece the player wears, or empty. */
    public static ItemStack worn(Player player) {
        ItemStack chest = player.m_6844_(EquipmentSlot.CHEST);
        // Only piece 1 counts as the frame. Any other piece in the chest slot, or none, gives the
        // empty stack.
        return BattlesuitArmorItem.pieceOf(chest) == 1 ? chest : ItemStack.f_41583_;
    }

    /** Whether this player wears any battlesuit piece at all. */
    public static boolean wearsSuit(Player player) {
        for (EquipmentSlot slot : new EquipmentSlot[] {
                EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            // Any result from pieceOf that is zero or more counts as worn, so helmets, leggings
            // and boots alone pass this check even though worn() would find no frame.
            if (BattlesuitArmorItem.pieceOf(player.m_6844_(slot)) >= 0) {
                return true;
            }
        }
        return false;
    }

    /** The screen's title. */
    public static Component title() {
        return Component.m_237115_("container.teldavo_black_tech.battlesuit");
    }

    /** The grade this screen knows. */
    public int grade() {
        return grade;
    }

    /** Whether this menu serves the given frame. */
    boolean holds(ItemStack worn) {
        // True only on a server menu that was built on a real frame, and only for that very stack.
        return player != null && !frame.m_41619_() && frame == worn;
    }

    /**
     * A socket's stone, read off the open menu when it serves this frame, else off the frame's
     * tag.
     */
    public static ItemStack stone(Player player, ItemStack frame, int socket) {
        // f_36096_ is the player's open menu. Reading through it returns what the screen's
        // container currently holds for this frame.
        if (player.f_36096_ instanceof SuitMenu suit && suit.holds(frame)) {
            return suit.stones.m_8020_(socket);
        }
        CompoundTag saved = BattlesuitRules.held(frame.m_41783_(), "Stones", socket);
        // A missing entry reads as an empty stack.
        return saved == null ? ItemStack.f_41583_ : ItemStack.m_41712_(saved);
    }

    /**
     * Installs or withdraws a socket's stone, through the open menu when it serves this frame,
     * else directly in the frame's tag.
     */
    public static void setStone(Player player, ItemStack frame, int socket, ItemStack stone) {
        if (player.f_36096_ instanceof SuitMenu suit && suit.holds(frame)) {
            // Setting a container slot marks it changed, which makes FrameHold write the whole
            // list back into the frame's tag.
            suit.stones.m_6836_(socket, stone);
        } else {
            BattlesuitRules.setHeld(frame.m_41784_(), "Stones", socket,
                stone.m_41619_() ? null : stone.m_41739_(new CompoundTag()));
            // an emptied tag is dropped
            if (frame.m_41783_() != null && frame.m_41783_().m_128456_()) {
                frame.m_41751_(null);
            }
        }
    }

    /** A synced long, joined from its four pieces. */
    public long number(int which) {
        // Each long takes four consecutive ints. For example, MAX_QI (4) reads ints 16 to 19.
        int at = which * 4;
        return MachineRules.joined(data.m_6413_(at), data.m_6413_(at + 1), data.m_6413_(at + 2), data.m_6413_(at + 3));
    }

    /** The source word's index, the first one when out of range. */
    public int source() {
        int source = data.m_6413_(SOURCE);
        // Guards the SOURCE_WORDS lookup in sourceLine against an unsynced or bad value: -1 or a
        // value past the end both read as 0.
        return source >= 0 && source < SuitRules.SOURCE_WORDS.length ? source : 0;
    }

    public boolean drawsQi() {
        return data.m_6413_(DRAWS_QI) != 0;
    }

    /** The qi floor for the wearer's max qi. */
    public long qiFloor() {
        return SuitRules.qiFloor(number(MAX_QI));
    }

    /** The readout of where the suit's energy comes from, or why there is none. */
    public Component sourceLine() {
        String ns = "teldavo_black_tech";
        // The checks run in order: no frame first, then no reactor capacity, then the source word
        // with this second's added and drawn figures.
        if (grade < 0) {
            return Component.m_237115_("screen." + ns + ".suit.no_frame");
        }
        if (number(CAPACITY) <= 0) {
            return Component.m_237115_("screen." + ns + ".suit.no_reactor");
        }
        return Component.m_237110_("screen." + ns + ".suit.source." + SuitRules.SOURCE_WORDS[source()],
            MachineMenu.figure(number(ADDED)), MachineMenu.figure(number(DRAWN)));
    }

    /** The wearer's realm, never below the first. */
    public int realm() {
        // An unsynced 0 reads as the first realm.
        return SuitPoolRules.clampRealm(data.m_6413_(REALM));
    }

    /** The pool line for the current figures. */
    public Component poolLine() {
        return poolLine(number(OWN_POOL), number(SE), realm());
    }

    /** The pool lines for the current figures. */
    public java.util.List<Component> poolLines() {
        return poolLines(number(OWN_POOL), number(SE), realm(), drawsQi(),
            BattlesuitWearer.realmName(realm()));
    }

    /** The two pools, the realm and the working pool they make. */
    public static MutableComponent poolLine(long own, long suit, int realm) {
        // The working pool saturates rather than overflows. For example, own 3, suit 5 and realm 2
        // show a working pool of 16.
        return Component.m_237110_("screen.teldavo_black_tech.suit.pool",
            MachineMenu.figure(own), MachineMenu.figure(suit),
            MachineMenu.figure(SuitPoolRules.clampRealm(realm)),
            MachineMenu.figure(SuitPoolRules.workingPool(own, suit, realm)));
    }

    /**
     * The working pool, then the wearer's own pool (or that it is closed), the suit's pool, the
     * realm by name and figure, and the realm's effects.
     */
    public static java.util.List<Component> poolLines(long own, long suit, int realm, boolean draws,
            Component realmName) {
        String ns = "teldavo_black_tech";
        // The realm is clamped once and the clamped number is used in every line, so a realm of 0
        // shows as 1 throughout.
        int number = SuitPoolRules.clampRealm(realm);
        java.util.List<Component> lines = new java.util.ArrayList<>();
        lines.add(Component.m_237110_("screen." + ns + ".suit.pool.working",
            MachineMenu.figure(SuitPoolRules.workingPool(own, suit, number))));
        // The draws flag only changes how the own pool is worded. The working line above still
        // uses own exactly as it was passed in.
        lines.add(draws ? Component.m_237110_("screen." + ns + ".suit.pool.own", MachineMenu.figure(own))
            : Component.m_237115_("screen." + ns + ".suit.pool.own_closed"));
        lines.add(Component.m_237110_("screen." + ns + ".suit.pool.suit", MachineMenu.figure(suit)));
        lines.add(Component.m_237110_("screen." + ns + ".suit.pool.realm", realmName,
            MachineMenu.figure(number)));
        lines.add(Component.m_237110_("screen." + ns + ".suit.pool.draws", MachineMenu.figure(number)));
        lines.add(Component.m_237110_("screen." + ns + ".suit.pool.might", MachineMenu.figure(number)));
        lines.add(Component.m_237115_("screen." + ns + ".suit.pool.whole"));
        return lines;
    }

    /** The suit's drain per second. */
    public Component drainLine() {
        return Component.m_237110_("screen.teldavo_black_tech.suit.drain", MachineMenu.figure(number(DRAIN)));
    }

    /** The state the qi switch stands in. */
    public Component switchWord() {
        return Component.m_237115_("screen.teldavo_black_tech.suit.qi_" + (drawsQi() ? "on" : "off"));
    }

    /** The hover over the qi switch. */
    public java.util.List<Component> switchLines() {
        String ns = "teldavo_black_tech";
        // With no frame, the rate is shown for grade 0 rather than passing a negative grade on.
        int shown = grade < 0 ? 0 : grade;
        return java.util.List.of(
            Component.m_237110_("screen." + ns + ".suit.qi_rate",
                MachineMenu.figure(SuitRules.qiDrawPerSecond(shown)), MachineMenu.figure(50L)),
            Component.m_237115_("screen." + ns + ".suit.qi_whole"),
            Component.m_237115_("screen." + ns + ".suit.qi_arrays"),
            Component.m_237115_("screen." + ns + ".suit.qi_press"));
    }

    @Override
    public boolean m_6366_(Player clicker, int id) {
        // Handled on the server. The click is refused for any other button, for a client-side
        // menu, for a menu without a frame, and once the bound stack is no longer the worn chest
        // piece.
        if (id != SWITCH_BUTTON || player == null || frame.m_41619_() || worn(player) != frame) {
            return false;
        }
        // Flips whatever the tag currently says. Numbers reads the flag straight from the tag, so
        // the next sync shows the new state.
        BattlesuitRules.setDrawsQi(frame.m_41784_(), !BattlesuitRules.drawsQi(frame.m_41783_()));
        // an emptied tag is dropped
        if (frame.m_41783_() != null && frame.m_41783_().m_128456_()) {
            frame.m_41751_(null);
        }
        return true;
    }

    @Override
    public boolean m_6875_(Player viewer) {
        if (player == null) {
            // A client menu has no frame of its own, so it stays open while any suit piece is
            // worn.
            return wearsSuit(viewer);
        }
        // a menu bound to a frame stays valid only while that frame is worn
        return frame.m_41619_() ? wearsSuit(viewer) : worn(viewer) == frame && !frame.m_41619_();
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        // Runs the routing in three stages: the table's target runs for this index, then the
        // table's trade range if nothing moved, then the result.
        Slot slot = this.f_38839_.get(index);
        if (!slot.m_6657_()) {
            return ItemStack.f_41583_;
        }
        ItemStack stack = slot.m_7993_();
        // The untouched copy is both the comparison point at the end and the returned stack.
        ItemStack before = stack.m_41777_();
        boolean moved = false;
        // Each run is a start index, an end index that is not included, and a flag choosing how it
        // is filled. Runs are tried in order until the stack is used up.
        for (int[] run : ShiftRules.targets(TABLE, index)) {
            if (stack.m_41619_()) {
                break;
            }
            if (moveInto(stack, run)) {
                moved = true;
            }
        }
        if (!moved) {
            int[] trade = ShiftRules.trade(TABLE, index);
            // Without a trade range, or if it takes nothing, the click does nothing.
            if (trade == null || !m_38903_(stack, trade[0], trade[1], false)) {
                return ItemStack.f_41583_;
            }
        }
        if (stack.m_41619_()) {
            // Marking the slot changed also makes a FrameHold write back when the source was one
            // of the suit's slots.
            slot.m_5852_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }
        // Returning empty when nothing moved ends the caller's repeated shift-move, which
        // otherwise keeps going while the same item comes back.
        if (stack.m_41613_() == before.m_41613_()) {
            return ItemStack.f_41583_;
        }
        slot.m_142406_(player, stack);
        // The copy from before the move is returned, not what is left in the slot.
        return before;
    }

    /**
     * Moves into one run of the table. A run flagged non-zero is filled slot by slot, only into
     * slots that are active and take the stack.
     */
    private boolean moveInto(ItemStack stack, int[] run) {
        if (run[2] == 0) {
            // A zero flag uses the ordinary merge across the whole range.
            return m_38903_(stack, run[0], run[1], false);
        }
        boolean moved = false;
        for (int to = run[0]; to < run[1] && !stack.m_41619_(); to++) {
            Slot target = this.f_38839_.get(to);
            // Each target is tried alone after its own m_6659_ and m_5857_ checks, so only slots
            // the grade has opened and that accept the stack receive any of it.
            if (!target.m_6659_() || !target.m_5857_(stack)) {
                continue;
            }
            if (m_38903_(stack, to, to + 1, false)) {
                moved = true;
            }
        }
        return moved;
    }

    /** What the frame's storage accepts. */
    public static boolean storeTakes(ItemStack stack) {
        // Refuses the chest frame itself, items that report they cannot sit inside container
        // items, and anything DigitalStorageBlockEntity.nests flags.
        return !stack.m_41619_()
            && BattlesuitArmorItem.pieceOf(stack) != 1
            && stack.m_41720_().m_142095_()
            && !DigitalStorageBlockEntity.nests(stack);
    }

    /**
     * One of the frame's lists as a container: loaded from the frame's tag when the menu is made,
     * written back on change while the frame is worn.
     */
    static final class FrameHold extends SimpleContainer {
        private final Player player;
        private final ItemStack frame;
        private final String list;
        /**
         * Set only while the constructor fills slots from the tag. Each super.m_6836_ call marks
         * the container changed, and without this flag a half-filled list would be written back
         * over the saved one.
         */
        private boolean loading;

        FrameHold(Player player, ItemStack frame, String list, int slots) {
            super(slots);
            this.player = player;
            this.frame = frame;
            this.list = list;
            loading = true;
            for (int slot = 0; slot < slots; slot++) {
                CompoundTag saved = BattlesuitRules.held(frame.m_41783_(), list, slot);
                if (saved != null) {
                    super.m_6836_(slot, ItemStack.m_41712_(saved));
                }
            }
            loading = false;
        }

        @Override
        public void m_6596_() {
            super.m_6596_();
            // Write-back happens only while this stack is the worn chest piece. Once it is removed
            // or replaced, changes stay in the container and never reach the tag.
            if (loading || SuitMenu.worn(player) != frame) {
                return;
            }
            // The whole list is rebuilt on every change, with null standing for an empty slot, and
            // then replaces the saved list in one call.
            List<CompoundTag> bySlot = new ArrayList<>(m_6643_());
            for (int slot = 0; slot < m_6643_(); slot++) {
                ItemStack stack = m_8020_(slot);
                bySlot.add(stack.m_41619_() ? null : stack.m_41739_(new CompoundTag()));
            }
            BattlesuitRules.setAllHeld(frame.m_41784_(), list, bySlot);
            // an emptied tag is dropped
            if (frame.m_41783_() != null && frame.m_41783_().m_128456_()) {
                // A tag left empty is removed, so a frame with nothing saved carries no tag, just
                // like a fresh one.
                frame.m_41751_(null);
            }
        }

        /** A removal without update still writes the list back. */
        @Override
        public ItemStack m_8016_(int slot) {
            // The parent's removal does not mark the container changed, so the change is marked
            // here explicitly.
            ItemStack taken = super.m_8016_(slot);
            m_6596_();
            return taken;
        }

        @Override
        public boolean m_6542_(Player viewer) {
            // Follows the same rule as the menu: the container is usable only while this exact
            // frame is worn.
            return SuitMenu.worn(viewer) == frame;
        }
    }

    /** A stone socket, active where the grade opens it. */
    public static final class StoneSlot extends Slot {
        private final int grade;

        StoneSlot(SimpleContainer stones, int index, int x, int y, int grade) {
            super(stones, index, x, y);
            this.grade = grade;
        }

        @Override
        public boolean m_6659_() {
            // m_150661_ is the socket's index in the container. Which indices are open at a grade
            // is decided by SuitRules.stoneOpen.
            return grade >= 0 && SuitRules.stoneOpen(m_150661_(), grade);
        }

        @Override
        public boolean m_5857_(ItemStack stack) {
            // A closed socket refuses every stack, even a valid stone.
            return m_6659_() && StoneWorth.isStone(stack);
        }
    }

    /** A slot of the frame's storage, active where the grade opens it. */
    public static final class StoreSlot extends Slot {
        private final int grade;

        StoreSlot(SimpleContainer store, int index, int x, int y, int grade) {
            super(store, index, x, y);
            this.grade = grade;
        }

        @Override
        public boolean m_6659_() {
            return grade >= 0 && SuitRules.storeOpen(m_150661_(), grade);
        }

        @Override
        public boolean m_5857_(ItemStack stack) {
            return m_6659_() && SuitMenu.storeTakes(stack);
        }
    }

    /** The spirit slot, taking one artifact spirit. */
    public static final class SpiritSlot extends Slot {
        private final int grade;

        SpiritSlot(SimpleContainer spirit, int index, int x, int y, int grade) {
            super(spirit, index, x, y);
            this.grade = grade;
        }

        @Override
        public boolean m_6659_() {
            // Open at any known grade, and closed on a menu without a frame.
            return grade >= 0;
        }

        @Override
        public boolean m_5857_(ItemStack stack) {
            return m_6659_() && ArtifactSpiritItem.is(stack);
        }

        @Override
        public int m_6641_() {
            // One spirit at most, even if its item would stack higher.
            return 1;
        }
    }

    /**
     * The panel's figures, read live from the frame and the wearer. Each long goes out as four
     * ints, split by {@link MachineRules}.
     */
    private static final class Numbers implements ContainerData {
        private final Player player;
        private final ItemStack frame;

        Numbers(Player player, ItemStack frame) {
            this.player = player;
            this.frame = frame;
        }

        @Override
        public int m_6413_(int index) {
            if (index < SOURCE) {
                // For example, index 13 is long 3 (QI), piece 1.
                return MachineRules.piece(number(index / 4), index % 4);
            }
            if (index == SOURCE) {
                // the source of the last second
                return (int) BattlesuitWearer.lastSecond(player)[0];
            }
            if (index == DRAWS_QI) {
                return BattlesuitRules.drawsQi(frame.m_41783_()) ? 1 : 0;
            }
            if (index == GENERATION) {
                // The client reads this only as synced data. Its own grade field comes from the
                // opening buffer instead.
                return BattlesuitArmorItem.gradeOf(frame);
            }
            if (index == REALM) {
                return BattlesuitWearer.realmNumber(player);
            }
            return 0;
        }

        private long number(int which) {
            CompoundTag tag = frame.m_41783_();
            return switch (which) {
                case SE -> BattlesuitRules.se(tag);
                case CAPACITY -> BattlesuitRules.reactorCapacity(tag);
                case DRAIN -> BattlesuitWearer.state(player, true).drainPerSecond();
                case QI, MAX_QI -> {
                    Optional<CultivationData> found = CultivationCapability.get(player);
                    if (found.isEmpty()) {
                        yield 0L;
                    }
                    // A player without the cultivation capability reads as zero qi, and negative
                    // values are raised to zero.
                    yield Math.max(0L, which == QI ? found.get().getCurrentQi() : found.get().getMaxQi());
                }
                case ADDED -> BattlesuitWearer.lastSecond(player)[1];
                case DRAWN -> BattlesuitWearer.lastSecond(player)[2];
                case OWN_POOL -> BattlesuitWearer.ownPool(player, tag);
                default -> 0L;
            };
        }

        @Override
        public void m_8050_(int index, int value) {
        }

        @Override
        public int m_6499_() {
            return DATA_SLOTS;
        }
    }
}
