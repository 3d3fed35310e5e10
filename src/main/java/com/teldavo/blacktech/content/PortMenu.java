/*
 * Builds the item port's menu in two ways. On the server it is built from the live block entity,
 * whose readout and buffer back the data and slots, with port::m_6596_ as the slot change
 * callback. On the client it is built from a position read off the network buffer, with a fresh
 * 30-entry data array that sync fills, and it uses the client-side block entity's buffer when one
 * is there. Both ways lay out at most ten buffer slots through addBuffer. The status lamp and
 * status line both read the port's own code from data slot 24 and map it through PortRules.
 */
package com.teldavo.blacktech.content;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;

/**
 * The menu behind the item teleporter.
 *
 * On the server it is built from the port block entity, with its buffer and live readout; on the
 * client it is built from the position sent along, with the readout filled in by data sync.
 *
 * It shows up to ten buffer slots, whose items shift-click into the player's inventory, and the
 * untune button.
 */
public class PortMenu extends MachineMenu {

    /** Button id: untune the linked port. */
    public static final int UNTUNE_BUTTON = 13;

    /** Buffer grid layout: five columns, 18 pixels between slots. */
    public static final int BUFFER_COLUMNS = 5;
    public static final int BUFFER_X = 44;
    public static final int BUFFER_Y = 122;
    public static final int BUFFER_PITCH = 18;

    /** The most buffer slots any grade shows — two five-wide rows. */
    public static final int MOST_SLOTS = 10;

    /**
     * The same data object handed to the superclass, kept here so told() and statusLine() read the
     * values that sync writes.
     */
    private final ContainerData numbers;
    /** Where the port stands. */
    private final BlockPos pos;
    /**
     * Set only by the server constructor; the client constructor leaves it null, so the untune
     * button can only act on the server.
     */
    private final @Nullable ItemPortBlockEntity port;
    /**
     * How many buffer slots addBuffer actually added, never more than MOST_SLOTS.
     */
    private final int buffered;

    /** Server constructor. The port comes off the block; the data slots are live. */
    public PortMenu(int containerId, Inventory inv, ItemPortBlockEntity port) {
        super(BlackTechConveyors.PORT_MENU.get(), containerId, inv, null, null, NOTHING_TO_SAVE,
                port.readout(),
                ContainerLevelAccess.m_39289_(port.m_58904_(), port.m_58899_()),
                port.m_58900_().m_60734_(), false);
        this.numbers = port.readout();
        this.pos = port.m_58899_();
        this.port = port;
        // Port edits made through these slots call port::m_6596_.
        this.buffered = addBuffer(port.buffer(), port::m_6596_);
    }

    /** Client receipt. The port's position rides along in the buf. */
    public PortMenu(int containerId, Inventory inv, FriendlyByteBuf buf) {
        // Hands the position read from the buf on to the position constructor.
        this(containerId, inv, buf.m_130135_());
    }

    /** Client constructor: the readout starts empty and is filled by sync. */
    private PortMenu(int containerId, Inventory inv, BlockPos pos) {
        // The array is created here and passed down so that one and the same instance reaches both
        // the superclass and the numbers field; a chained constructor call cannot keep a local of
        // its own.
        this(containerId, inv, pos, new SimpleContainerData(30));
    }

    private PortMenu(int containerId, Inventory inv, BlockPos pos, SimpleContainerData numbers) {
        super(BlackTechConveyors.PORT_MENU.get(), containerId, inv, null, null, NOTHING_TO_SAVE,
                numbers,
                ContainerLevelAccess.m_39289_(inv.f_35978_.m_9236_(), pos),
                inv.f_35978_.m_9236_().m_8055_(pos).m_60734_(), false);
        this.numbers = numbers;
        this.pos = pos;
        this.port = null;
        // The client has no block entity to notify, so slot changes run NOTHING_TO_SAVE.
        this.buffered = addBuffer(bufferAt(inv, pos), NOTHING_TO_SAVE);
    }

