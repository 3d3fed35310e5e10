/*
 * Vessel window: one drive slot above the player's inventory, the connected store's figures sent
 * as data slots, and buttons that move matter between that store and the drive. On the server a
 * Reading samples MatterStore.at for the vessel's position at most every 20 ticks. Told serves
 * each figure as four int pieces and adds the element choices as bit masks. The client receives
 * these into a SimpleContainerData and rebuilds BigIntegers with figure(). Clicks go through
 * m_6366_: element toggles flip the chosen array, while load and unload move matter, then mark the
 * reading stale.
 */
package com.teldavo.blacktech.content;

import java.math.BigInteger;
import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

/** The vessel's window: the matter in reach, and the drive it hauls it through. */
public class MatterVesselMenu extends AbstractContainerMenu {
    /**
     * Figure indices; figure k fills data slots 4k to 4k+3. With n elements, NUMBERS is 5 + n, so
     * the choice bits start at slot 4(5 + n); for n = 20 that is CHOSEN 100, CHOSEN_PIECES 2 and
     * DATA_SLOTS 102.
     */
    public static final int HELD = 0;
    public static final int SPACE = 1;
    public static final int VESSELS = 2;
    public static final int STORE_SE = 3;
    public static final int STORE_SE_SPACE = 4;
    public static final int FIRST_ELEMENT = 5;
    public static final int NUMBERS = FIRST_ELEMENT + MatterRules.ELEMENTS.length;
    public static final int CHOSEN = NUMBERS * 4;
    /**
     * Rounds up, so a partial last group of 16 elements still gets its own slot; element i sits in
     * slot CHOSEN + i / 16 at bit i % 16.
     */
    public static final int CHOSEN_PIECES =
            (MatterRules.ELEMENTS.length + Short.SIZE - 1) / Short.SIZE;
    public static final int DATA_SLOTS = CHOSEN + CHOSEN_PIECES;

    /**
     * Load pulls matter from the store onto the drive; unload pushes it from the drive into the
     * store.
     */
    public static final int LOAD_BUTTON = 0;
    public static final int UNLOAD_BUTTON = 1;
    /** Buttons from here on toggle the element at {@code button - CHOOSE_FIRST}. */
    public static final int CHOOSE_FIRST = 10;

    /**
     * The drive is menu slot 0, followed by the 27 inventory slots and then the 9 hotbar slots;
     * the quick move code counts on that order.
     */
    public static final int DRIVE_SLOT = 0;
    public static final int DRIVE_X = 206;
    public static final int DRIVE_Y = 178;
    public static final int INVENTORY_X = 8;
    public static final int INVENTORY_Y = 178;
    public static final int HOTBAR_Y = 236;

    private static final int PITCH = 18;
    private static final int COLUMNS = 9;
    private static final int ROWS = 3;

    private final ContainerData data;
    private final ContainerLevelAccess access;
    private final Block block;
    private final MatterVesselBlockEntity vessel;
    /**
     * A one-slot container owned by this menu alone that admits only MatterDriveItem; whatever is
     * left in it is handed back to the player when the menu closes.
     */
    private final Container drive = new SimpleContainer(1) {
        @Override
        public boolean m_7013_(final int slot, final ItemStack stack) {
            return stack.m_41720_() instanceof MatterDriveItem;
        }
    };
    /**
     * This menu's element filter, all false at the start; it is not stored on the vessel and ends
     * with the menu.
     */
    private final boolean[] chosen = new boolean[MatterRules.ELEMENTS.length];

    public MatterVesselMenu(final int id, final Inventory inventory, final MatterVesselBlockEntity vessel) {
        // Live side: data is passed as null, so the private constructor wraps the vessel in a Told
        // over a Reading.
        this(id, inventory, vessel, null,
                ContainerLevelAccess.m_39289_(vessel.m_58904_(), vessel.m_58899_()),
                vessel.m_58900_().m_60734_());
    }

    /** The client side: only the position is sent, the figures follow as data slots. */
    public MatterVesselMenu(final int id, final Inventory inventory, final FriendlyByteBuf data) {
        this(id, inventory, data.m_130135_());
    }

