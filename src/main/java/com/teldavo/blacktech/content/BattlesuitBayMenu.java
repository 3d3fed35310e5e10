/*
 * Builds the Battlesuit Bay's container menu, which lays out armour, socket, stone and player
 * slots and turns the synced data words and the mannequin's armour into the screen's readout text.
 * The server builds it on the block entity's stores, and the client builds it on local handlers
 * from a position sent over the network; both share one constructor, so the slot order and indices
 * match on both sides. Socket slots hold nothing themselves: every read rebuilds a module from the
 * owning piece's tag, and every write stores it back, clamps the chest's shield and the helmet's
 * air when needed, and runs the shared change callback.
 */
package com.teldavo.blacktech.content;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.IItemHandlerModifiable;
import net.minecraftforge.items.ItemStackHandler;

/**
 * The Battlesuit Bay's screen: a mannequin of armour pieces, one slot per
 * module socket, the power stone, then the inventory and the hotbar.
 *
 * <p>The mannequin and the sockets are <b>one item in two containers</b>: the
 * module lives inside the piece it is plugged into, so a socket slot stores
 * nothing of its own and reads its module out of the armour every time.
 */
public class BattlesuitBayMenu extends AbstractContainerMenu implements MachineWindow {

    /** Where the figure stands. */
    public static final int MANNEQUIN_X = 8;
    /**
     * Y of each armour row, indexed by piece; both the mannequin slot and that piece's sockets use
     * it.
     */
    public static final int[] ROW_Y = {24, 50, 76, 102};

    /** Where each row of sockets starts, and the step between sockets. */
    public static final int SOCKET_X = 44;
    public static final int SOCKET_PITCH = 18;

    /** The most sockets any one piece has, counted from the rules. */
    public static final int WIDEST_ROW = widestRow();

    /**
     * Scans every piece once when the class loads, so the layout widths below follow the socket
     * rules without a hard-coded count.
     */
    private static int widestRow() {
        int widest = 0;
        for (int piece = 0; piece < BattlesuitRules.PIECES.length; piece++) {
            widest = Math.max(widest, BattlesuitRules.socketsOf(piece));
        }
        return widest;
    }

    /** The right-hand column starts just past the widest row of sockets. */
    public static final int RIGHT_X = SOCKET_X + WIDEST_ROW * SOCKET_PITCH + 6;
    /**
     * Worked example: with a widest row of 4, RIGHT_X = 44 + 4 * 18 + 6 = 122 and WIDTH = 122 + 88
     * + 8 = 218, which puts INVENTORY_X at (218 - 162) / 2 = 28.
     */
    public static final int RIGHT_WIDTH = 88;
    public static final int WIDTH = RIGHT_X + RIGHT_WIDTH + 8;
    public static final int HEIGHT = 250;

    /** The stone, in the right-hand column. */
    public static final int STONE_X = RIGHT_X;
    public static final int STONE_Y = 62;

    /** The inventory, centred under the whole panel. */
    public static final int INVENTORY_X = (WIDTH - 9 * 18) / 2;
    public static final int INVENTORY_Y = 166;
    public static final int HOTBAR_Y = 226;

    /**
     * Slot indices follow the order in which the constructor adds slots; changing that order means
     * changing these constants and the shift-click table together.
     */
    public static final int MANNEQUIN_FIRST = 0;
    public static final int SOCKET_FIRST = 4;
    public static final int STONE_SLOT = SOCKET_FIRST + BattlesuitRules.SOCKETS.length;
    public static final int INVENTORY_FIRST = STONE_SLOT + 1;
    public static final int HOTBAR_FIRST = INVENTORY_FIRST + 27;
    public static final int SLOT_COUNT = HOTBAR_FIRST + 9;

    /** Shift-click's destinations for every slot, from {@link ShiftRules}. */
    public static final int[] TABLE = ShiftRules.bay(BattlesuitRules.PIECES.length, BattlesuitRules.socketCount());

    /**
     * Button id sent by the screen for a repair; it is checked before the side buttons, so id 13
     * never reaches pressFace.
     */
    public static final int REPAIR_BUTTON = 13;

    private final ContainerData data;
    private final ContainerLevelAccess access;
    private final Block block;
    private final IItemHandlerModifiable mannequin;
    private final BattlesuitBayBlockEntity machine;