    /** The port's buffer at {@code pos}, or a smallest-grade stand-in when there is no port there. */
    private static IItemHandler bufferAt(Inventory inv, BlockPos pos) {
        // When the client world already holds the port's block entity, its buffer sizes the grid
        // just as the server's does; otherwise a two-slot handler (SLOTS[0]) stands in.
        BlockEntity be = inv.f_35978_.m_9236_().m_7702_(pos);
        return be instanceof ItemPortBlockEntity p
                ? p.buffer()
                : new ItemStackHandler(PortRules.SLOTS[0]);
    }

    private int addBuffer(IItemHandler handler, Runnable onChange) {
        // Caps the grid at ten, so a larger handler still shows only two rows.
        int slots = Math.min(MOST_SLOTS, handler.getSlots());
        for (int i = 0; i < slots; i++) {
            // Slot i goes to column i % 5 and row i / 5. For example, slot 7 lands at x = 44 + 2 *
            // 18 = 80 and y = 122 + 1 * 18 = 140.
            m_38897_(new MachineSlot(handler, i,
                    BUFFER_X + (i % BUFFER_COLUMNS) * BUFFER_PITCH,
                    BUFFER_Y + (i / BUFFER_COLUMNS) * BUFFER_PITCH, onChange));
        }
        return slots;
    }

    /** Where the port stands. */
    @Override
    public BlockPos pos() {
        return pos;
    }

    /** The bound port, or {@code null} on the client. */
    @Nullable ItemPortBlockEntity port() {
        return port;
    }

    public int buffered() { return buffered; }

    @Override public String machine() { return "item_teleporter"; }
    @Override public String upperUnit() { return "forge_energy"; }
    @Override public String lowerUnit() { return null; }

    /** The port's own status code, as synced in data slot 24. */
    public final int told() {
        // Raw port code, such as 722 for sending, before it is folded for the lamp.
        return numbers.m_6413_(24);
    }

    @Override
    public int status() {
        // Port codes become lamp values here. For example, 725 gives 9, and 720, 721 and 724 give
        // 0.
        int lamp = PortRules.lampStatus(told());
        // Any value outside MachineMenu.STATUS_WORDS falls back to 0, so the lookup by index stays
        // in range.
        return lamp >= 0 && lamp < MachineMenu.STATUS_WORDS.length ? lamp : 0;
    }

    /**
     * The port's own status line, with the numbers in data slots 4 and 5 as its arguments; codes
     * without a port word fall back to the machine line.
     */
    @Override
    public Component statusLine() {
        // A null word means the code is not in the 720 to 726 block, and the generic machine line
        // is used instead.
        String word = PortRules.statusWord(told());
        if (word == null) {
            return super.statusLine();
        }
        // The two synced numbers fill the translation's argument placeholders in order, slot 4
        // first.
        return Component.m_237110_("status.teldavo_black_tech." + word,
                new Object[] { figure(number(4)), figure(number(5)) });
    }

    @Override
    public boolean m_6366_(Player player, int id) {
        if (id == UNTUNE_BUTTON) {
            // On the client port is null, so this branch is only taken on the server, and only
            // when the m_58901_ check is false.
            if (port != null && !port.m_58901_()) {
                port.untune();
                return true;
            }
            // An untune press with no usable port is consumed here and never reaches the
            // superclass.
            return false;
        }
        return super.m_6366_(player, id);
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        // Indexes outside the menu's slot list are ignored rather than looked up.
        if (index < 0 || index >= this.f_38839_.size()) {
            return ItemStack.f_41583_;
        }
        Slot slot = this.f_38839_.get(index);
        if (!slot.m_6657_()) {
            return ItemStack.f_41583_;
        }
        // Works on a copy so that the slot is left untouched when nothing fits.
        ItemStack copy = slot.m_7993_().m_41777_();
        int before = copy.m_41613_();
        player.m_150109_().m_36054_(copy);
        // An unchanged count means the inventory took none of the stack, so the slot is left as it
        // was.
        if (copy.m_41613_() == before) {
            return ItemStack.f_41583_;
        }
        // Writes back whatever is left over, or empty when the whole stack moved; for example, 64
        // offered with 40 taken leaves 24 in the slot.
        slot.m_5852_(copy.m_41619_() ? ItemStack.f_41583_ : copy);
        slot.m_6654_();
        // Every path returns the empty stack, whether or not anything moved.
        return ItemStack.f_41583_;
    }
}
