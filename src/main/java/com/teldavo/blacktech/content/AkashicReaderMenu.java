/*
 * Container menu for a reader: drive slots in rows of nine, then 27 inventory slots and 9 hotbar
 * slots. The server builds it on the reader's own handler, while the client builds it from the
 * packet's position and slot count over an empty handler. Static geometry methods derive every
 * vertical position from the row count. On the server, every click and sync flushes the reader's
 * pending drive write-backs first, so a drive never moves with stale contents.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.items.SlotItemHandler;

/**
 * Menu for the Akashic Reader: drive slots in rows of nine plus the standard
 * 27+9 player inventory underneath. Drive slots only accept drive items.
 */
public class AkashicReaderMenu extends AbstractContainerMenu {

    /** Layout geometry of the reader's screen. */
    public static final int WIDTH = 176;
    public static final int PITCH = 18;
    public static final int GRID_X = 8;
    public static final int GRID_Y = 18;
    /**
     * Drive rows are 24 px apart, 6 px more than a slot's 18 px pitch.
     */
    public static final int ROW_HEIGHT = 24;
    /** Gap and height of the bar under the drives. */
    public static final int BAR_GAP = 1;
    public static final int BAR_HEIGHT = 3;
    /**
     * This is the distance bound used against m_20275_ in m_6875_.
     */
    private static final double NEAR = 64.0;

    private final BlockPos pos;
    private final Level level;
    /** Null on the client, where the menu is built from the open-screen packet. */
    private final AkashicReaderBlockEntity reader;
    private final int driveSlots;
    private final int rows;

    /** Server constructor, from the host reader. */
    AkashicReaderMenu(int id, Inventory inv, AkashicReaderBlockEntity reader) {
        this(id, inv, reader.m_58899_(), reader.drives(), reader);
    }

    /** Client constructor, from the open-screen packet: the tile's drive handler is not
     *  reachable here, so the slots hold a blank handler of the sent size. */
    public AkashicReaderMenu(int id, Inventory inv, FriendlyByteBuf buf) {
        // The position is read first and the slot count second, matching the block's write order;
        // at least 9 slots are built, so a count of 4 still gives 9.
        this(id, inv, buf.m_130135_(), new ItemStackHandler(Math.max(9, buf.m_130242_())), null);
    }

    private AkashicReaderMenu(int id, Inventory inv, BlockPos pos, IItemHandler drives,
                              AkashicReaderBlockEntity reader) {
        super(BlackTechLogistics.READER_MENU.get(), id);
        this.pos = pos;
        this.level = inv.f_35978_.m_9236_();
        this.reader = reader;
        this.driveSlots = drives.getSlots();
        this.rows = rows(driveSlots);

        // Drive slots first, then the player inventory and hotbar.
        for (int i = 0; i < driveSlots; i++) {
            // Slot i sits at column i % 9 and row i / 9; slot 10 lands at x 8 + 18 = 26, y 18 + 24
            // = 42.
            m_38897_(new DriveSlot(drives, i,
                    GRID_X + (i % 9) * PITCH, GRID_Y + (i / 9) * ROW_HEIGHT));
        }
        int invY = inventoryY(rows);
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Inventory indexes 9 to 35 form the three main rows, and indexes 0 to 8 below
                // form the hotbar.
                m_38897_(new Slot(inv, 9 + row * 9 + col,
                        GRID_X + col * PITCH, invY + row * PITCH));
            }
        }
        for (int col = 0; col < 9; col++) {
            // The hotbar sits 4 px below the three main rows.
            m_38897_(new Slot(inv, col, GRID_X + col * PITCH, invY + 3 * PITCH + 4));
        }
    }

    // ── Geometry ──────────────────────────────────────────────────────────────

    /** Rows of 9, never fewer than one. */
    public static int rows(int driveSlots) {
        // This is ceiling division: 9 slots give 1 row, 10 give 2, and 0 gives 1.
        return Math.max(1, (driveSlots + 9 - 1) / 9);
    }

    /** Top of the summary line below the drive grid. */
    public static int summaryY(int rows) {
        // For 2 rows this is 18 + 48 + 2 = 68.
        return GRID_Y + rows * ROW_HEIGHT + 2;
    }

    /** Top of the player inventory block: the summary sits between grid and inventory. */
    public static int inventoryY(int rows) {
        // For 2 rows this is 68 + 22 = 90.
        return summaryY(rows) + 22;
    }

    /** Screen height for the given row count (inventory and hotbar rows + 4 px gap + 6 px margin). */
    public static int height(int rows) {
        // For 2 rows this is 90 + 54 + 18 + 4 + 6 = 172.
        return inventoryY(rows) + 3 * PITCH + PITCH + 4 + 6;
    }

    public BlockPos pos()   { return pos; }
    public int driveSlots() { return driveSlots; }
    public int rows()       { return rows; }

    @Override
    public boolean m_6875_(Player player) {
        // With no level, or where level.m_5776_() holds, the menu always stays valid.
        if (level == null || level.m_5776_()) return true;
        // Pinned to the instance that opened it: a fresh tile at the same pos differs.
        return reader != null && !reader.m_58901_()
                && level.m_7702_(pos) == reader
                && player.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5) <= NEAR;
    }

    /** Land the pending write-backs before any click can move a drive. */
    @Override
    public void m_150399_(int slotId, int dragType, ClickType type, Player player) {
        if (reader != null && level != null && !level.m_5776_()) reader.writeAll();
        super.m_150399_(slotId, dragType, type, player);
    }

    /** Write back pending drive changes while the menu syncs, rate-limited inside
     *  {@code writeSoon}. */
    @Override
    public void m_38946_() {
        if (reader != null && level != null && !level.m_5776_()) reader.writeSoon();
        super.m_38946_();
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        // An out-of-range index or an empty slot moves nothing.
        if (index < 0 || index >= f_38839_.size()) return ItemStack.f_41583_;
        Slot slot = f_38839_.get(index);
        if (!slot.m_6657_()) return ItemStack.f_41583_;
        ItemStack stack = slot.m_7993_();
        ItemStack copy = stack.m_41777_();

        // Drive slots sit first, so they are exactly the range [0, driveSlots).
        int playerFrom = driveSlots;
        if (index < driveSlots) {
            // A stack from a drive slot may go into any player slot.
            if (!m_38903_(stack, playerFrom, f_38839_.size(), false)) return ItemStack.f_41583_;
        } else if (!AkashicReaderBlockEntity.isDrive(stack) || !m_38903_(stack, 0, driveSlots, false)) {
            return ItemStack.f_41583_;
        }

        if (stack.m_41619_()) slot.m_5852_(ItemStack.f_41583_); else slot.m_6654_();
        // An unchanged count means nothing moved, which is signalled by returning an empty stack.
        if (stack.m_41613_() == copy.m_41613_()) return ItemStack.f_41583_;
        slot.m_142406_(player, stack);
        return copy;
    }

    /** One drive per slot. */
    static final class DriveSlot extends SlotItemHandler {
        DriveSlot(IItemHandler handler, int index, int x, int y) {
            super(handler, index, x, y);
        }
        @Override public boolean m_5857_(ItemStack stack) { return AkashicReaderBlockEntity.isDrive(stack); }
        /**
         * A limit of one matches the reader handler's getSlotLimit.
         */
        @Override public int m_6641_() { return 1; }
    }
}