    /**
     * Reads the position back out of the level access, and gives null when there is no access.
     */
    @Override
    public BlockPos pos() { return access == null ? null : access.m_6721_((level, pos) -> pos).orElse(null); }

    /** Server: built on the machine's own stores. */
    public BattlesuitBayMenu(int id, Inventory inventory, BattlesuitBayBlockEntity machine) {
        // Passes the machine's own handlers and its change callback, so slot edits mark the block
        // entity changed; the block is taken from the current block state for the reach check.
        this(id, inventory, machine.mannequin(), machine.stones(), machine::m_6596_, machine.readout(),
                ContainerLevelAccess.m_39289_(machine.m_58904_(), machine.m_58899_()),
                machine.m_58900_().m_60734_(), machine);
    }

    /** Client: just the position. */
    public BattlesuitBayMenu(int id, Inventory inventory, FriendlyByteBuf data) {
        // Reads the block position the server wrote into the open-screen buffer.
        this(id, inventory, data.m_130135_());
    }

    private BattlesuitBayMenu(int id, Inventory inventory, BlockPos pos) {
        // Client-side mirror of the mannequin: slot i only takes the armour piece whose index is
        // i, one item per slot.
        this(id, inventory, new ItemStackHandler(BattlesuitRules.PIECES.length) {
            @Override public boolean isItemValid(int i, ItemStack stack) {
                return BattlesuitArmorItem.pieceOf(stack) == i;
            }

            @Override public int getSlotLimit(int i) { return 1; }
        }, new ItemStackHandler(1) {
            // Client mirror of the stone store; the change callback does nothing and the data is a
            // plain 30-word store filled by sync, and machine stays null.
            @Override public boolean isItemValid(int i, ItemStack stack) { return StoneWorth.isStone(stack); }
        }, MachineMenu.NOTHING_TO_SAVE, new SimpleContainerData(30),
                ContainerLevelAccess.m_39289_(inventory.f_35978_.m_9236_(), pos),
                inventory.f_35978_.m_9236_().m_8055_(pos).m_60734_(), null);
    }

    private BattlesuitBayMenu(int id, Inventory inventory, IItemHandlerModifiable mannequin, IItemHandler stones,
            Runnable changed, ContainerData data, ContainerLevelAccess access, Block block, BattlesuitBayBlockEntity machine) {
        // Shared by both sides, so both build identical slot lists in an identical order.
        super((MenuType) BlackTechBattlesuit.BATTLESUIT_BAY_MENU.get(), id);
        // Fails early if the data has fewer than the 30 words the getters below index into.
        this.m_38886_(data, 30);
        this.data = data;
        this.access = access;
        this.block = block;
        this.mannequin = mannequin;
        this.machine = machine;

        for (int piece = 0; piece < BattlesuitRules.PIECES.length; piece++) {
            this.m_38897_(new MachineMenu.MachineSlot(mannequin, piece, MANNEQUIN_X, ROW_Y[piece], changed));
        }
        // One Sockets view is shared by every socket slot, so all of them read and write the same
        // mannequin.
        Sockets sockets = new Sockets(mannequin, changed);
        for (int socket = 0; socket < BattlesuitRules.socketCount(); socket++) {
            this.m_38897_(new SocketSlot(sockets, socket,
                    SOCKET_X + column(socket) * SOCKET_PITCH, ROW_Y[BattlesuitRules.socketPiece(socket)]));
        }
        this.m_38897_(new MachineMenu.MachineSlot(stones, 0, STONE_X, STONE_Y, changed));

        // Player inventory slots 9 to 35 go in first, then the hotbar 0 to 8, matching
        // INVENTORY_FIRST and HOTBAR_FIRST.
        for (int row = 0; row < 3; row++) {
            for (int slot = 0; slot < 9; slot++) {
                this.m_38897_(new Slot(inventory, slot + row * 9 + 9, INVENTORY_X + slot * 18, INVENTORY_Y + row * 18));
            }
        }
        for (int slot = 0; slot < 9; slot++) {
            this.m_38897_(new Slot(inventory, slot, INVENTORY_X + slot * 18, HOTBAR_Y));
        }
        // Registers the data words for syncing to the client once all slots are in place.
        this.m_38884_(data);
    }

