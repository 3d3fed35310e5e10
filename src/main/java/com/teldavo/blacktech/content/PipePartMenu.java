/*
 * Lets a player edit the part fitted to one side of an item pipe: its one or two filter stacks,
 * its mode and its priority. open runs on the server and sends the pipe position, face index, kind
 * and grade. The client constructor reads these back in the same order and builds a local
 * container and data array, which the menu sync then fills. On the server, the slots and data read
 * the live part through PartFilters and PartData, so changes land in the pipe directly. Mode and
 * priority change only through m_6366_, which finds the part again on each click and marks the
 * pipe changed.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkHooks;

/**
 * The menu of a part fitted to one side of an item pipe: its filter slots, its mode and its
 * priority, above the player's inventory.
 */
public class PipePartMenu extends AbstractContainerMenu {

    public static final int WIDTH = 176;
    public static final int HEIGHT = 166;

    public static final int LINE_Y = 18;

    public static final int FILTER_X = 8;
    public static final int FILTER_Y = 34;
    /** The second filter slot, one slot row below the first. */
    public static final int OUT_FILTER_Y = 56;
    public static final int LABEL_X = FILTER_X + 22;

    public static final int REDSTONE_X = 96;
    public static final int REDSTONE_Y = 32;
    public static final int REDSTONE_WIDTH = 3 * 24;

    public static final int BUTTON_HEIGHT = 14;

    public static final int PRIORITY_Y = 54;
    public static final int LOWER_X = 96;
    public static final int HIGHER_X = 154;
    public static final int STEP_WIDTH = 14;

    public static final int INVENTORY_Y = 84;
    public static final int PITCH = 18;

    /** Squared distance within which the menu stays open. */
    private static final double NEAR = 8 * 8;

    /** Where each datum of the part sits in {@link #data}. */
    public static final int MODE = 0;
    public static final int PRIORITY = 1;
    public static final int DATA_SLOTS = 2;

    /** The button ids this menu understands. */
    public static final int MODE_BUTTON = 0;
    public static final int LOWER = 1;
    public static final int HIGHER = 2;

    private final BlockPos pos;
    private final Direction face;
    private final int kind;
    private final int grade;
    private final Level level;
    private final ContainerData data;
    private final int filters;

    PipePartMenu(int id, Inventory inventory, ItemPipeBlockEntity pipe, Direction face) {
        // Needs a part on that face, since kind and grade are read from it; open builds this menu
        // only after finding one.
        this(id, inventory, pipe.m_58899_(), face,
                pipe.part(face).kind, pipe.part(face).grade,
                new PartFilters(pipe, face), new PartData(pipe, face));
    }

    /** The client side, built from what {@link #open} wrote. */
    public PipePartMenu(int id, Inventory inventory, FriendlyByteBuf buffer) {
        // Reads in the order open writes: position, face index, then kind and grade as var-ints. A
        // change to one side needs the same change on the other.
        this(id, inventory, buffer.m_130135_(), Direction.m_122376_(buffer.m_130242_()), buffer.m_130242_(), buffer.m_130242_());
    }

    private PipePartMenu(int id, Inventory inventory, BlockPos pos, Direction face, int kind, int grade) {
        // The client has no part, so its slots and data start empty and are filled by the menu
        // sync from the server.
        this(id, inventory, pos, face, kind, grade, new SimpleContainer(filterSlots(kind)), new SimpleContainerData(DATA_SLOTS));
    }