    private MatterVesselMenu(final int id, final Inventory inventory, final BlockPos pos) {
        // With vessel null here, load and unload clicks return false on this side, and everything
        // shown comes only from the synced data.
        this(id, inventory, null, new SimpleContainerData(DATA_SLOTS),
                ContainerLevelAccess.m_39289_(inventory.f_35978_.m_9236_(), pos),
                inventory.f_35978_.m_9236_().m_8055_(pos).m_60734_());
    }

    private MatterVesselMenu(final int id, final Inventory inventory, final MatterVesselBlockEntity vessel,
                             final ContainerData copy, final ContainerLevelAccess access, final Block block) {
        super(BlackTechMatter.VESSEL_MENU.get(), id);
        this.vessel = vessel;
        this.data = copy != null ? copy : new Told(new Reading(vessel));
        m_38886_(this.data, DATA_SLOTS);
        this.access = access;
        this.block = block;
        // Slots are added in a fixed order: the drive first, then three inventory rows and the
        // hotbar.
        this.m_38897_(new Slot(this.drive, DRIVE_SLOT, DRIVE_X, DRIVE_Y) {
            @Override
            public boolean m_5857_(final ItemStack stack) {
                return stack.m_41720_() instanceof MatterDriveItem;
            }
        });
        for (int row = 0; row < ROWS; row++) {
            for (int column = 0; column < COLUMNS; column++) {
                // Main rows use inventory indices 9 to 35; for example row 1, column 2 is index
                // 20, drawn at x 44, y 196.
                this.m_38897_(new Slot(inventory, column + (row * COLUMNS) + COLUMNS,
                        INVENTORY_X + (column * PITCH), INVENTORY_Y + (row * PITCH)));
            }
        }
        for (int column = 0; column < COLUMNS; column++) {
            this.m_38897_(new Slot(inventory, column, INVENTORY_X + (column * PITCH), HOTBAR_Y));
        }
        this.m_38884_(this.data);
    }

    public BigInteger figure(final int which) {
        // Figure which is read from slots 4 * which to 4 * which + 3, rejoined by
        // MachineRules.joined and decoded by DenseRules.uncarried, undoing what Reading packs;
        // SPACE, for example, reads slots 4 to 7.
        final int at = which * 4;
        return DenseRules.uncarried(MachineRules.joined(
                this.data.m_6413_(at), this.data.m_6413_(at + 1), this.data.m_6413_(at + 2), this.data.m_6413_(at + 3)));
    }

    public BigInteger held() {
        return this.figure(HELD);
    }

    public BigInteger space() {
        return this.figure(SPACE);
    }

    public BigInteger left() {
        // Floored at zero, so a store reporting more held than space never shows negative room.
        return this.space().subtract(this.held()).max(BigInteger.ZERO);
    }

    public int vessels() {
        return this.figure(VESSELS).intValue();
    }

    public long se() {
        // Capped at Long.MAX_VALUE before narrowing, since longValue alone would wrap a larger
        // figure.
        return this.figure(STORE_SE).min(java.math.BigInteger.valueOf(Long.MAX_VALUE)).longValue();
    }

    public long seSpace() {
        return this.figure(STORE_SE_SPACE).min(java.math.BigInteger.valueOf(Long.MAX_VALUE)).longValue();
    }

    public BigInteger element(final int element) {
        return this.figure(FIRST_ELEMENT + element);
    }

    public boolean chosen(final int element) {
        // Reads the bit from the synced slots, not the local array, so the client shows the
        // server's choices; element 18 is bit 2 of slot CHOSEN + 1.
        final int piece = this.data.m_6413_(CHOSEN + (element / Short.SIZE));
        return ((piece >> (element % Short.SIZE)) & 1) != 0;
    }

    public ItemStack drive() {
        return this.f_38839_.get(DRIVE_SLOT).m_7993_();
    }

    @Override
    public boolean m_6875_(final Player player) {
        return AbstractContainerMenu.m_38889_(this.access, player, this.block);
    }