    /** A socket's place along the row under its piece. */
    public static int column(int socket) {
        // Counts the earlier sockets on the same piece. For example, if socket 3 is the only
        // earlier one on socket 5's piece, column(5) is 1 and that slot sits one pitch right of
        // SOCKET_X.
        int piece = BattlesuitRules.socketPiece(socket);
        int column = 0;
        for (int i = 0; i < socket; i++) {
            if (BattlesuitRules.socketPiece(i) == piece) {
                column++;
            }
        }
        return column;
    }

    public ItemStack piece(int piece) { return mannequin.getStackInSlot(piece); }

    /** A readout number, joined from the four data words starting at {@code which * 4}. */
    public long number(int which) {
        // Readout which uses words which*4 to which*4+3, so readouts 4 and 5 (used by statusLine)
        // read words 16 to 23, below the status word at 24.
        int at = which * 4;
        return MachineRules.joined(data.m_6413_(at), data.m_6413_(at + 1), data.m_6413_(at + 2), data.m_6413_(at + 3));
    }

    public int status() {
        int word = data.m_6413_(24);
        // Falls back to 0 for any word outside STATUS_WORDS, so statusLine never indexes past the
        // array.
        return word >= 0 && word < MachineMenu.STATUS_WORDS.length ? word : 0;
    }

    public int redstoneMode() { return MachineRules.redstoneMode(data.m_6413_(25)); }

    public int sidesPacked(int kind) {
        // Kind 1 reads word 27; every other kind reads word 26.
        return data.m_6413_(kind == 1 ? 27 : 26);
    }

    public int sideMode(int kind, int face) { return MachineSides.unpackMode(sidesPacked(kind), face); }

    public boolean hasSides(int kind) { return MachineSides.settable(sidesPacked(kind)); }

    public boolean hasSides() { return hasSides(0) || hasSides(1); }

    public Component statusLine() {
        // The status key is filled with readouts 4 and 5, formatted as figures.
        return Component.m_237110_("status.teldavo_black_tech." + MachineMenu.STATUS_WORDS[status()],
                MachineMenu.figure(number(4)), MachineMenu.figure(number(5)));
    }

    public Component barLine(String unit, long held, long capacity) {
        return Component.m_237110_("bar.teldavo_black_tech." + unit,
                MachineMenu.figure(held), MachineMenu.figure(capacity));
    }

    public List<Component> redstoneLines() {
        String ns = "teldavo_black_tech";
        return List.of(
                Component.m_237115_("redstone." + ns + "." + MachineMenu.REDSTONE_WORDS[redstoneMode()]),
                Component.m_237115_("redstone." + ns + ".press"));
    }

    public List<Component> sidesLines(boolean open) {
        // The key names what pressing will do, so an open panel offers close.
        return List.of(Component.m_237115_("sides.teldavo_black_tech" + (open ? ".close" : ".open")));
    }

    public List<Component> faceLines(int kind, int face) {
        String ns = "teldavo_black_tech";
        return List.of(
                Component.m_237110_("sides." + ns + ".line",
                        Component.m_237115_("sides." + ns + ".face." + MachineMenu.FACE_WORDS[face]),
                        Component.m_237115_("sides." + ns + ".kind." + MachineMenu.KIND_WORDS[kind]),
                        Component.m_237115_("sides." + ns + ".mode." + MachineMenu.SIDE_WORDS[sideMode(kind, face)])),
                Component.m_237115_("sides." + ns + ".press"));
    }

    /** The damage of every piece on the mannequin, added up. */
    public int damage() {
        // Empty slots are skipped, and negative damage is counted as 0 so it never lowers the sum.
        int damage = 0;
        for (int piece = 0; piece < BattlesuitRules.PIECES.length; piece++) {
            ItemStack stack = piece(piece);
            if (!stack.m_41619_()) {
                damage += Math.max(0, stack.m_41773_());
            }
        }
        return damage;
    }

    public List<Component> repairLines() {
        String ns = "teldavo_black_tech";
        int damage = damage();
        List<Component> lines = new ArrayList<>();
        // The first line always shows a price of 10; the current-damage line only appears when
        // something is damaged.
        lines.add(Component.m_237110_("screen." + ns + ".bay.repair.price", MachineMenu.figure(10L)));
        if (damage <= 0) {
            lines.add(Component.m_237115_("screen." + ns + ".bay.repair.nothing"));
        } else {
            lines.add(Component.m_237110_("screen." + ns + ".bay.repair.now", MachineMenu.figure(damage),
                    MachineMenu.figure(BattlesuitRules.repairPrice(damage))));
        }
        lines.add(Component.m_237115_("screen." + ns + ".bay.repair.refining"));
        return lines;
    }