    private PipePartMenu(int id, Inventory inventory, BlockPos pos, Direction face, int kind, int grade, Container shown, ContainerData data) {
        super(BlackTechLogistics.PART_MENU.get(), id);
        this.pos = pos;
        this.face = face;
        this.kind = kind;
        this.grade = grade;
        // level is taken from the player, so it is the client level on the client; part() and
        // m_6875_ use it to tell the two sides apart.
        this.level = inventory.f_35978_.m_9236_();
        this.data = data;
        this.filters = filterSlots(kind);
        // Fails early if data has fewer than DATA_SLOTS entries, before any slot is added.
        m_38886_(data, DATA_SLOTS);

        // m_7648_ depends on the slot order: filter slots take indices 0 to filters - 1, followed
        // by 27 inventory slots and then 9 hotbar slots.
        m_38897_(new FilterSlot(shown, 0, FILTER_X, FILTER_Y));
        if (filters > 1) {
            m_38897_(new FilterSlot(shown, 1, FILTER_X, OUT_FILTER_Y));
        }
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Covers inventory slots 9 to 35 in three rows of nine. For example, row 2, column
                // 8 is inventory slot 35 at (152, 120).
                m_38897_(new Slot(inventory, 9 + row * 9 + col, 8 + col * 18, INVENTORY_Y + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            // The hotbar is inventory slots 0 to 8, placed 58 pixels below the top inventory row
            // at y 142.
            m_38897_(new Slot(inventory, col, 8 + col * 18, 58 + INVENTORY_Y));
        }

        // Registers the data for syncing, so mode and priority reach the client screen.
        m_38884_(data);
    }

    /** How many filter slots a part of this kind has: two for kind 3, one otherwise. */
    public static int filterSlots(int kind) {
        return kind == 3 ? 2 : 1;
    }

    static void open(ServerPlayer player, ItemPipeBlockEntity pipe, Direction face) {
        PipePart part = pipe.part(face);
        // There is nothing to open when the side has no part.
        if (part == null) {
            return;
        }
        // An item of the part's kind and grade is built only to borrow its name as the menu title.
        ItemStack named = new ItemStack(BlackTechLogistics.partItem(part.kind, part.grade));
        BlockPos pos = pipe.m_58899_();
        NetworkHooks.openScreen(player,
                new SimpleMenuProvider((id, inventory, who) -> new PipePartMenu(id, inventory, pipe, face), named.m_41786_()),
                buffer -> {
                    buffer.m_130064_(pos);
                    buffer.m_130130_(face.m_122411_());
                    buffer.m_130130_(part.kind);
                    buffer.m_130130_(part.grade);
                });
    }

    public int kind() {
        return kind;
    }

    public int grade() {
        return grade;
    }

    public int mode() {
        // floorMod keeps the shown mode in 0 to 2 even for a synced value outside that range; for
        // example, 5 shows as 2.
        return Math.floorMod(data.m_6413_(MODE), 3);
    }

    public int priority() {
        // The value is narrowed to short, so a stored 40000, for example, reads as -25536.
        return (short) data.m_6413_(PRIORITY);
    }

    public int filters() {
        return filters;
    }

    /** The part this menu edits, on the server only; {@code null} if it is gone or changed kind. */
    private PipePart part() {
        // Only the server edits the part, and only while the pipe's position is loaded; the client
        // always gets null here.
        if (level == null || level.m_5776_() || !level.m_46749_(pos)) {
            return null;
        }
        if (!(level.m_7702_(pos) instanceof ItemPipeBlockEntity pipe)) {
            return null;
        }
        PipePart part = pipe.part(face);
        // If a part of a different kind was fitted after the menu opened, it is not this menu's
        // part and is left alone.
        return part != null && part.kind == kind ? part : null;
    }

    @Override
    public boolean m_6875_(Player player) {
        if (level != null && !level.m_5776_()) {
            // On the server the menu stays open only while the part remains and the player is
            // within 8 blocks of the pipe's centre (64 squared). The client never closes it on its
            // own.
            return part() != null && player.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5) <= NEAR;
        }
        return true;
    }

    @Override
    public boolean m_6366_(Player player, int id) {
        PipePart part = part();
        if (part == null) {
            return false;
        }
        switch (id) {
            // Mode advances through ItemRules.nextMode, and priority moves one step down or up
            // through ItemRules.stepped.
            case MODE_BUTTON -> part.mode = ItemRules.nextMode(part.mode);
            case LOWER -> part.priority = ItemRules.stepped(part.priority, -1);
            case HIGHER -> part.priority = ItemRules.stepped(part.priority, 1);
            default -> {
                return false;
            }
        }
        // Marks the pipe changed so the edited part gets saved.
        if (level.m_7702_(pos) instanceof ItemPipeBlockEntity pipe) {
            pipe.m_6596_();
        }
        return true;
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        // An index outside the slot list moves nothing.
        if (index < 0 || index >= f_38839_.size()) {
            return ItemStack.f_41583_;
        }
        Slot slot = f_38839_.get(index);
        if (!slot.m_6657_()) {
            return ItemStack.f_41583_;
        }
        ItemStack held = slot.m_7993_();
        ItemStack copy = held.m_41777_();
        // Indices below filters are the filter slots, following the order the constructor adds
        // them.
        if (index < filters) {
            // Out of a filter slot: there is nowhere to put it but the player's inventory.
            if (!m_38903_(held, filters, f_38839_.size(), false)) {
                return ItemStack.f_41583_;
            }
        } else {
            // Into the first empty filter slot that accepts it.
            boolean placed = false;
            // Only an empty slot that accepts the stack is tried, so a second filter never
            // replaces the first. The loop stops at the first slot that takes it.
            for (int filter = 0; filter < filters && !placed; filter++) {
                Slot list = f_38839_.get(filter);
                if (!list.m_6657_() && list.m_5857_(held)) {
                    placed = m_38903_(held, filter, filter + 1, false);
                }
            }
            if (!placed) {
                return ItemStack.f_41583_;
            }
        }
        // The source slot is cleared if the move emptied it; otherwise it is only marked changed.
        if (held.m_41619_()) {
            slot.m_5852_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }
        // Returning an empty stack when nothing moved ends the repeated shift-click move.
        if (held.m_41613_() == copy.m_41613_()) {
            return ItemStack.f_41583_;
        }
        slot.m_142406_(player, held);
        return copy;
    }