    @Override
    public boolean m_6366_(final Player player, final int button) {
        // Toggles run on either side and change only this menu's filter; load and unload then need
        // a vessel in a level, a drive in the slot and a non-empty store in reach, and every
        // failure returns false before the drive is touched.
        if (button >= CHOOSE_FIRST && button < CHOOSE_FIRST + this.chosen.length) {
            this.chosen[button - CHOOSE_FIRST] = !this.chosen[button - CHOOSE_FIRST];
            return true;
        }
        if (this.vessel == null || this.vessel.m_58904_() == null
                || (button != LOAD_BUTTON && button != UNLOAD_BUTTON)) {
            return false;
        }
        final var stack = this.drive.m_8020_(DRIVE_SLOT);
        if (!(stack.m_41720_() instanceof MatterDriveItem item)) {
            return false;
        }
        final var level = this.vessel.m_58904_();
        final var store = MatterStore.at(level, this.vessel.m_58899_());
        if (!store.any()) {
            return false; // nothing in reach, and nothing to be done about it here
        }
        final var onDrive = MatterDriveItem.held(stack);
        if (button == LOAD_BUTTON) {
            // The drive's room is its capacity less what it holds, floored at 0;
            // MatterRules.moving sizes the move from the store's held matter, the room and the
            // filter, and the drive is credited only after store.take succeeds.
            final var room = item.capacity().subtract(MatterRules.total(onDrive)).max(BigInteger.ZERO);
            final var moving = MatterRules.moving(store.held(), room, this.chosen);
            if (MatterRules.total(moving).signum() <= 0 || !store.take(moving)) {
                return false;
            }
            for (int element = 0; element < onDrive.length; element++) {
                onDrive[element] = onDrive[element].add(moving[element]);
            }
        } else {
            // Mirror of loading: the drive's matter is sized against store.room(), and the drive
            // is debited only after store.put accepts.
            final var moving = MatterRules.moving(onDrive, store.room(), this.chosen);
            if (MatterRules.total(moving).signum() <= 0 || !store.put(moving)) {
                return false;
            }
            for (int element = 0; element < onDrive.length; element++) {
                onDrive[element] = onDrive[element].subtract(moving[element]);
            }
        }
        // The updated array is written back onto the stack through MatterDriveItem.hold before the
        // container is marked changed.
        MatterDriveItem.hold(stack, onDrive);
        this.drive.m_6596_();
        // fresh() resets readAt to Long.MIN_VALUE, so the next poll skips the 20-tick wait; only
        // the live side's Told has a Reading to reset.
        if (this.data instanceof Told told) {
            told.fresh(); // show the result at once, not a second later
        }
        this.m_38946_();
        return true;
    }

    /** Serves the chosen elements from the menu itself and every other figure from the reading. */
    private final class Told implements ContainerData {
        private final Reading reading;

        Told(final Reading reading) {
            this.reading = reading;
        }

        void fresh() {
            this.reading.readAt = Long.MIN_VALUE;
        }

        @Override
        public int m_6413_(final int index) {
            // Each slot from CHOSEN packs up to 16 choices: bit b of slot CHOSEN + p is element
            // 16p + b, and the loop stops at the element count so the last piece's spare bits stay
            // 0.
            if (index >= CHOSEN && index < DATA_SLOTS) {
                int piece = 0;
                final int from = (index - CHOSEN) * Short.SIZE;
                for (int bit = 0; bit < Short.SIZE && from + bit < chosen.length; bit++) {
                    if (chosen[from + bit]) {
                        piece |= 1 << bit;
                    }
                }
                return piece;
            }
            // All other indices go to the Reading, which answers 0 outside the figure range.
            return this.reading.get(index);
        }

        @Override
        public void m_8050_(final int index, final int value) {
            // Server to client only.
        }

        @Override
        public int m_6499_() {
            return DATA_SLOTS;
        }
    }