    /** The total armour of the pieces on the mannequin, each piece's grade plus its plating. */
    public int armour() {
        int armour = 0;
        for (int piece = 0; piece < BattlesuitRules.PIECES.length; piece++) {
            ItemStack stack = piece(piece);
            if (!stack.m_41619_()) {
                // Each piece adds its grade's armour for its slot plus whatever plating its tag
                // gives.
                armour += BattlesuitRules.armour(piece, BattlesuitArmorItem.gradeOf(stack))
                        + BattlesuitRules.platingArmour(stack.m_41783_());
            }
        }
        return armour;
    }

    public int toughness() {
        int toughness = 0;
        for (int piece = 0; piece < BattlesuitRules.PIECES.length; piece++) {
            ItemStack stack = piece(piece);
            if (!stack.m_41619_()) {
                // Unlike armour, toughness depends only on grade, not on which piece it is.
                toughness += BattlesuitRules.toughness(BattlesuitArmorItem.gradeOf(stack))
                        + BattlesuitRules.platingToughness(stack.m_41783_());
            }
        }
        return toughness;
    }

    /** The sockets that draw power: the filled powered ones, as far as the chest's processor runs them. */
    public boolean[] running() {
        // A socket counts as installed only when its kind draws power and its slot holds a module;
        // the chest's processor then decides which of those actually run.
        boolean[] installed = new boolean[BattlesuitRules.socketCount()];
        for (int socket = 0; socket < installed.length; socket++) {
            installed[socket] = BattlesuitRules.powered(BattlesuitRules.socketKind(socket))
                    && !f_38839_.get(SOCKET_FIRST + socket).m_7993_().m_41619_();
        }
        return BattlesuitRules.running(BattlesuitRules.processorRuns(piece(1).m_41783_()), installed);
    }

    /** The drain of the modules that are actually running. */
    public long drainPerSecond() {
        // Only running sockets add drain; each module's kind and grade come from its rebuilt
        // stack.
        boolean[] running = running();
        long drain = 0L;
        for (int socket = 0; socket < running.length; socket++) {
            if (running[socket]) {
                ItemStack module = f_38839_.get(SOCKET_FIRST + socket).m_7993_();
                drain += BattlesuitRules.drainPerSecond(BattlesuitModuleItem.kindOf(module),
                        BattlesuitModuleItem.gradeOf(module));
            }
        }
        return drain;
    }

    /**
     * The generation of the suit: the chest's grade, or else the grade of the
     * first piece that has one, or -1 if no piece does.
     */
    public int generation() {
        // Slot 1 is the chest; its grade wins when it has one.
        int frame = BattlesuitArmorItem.gradeOf(piece(1));
        if (frame >= 0) {
            return frame;
        }
        // This loop checks the chest again, which is harmless because it already gave a negative
        // grade.
        for (int piece = 0; piece < BattlesuitRules.PIECES.length; piece++) {
            int grade = BattlesuitArmorItem.gradeOf(piece(piece));
            if (grade >= 0) {
                return grade;
            }
        }
        return -1;
    }

    /** The air the chest's tank can hold. */
    public int tankCapacity() { return BattlesuitRules.tankCapacity(piece(1).m_41783_()); }

    public int airSeconds() { return BattlesuitRules.airSeconds(piece(0).m_41783_()); }

    public Component airLine() {
        String ns = "teldavo_black_tech";
        int capacity = tankCapacity();
        // A capacity of zero or less shows the no-tank line instead of an air clock.
        if (capacity <= 0) {
            return Component.m_237115_("screen." + ns + ".bay.no_tank");
        }
        return Component.m_237110_("screen." + ns + ".bay.air",
                BattlesuitRules.clock(airSeconds()), BattlesuitRules.clock(capacity));
    }