    /** A slot that takes only filters, one at a time. */
    static final class FilterSlot extends Slot {

        FilterSlot(Container container, int index, int x, int y) {
            super(container, index, x, y);
        }

        @Override
        public boolean m_5857_(ItemStack stack) {
            return ItemFilters.isFilter(stack);
        }

        @Override
        public int m_6641_() {
            // Each filter slot holds one filter.
            return 1;
        }
    }

    /** The filters a part holds, as a Container: the only shape a Slot understands. */
    static final class PartFilters implements Container {

        private final ItemPipeBlockEntity pipe;
        private final Direction face;

        PartFilters(ItemPipeBlockEntity pipe, Direction face) {
            this.pipe = pipe;
            this.face = face;
        }

        private ItemFilters.Read read(int slot) {
            PipePart part = pipe.part(face);
            if (part == null) {
                return null;
            }
            // Slot 1 maps to the out filter only for kind 3. Any other slot, and slot 1 on other
            // kinds, has no filter and reads as empty.
            return slot == 0 ? part.filter : slot == 1 && part.kind == 3 ? part.outFilter : null;
        }

        @Override
        public int m_6643_() {
            PipePart part = pipe.part(face);
            // When the part is gone, one slot is still reported, and it reads as empty.
            return part == null ? 1 : filterSlots(part.kind);
        }

        @Override
        public boolean m_7983_() {
            for (int slot = 0; slot < m_6643_(); slot++) {
                if (!m_8020_(slot).m_41619_()) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public ItemStack m_8020_(int slot) {
            ItemFilters.Read read = read(slot);
            return read == null ? ItemStack.f_41583_ : read.stack();
        }

        @Override
        public ItemStack m_7407_(int slot, int amount) {
            ItemFilters.Read read = read(slot);
            // The whole filter comes out whatever the amount, since a slot holds at most one.
            if (read == null || read.stack().m_41619_() || amount <= 0) {
                return ItemStack.f_41583_;
            }
            ItemStack out = read.stack().m_41777_();
            read.set(ItemStack.f_41583_);
            m_6596_();
            return out;
        }

        @Override
        public ItemStack m_8016_(int slot) {
            // Goes through m_7407_, so even this removal marks the pipe changed.
            return m_7407_(slot, 1);
        }

        @Override
        public void m_6836_(int slot, ItemStack stack) {
            ItemFilters.Read read = read(slot);
            if (read == null) {
                return;
            }
            read.set(stack);
            // Every change is passed on to the pipe so it gets saved.
            m_6596_();
        }

        @Override
        public void m_6596_() {
            pipe.m_6596_();
        }

        @Override
        public boolean m_6542_(Player player) {
            // Valid while the pipe block entity is not removed and the side still has a part.
            return !pipe.m_58901_() && pipe.part(face) != null;
        }

        @Override
        public void m_6211_() {
            // Clears through m_6836_, so each cleared filter also marks the pipe changed.
            for (int slot = 0; slot < m_6643_(); slot++) {
                m_6836_(slot, ItemStack.f_41583_);
            }
        }
    }

    /** The part's mode and priority, read live so the menu can sync them to the client. */
    static final class PartData implements ContainerData {

        private final ItemPipeBlockEntity pipe;
        private final Direction face;

        PartData(ItemPipeBlockEntity pipe, Direction face) {
            this.pipe = pipe;
            this.face = face;
        }

        @Override
        public int m_6413_(int id) {
            // Reads the part on every call, so the synced values follow later edits. With no part,
            // both values read 0.
            PipePart part = pipe.part(face);
            if (part == null) {
                return 0;
            }
            return switch (id) {
                case MODE -> part.mode;
                case PRIORITY -> part.priority;
                default -> 0;
            };
        }

        @Override
        public void m_8050_(int id, int value) {
            // Read-only: the server changes the part through button clicks.
        }

        @Override
        public int m_6499_() {
            return DATA_SLOTS;
        }
    }
}