    /**
     * The menu's eyes. Walking the network on every request is costly, so this
     * reads at most once every 20 ticks and serves the figures from memory in between.
     */
    static final class Reading {
        private final MatterVesselBlockEntity vessel;
        private final long[] figures = new long[NUMBERS];
        /**
         * Long.MIN_VALUE means never read, or forced stale by fresh(); read() always treats it as
         * due.
         */
        private long readAt = Long.MIN_VALUE;

        Reading(final MatterVesselBlockEntity vessel) {
            this.vessel = vessel;
        }

        private void read() {
            final var level = this.vessel.m_58904_();
            final long now = level == null ? 0L : level.m_46467_();
            // Returns early while fewer than 20 ticks have passed; a clock earlier than readAt
            // also forces a read, so time going backwards cannot freeze the figures. With no
            // level, now is 0.
            if (this.readAt != Long.MIN_VALUE && now - this.readAt < 20L && now >= this.readAt) {
                return;
            }
            // Stamped before the store is looked at, so a missing or empty store also waits out
            // the 20 ticks with every figure at zero.
            this.readAt = now;
            final var store = level == null ? null : MatterStore.at(level, this.vessel.m_58899_());
            if (store == null || !store.any()) {
                Arrays.fill(this.figures, 0L);
                return;
            }
            final var held = store.held();
            // Each figure is packed by DenseRules.carried into one long; energy is widened to
            // BigInteger first so both kinds share that path.
            this.figures[HELD] = DenseRules.carried(MatterRules.total(held));
            this.figures[SPACE] = DenseRules.carried(store.space());
            this.figures[VESSELS] = store.vessels();
            this.figures[STORE_SE] = DenseRules.carried(java.math.BigInteger.valueOf(store.se()));
            this.figures[STORE_SE_SPACE] = DenseRules.carried(java.math.BigInteger.valueOf(store.seSpace()));
            for (int element = 0; element < MatterRules.ELEMENTS.length; element++) {
                this.figures[FIRST_ELEMENT + element] = DenseRules.carried(held[element]);
            }
        }

        int get(final int index) {
            // Only this call triggers read(), so figures refresh only when the data slots are
            // polled. index / 4 picks the figure and index % 4 the piece MachineRules.piece
            // returns; index 9 is piece 1 of VESSELS.
            if (index < 0 || index >= CHOSEN) {
                return 0;
            }
            this.read();
            return MachineRules.piece(this.figures[index / 4], index % 4);
        }
    }

    @Override
    public ItemStack m_7648_(final Player player, final int index) {
        // Shift-click path: from the drive slot the stack may go to any player slot, while from
        // the player only a MatterDriveItem moves, into slot 0; anything else is refused with an
        // empty stack.
        final var slot = this.f_38839_.get(index);
        if (!slot.m_6657_()) {
            return ItemStack.f_41583_;
        }
        final var stack = slot.m_7993_();
        final var copy = stack.m_41777_();
        // m_38903_ is handed ranges from this bound: 1 up to total for the player slots, or 0 up
        // to 1 for the drive alone.
        final int drive = 1;
        final int total = this.f_38839_.size();
        if (index == DRIVE_SLOT) {
            if (!this.m_38903_(stack, drive, total, false)) {
                return ItemStack.f_41583_;
            }
        } else if (stack.m_41720_() instanceof MatterDriveItem) {
            if (!this.m_38903_(stack, DRIVE_SLOT, drive, false)) {
                return ItemStack.f_41583_;
            }
        } else {
            return ItemStack.f_41583_;
        }
        if (stack.m_41619_()) {
            slot.m_269060_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }
        // An unchanged count means nothing moved, and the empty return reports that.
        if (stack.m_41613_() == copy.m_41613_()) {
            return ItemStack.f_41583_;
        }
        slot.m_142406_(player, stack);
        return copy;
    }

    @Override
    public void m_6877_(final Player player) {
        super.m_6877_(player);
        // The drive container belongs to this menu alone, so m_150411_ hands its content back to
        // the player on closing; the m_5776_ check keeps that to one side.
        if (!player.m_9236_().m_5776_()) {
            this.m_150411_(player, this.drive);
        }
    }
}