    /** The readout of the suit's totals: armour, toughness, drain, air and generation. */
    public Component totalsLine() {
        String ns = "teldavo_black_tech";
        // GENERATIONS is only indexed when a grade was found; -1 picks the no-suit line.
        int generation = generation();
        Component named = generation < 0
                ? Component.m_237115_("screen." + ns + ".bay.no_suit")
                : Component.m_237115_("generation." + ns + "." + BattlesuitRules.GENERATIONS[generation]);
        return Component.m_237110_("screen." + ns + ".bay.totals",
                MachineMenu.figure(armour()), MachineMenu.figure(toughness()),
                MachineMenu.figure(drainPerSecond()), airLine(), named);
    }

    /** What the suit holds, read off the chest. */
    public long suitPool() {
        return BattlesuitRules.se(piece(1).m_41783_());
    }

    /** Whether a chestplate stands on the mannequin. */
    public boolean hasFrame() {
        // Checks the item in the chest slot really is a chest piece, not just that the slot is
        // filled.
        return BattlesuitArmorItem.pieceOf(piece(1)) == 1;
    }

    /** What the player is drawing and what the suit itself holds, on one line. */
    public Component poolLine(Player viewer) {
        // Combines the viewer's own pool, drawn through the chest's tag, with what the suit holds
        // and the viewer's realm number.
        return SuitMenu.poolLine(BattlesuitWearer.ownPool(viewer, piece(1).m_41783_()), suitPool(),
                BattlesuitWearer.realmNumber(viewer));
    }

    /** The breakdown page, for the window that has room for one. */
    public List<Component> poolLines(Player viewer) {
        int realm = BattlesuitWearer.realmNumber(viewer);
        return SuitMenu.poolLines(BattlesuitWearer.ownPool(viewer, piece(1).m_41783_()),
                suitPool(), realm, BattlesuitRules.drawsQi(piece(1).m_41783_()),
                BattlesuitWearer.realmName(realm));
    }

    /** The box for the socket under the cursor. */
    public List<Component> socketLines(int socket) {
        String ns = "teldavo_black_tech";
        List<Component> lines = new ArrayList<>();
        // Names the socket, the piece it belongs to and the kind of module it takes.
        lines.add(Component.m_237110_("screen." + ns + ".bay.socket",
                Component.m_237115_("socket." + ns + "." + BattlesuitRules.socketName(socket)),
                Component.m_237115_("piece." + ns + "." + BattlesuitRules.PIECES[BattlesuitRules.socketPiece(socket)]),
                Component.m_237115_("kind." + ns + "." + BattlesuitRules.socketKind(socket))));
        // A filled powered socket also says whether its module is running.
        ItemStack module = f_38839_.get(SOCKET_FIRST + socket).m_7993_();
        if (!module.m_41619_() && BattlesuitRules.powered(BattlesuitRules.socketKind(socket))) {
            // Recomputes the whole running array to answer for one socket.
            lines.add(Component.m_237115_("screen." + ns + (running()[socket]
                    ? ".bay.runs" : ".bay.waits")));
        }
        return lines;
    }

    @Override
    public boolean m_6366_(Player player, int id) {
        // Id 0 goes to the readout first; a readout that does not handle it lets the id fall
        // through to the later checks.
        if (id == 0 && data instanceof MachineReadout readout && readout.press(id)) {
            return true;
        }
        if (id == REPAIR_BUTTON) {
            // Only the server menu has a machine, so the client just reports the button as
            // handled.
            if (machine != null) {
                machine.repair(player);
            }
            return true;
        }
        // All other ids are side buttons; with data that is not a MachineReadout they are refused.
        return data instanceof MachineReadout readout && readout.pressFace(id);
    }

    @Override
    public boolean m_6875_(Player player) {
        // Uses the block recorded at construction, so the menu closes when that block is gone or
        // the player is out of reach.
        return m_38889_(this.access, player, this.block);
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        Slot slot = this.f_38839_.get(index);
        if (!slot.m_6657_()) {
            return ItemStack.f_41583_;
        }
        ItemStack stack = slot.m_7993_();
        // The untouched copy is what gets returned when anything moved, as the game's shift-click
        // loop expects.
        ItemStack kept = stack.m_41777_();
        boolean moved = false;
        // Runs are tried in table order and stop once the stack is used up.
        for (int[] run : ShiftRules.targets(TABLE, index)) {
            if (stack.m_41619_()) {
                break;
            }
            if (moveInto(stack, run)) {
                moved = true;
            }
        }
        if (!moved) {
            // When no run took anything, the slot's fallback range from the table is tried; with
            // none, or none accepting, nothing moves.
            int[] trade = ShiftRules.trade(TABLE, index);
            if (trade == null || !this.m_38903_(stack, trade[0], trade[1], false)) {
                return ItemStack.f_41583_;
            }
        }
        // For a socket slot the stack is rebuilt from the armour tag, so shrinking it only reaches
        // the armour through this set call, which writes the socket empty.
        if (stack.m_41619_()) {
            slot.m_5852_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }
        // An unchanged count returns empty so the game does not keep retrying the same move.
        if (stack.m_41613_() == kept.m_41613_()) {
            return ItemStack.f_41583_;
        }
        slot.m_142406_(player, stack);
        return kept;
    }

    /** Moves into a run of slots: all at once when its flag is 0, else slot by slot where each is open and accepts. */
    private boolean moveInto(ItemStack stack, int[] run) {
        // run[0] and run[1] are the start and exclusive end slot; run[2] picks the mode.
        if (run[2] == 0) {
            return this.m_38903_(stack, run[0], run[1], false);
        }
        boolean moved = false;
        for (int i = run[0]; i < run[1] && !stack.m_41619_(); i++) {
            Slot target = this.f_38839_.get(i);
            // Per-slot mode skips inactive slots and ones that reject the item, such as sockets on
            // a missing piece or of the wrong kind.
            if (target.m_6659_() && target.m_5857_(stack) && this.m_38903_(stack, i, i + 1, false)) {
                moved = true;
            }
        }
        return moved;
    }

    /**
     * The sockets, seen as one container of modules. A module's address is its
     * socket and its home is inside a piece of armour, so nothing is stored
     * here: reading a socket reads the armour, and writing one writes it back.
     */
    public static final class Sockets implements Container {

        private final IItemHandlerModifiable mannequin;
        private final Runnable changed;

        Sockets(IItemHandlerModifiable mannequin, Runnable changed) {
            this.mannequin = mannequin;
            this.changed = changed;
        }

        /**
         * The piece in the mannequin slot that owns this socket.
         */
        ItemStack piece(int socket) { return mannequin.getStackInSlot(BattlesuitRules.socketPiece(socket)); }

        /**
         * A socket is usable only while its piece stands on the mannequin.
         */
        boolean open(int socket) { return !piece(socket).m_41619_(); }

        @Override public int m_6643_() { return BattlesuitRules.socketCount(); }

        @Override
        public boolean m_7983_() {
            // Empty only when no socket's tag holds a module.
            for (int socket = 0; socket < m_6643_(); socket++) {
                if (!m_8020_(socket).m_41619_()) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public ItemStack m_8020_(int socket) {
            // Builds a fresh stack from the module tag on every call, so changes to the returned
            // stack never reach the armour on their own.
            CompoundTag saved = BattlesuitRules.module(piece(socket).m_41783_(), BattlesuitRules.socketName(socket));
            return saved == null ? ItemStack.f_41583_ : ItemStack.m_41712_(saved);
        }

        @Override
        public ItemStack m_7407_(int socket, int amount) {
            // Splits a rebuilt copy and then writes the remainder back, which is how the armour
            // learns of the take.
            ItemStack held = m_8020_(socket);
            if (held.m_41619_() || amount <= 0) {
                return ItemStack.f_41583_;
            }
            ItemStack taken = held.m_41620_(amount);
            m_6836_(socket, held);
            return taken;
        }

        @Override
        public ItemStack m_8016_(int socket) {
            // Writes an empty socket only when something was there, so an empty socket causes no
            // change callback.
            ItemStack held = m_8020_(socket);
            if (!held.m_41619_()) {
                m_6836_(socket, ItemStack.f_41583_);
            }
            return held;
        }

        @Override
        public void m_6836_(int socket, ItemStack stack) {
            int at = BattlesuitRules.socketPiece(socket);
            ItemStack piece = mannequin.getStackInSlot(at);
            // With no piece to hold it, the write is dropped without any change.
            if (piece.m_41619_()) {
                return;
            }
            // A null or empty stack becomes a null tag, which removes the module from the piece.
            CompoundTag installed = stack == null || stack.m_41619_() ? null : stack.m_41739_(new CompoundTag());
            BattlesuitRules.setModule(piece.m_41784_(), BattlesuitRules.socketName(socket), installed);
            // An emptied tag is removed so the bare piece has no tag at all.
            if (piece.m_41783_() != null && piece.m_41783_().m_128456_()) {
                piece.m_41751_(null);
            }
            // Puts the piece back so the handler sees the change even when the same stack was
            // edited.
            mannequin.setStackInSlot(at, piece);
            // A changed tank on the chest caps the helmet's air to the new capacity.
            if (at == 1 && "tank".equals(BattlesuitRules.socketName(socket))) {
                clampAir(piece);
            }
            // A changed shield on the chest caps its charge to the new capacity.
            if (at == 1 && "shield".equals(BattlesuitRules.socketName(socket))) {
                clampShield(piece);
            }
            // Runs last, after any clamping, so the one change callback covers every edit.
            changed.run();
        }

        /** Caps the chest's shield charge to what its shield can hold. */
        private void clampShield(ItemStack frame) {
            // Writes only when the cap lowers the charge; otherwise the frame is left untouched.
            long charge = BattlesuitRules.shield(frame.m_41783_());
            long capped = BattlesuitRules.clampShield(charge, BattlesuitRules.shieldCapacity(frame.m_41783_()));
            if (capped == charge) {
                return;
            }
            BattlesuitRules.setShield(frame.m_41784_(), capped);
            if (frame.m_41783_() != null && frame.m_41783_().m_128456_()) {
                frame.m_41751_(null);
            }
            mannequin.setStackInSlot(1, frame);
        }

        /** Caps the helmet's air to what the chest's tank can hold. */
        private void clampAir(ItemStack frame) {
            // Slot 0 holds the helmet; without one there is no air to cap.
            ItemStack helm = mannequin.getStackInSlot(0);
            if (helm.m_41619_()) {
                return;
            }
            int air = BattlesuitRules.airSeconds(helm.m_41783_());
            // The helmet's air is capped by the tank capacity read from the chest tag.
            int capped = BattlesuitRules.clampAir(air, BattlesuitRules.tankCapacity(frame.m_41783_()));
            if (capped == air) {
                return;
            }
            BattlesuitRules.setAirSeconds(helm.m_41784_(), capped);
            if (helm.m_41783_() != null && helm.m_41783_().m_128456_()) {
                helm.m_41751_(null);
            }
            mannequin.setStackInSlot(0, helm);
        }

        /**
         * Every socket holds one module at most.
         */
        @Override public int m_6893_() { return 1; }

        @Override
        public boolean m_7013_(int socket, ItemStack stack) {
            // A socket on a missing piece takes nothing; otherwise both the socket kind and the
            // module grade against the piece grade must fit.
            if (!open(socket)) {
                return false;
            }
            String kind = BattlesuitModuleItem.kindOf(stack);
            return BattlesuitRules.fitsSocket(socket, kind)
                    && BattlesuitRules.fits(BattlesuitModuleItem.gradeOf(stack),
                            BattlesuitArmorItem.gradeOf(piece(socket)));
        }

        /**
         * Saving goes through the change callback in setItem, so nothing happens here.
         */
        @Override public void m_6596_() {}
        /**
         * Always true here; whether the player can still use it is left to the menu's own check.
         */
        @Override public boolean m_6542_(Player player) { return true; }

        @Override
        public void m_6211_() {
            // Clears each filled socket through setItem, so every piece is written back and
            // clamped.
            for (int socket = 0; socket < m_6643_(); socket++) {
                if (!m_8020_(socket).m_41619_()) {
                    m_6836_(socket, ItemStack.f_41583_);
                }
            }
        }
    }

    /** A slot onto one socket. */
    public static final class SocketSlot extends Slot {

        private final Sockets sockets;
        private final int socket;

        SocketSlot(Sockets sockets, int socket, int x, int y) {
            super(sockets, socket, x, y);
            this.sockets = sockets;
            this.socket = socket;
        }

        public int socket() { return socket; }

        /**
         * The slot is inactive while its piece is missing, which also stops shift-click from
         * aiming at it.
         */
        @Override public boolean m_6659_() { return sockets.open(socket); }

        @Override
        public boolean m_5857_(ItemStack stack) {
            return sockets.m_7013_(socket, stack);
        }

        /**
         * Matches the container's limit of one module per socket.
         */
        @Override public int m_6641_() { return 1; }
    }
}
