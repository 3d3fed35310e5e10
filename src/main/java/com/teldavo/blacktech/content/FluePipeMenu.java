/*
 * Carries a flue pipe's report from server to client through int data slots. On the server, the
 * data source slices a cached long array from FluePipeBlockEntity.read into four pieces per number
 * and answers the last slot with the live closed mask. On the client, a SimpleContainerData
 * receives the slots and number joins the pieces back. The cache is refreshed every 20 sync calls
 * and right after a side toggle. The layout constants place four text lines, the list of ends and
 * two rows of three toggles.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

/**
 * The flue pipe's screen: the pipe's report, each number split across four data slots
 * ({@link MachineRules}), then one slot for the closed sides.
 */
public class FluePipeMenu extends AbstractContainerMenu {

    public static final int WIDTH = 240;
    public static final int LINE_X = 8;
    public static final int LINE_Y = 18;
    public static final int LINE_PITCH = 10;
    /**
     * With four lines, ENDS_Y is 18 + 10*4 + 2 = 60, the list starts at 72 and the toggles at 72 +
     * 100 + 6 = 178.
     */
    public static final int LINES = 4;

    /** The line under the four, where the ends are counted. */
    public static final int ENDS_Y = LINE_Y + LINE_PITCH * LINES + 2;

    public static final int LIST_Y = ENDS_Y + 12;
    public static final int LIST_HEIGHT = 100;

    /** Where the side toggles start, under the list of ends. */
    public static final int TOGGLE_Y = LIST_Y + LIST_HEIGHT + 6;
    public static final int TOGGLE_WIDTH = 70;
    public static final int TOGGLE_HEIGHT = 14;
    public static final int TOGGLE_GAP = 6;
    public static final int TOGGLE_COLUMNS = 3;

    /**
     * Two toggle rows plus spacing: 178 + 28 + 6 + 8 = 220.
     */
    public static final int HEIGHT = TOGGLE_Y + TOGGLE_HEIGHT * 2 + 6 + 8;

    /** The squared distance a player may stand from the pipe. */
    private static final double NEAR = 64;

    /** The numbers, four data slots to each, in the order {@link FluePipeBlockEntity#read}
     *  writes them. */
    public static final int PIPES = 0;
    public static final int LOWEST = 1;
    public static final int RATE = 2;
    public static final int EFFICIENCY = 3;
    public static final int GENERATORS = 4;
    public static final int ENDS = 5;
    public static final int OPEN = 6;
    public static final int CARRIED = 7;
    public static final int GIVEN = 8;
    public static final int SOOT = 9;
    public static final int SMOKE = 10;
    public static final int RAW = 11;

    /** Where the shown ends start, {@link #END_FIGURES} numbers each: the packed place,
     *  the block's id and the amount taken. */
    public static final int FIGURES = RAW + 1;

    public static final int END_PLACE = 0;
    public static final int END_BLOCK = 1;
    public static final int END_TOOK = 2;
    public static final int END_FIGURES = 3;

    /**
     * Twelve report numbers plus ten ends of three figures gives 42 numbers, which take 168 data
     * slots.
     */
    public static final int NUMBERS = FIGURES + 10 * END_FIGURES;

    /** The closed sides, one bit each, in the slot after all the numbers. */
    public static final int CLOSED = NUMBERS * 4;

    /**
     * 169 slots in all; the last one is CLOSED at index 168.
     */
    public static final int DATA_SLOTS = CLOSED + 1;

    private final BlockPos pos;
    private final Level level;
    private final ContainerData data;
    /** Null on the client. */
    private final FluePipeBlockEntity pipe;

    /** Server copy of the pipe's report, read again every 20 ticks. */
    private long[] read;
    /**
     * Counts sync calls modulo 20, and a zero triggers a re-read.
     */
    private int clock;

    /** Server side, opened on the pipe. */
    public FluePipeMenu(int id, Inventory inventory, FluePipeBlockEntity pipe) {
        super(BlackTechFumes.FLUE_PIPE_MENU.get(), id);
        this.pos = pipe.m_58899_();
        this.level = inventory.f_35978_.m_9236_();
        this.pipe = pipe;
        // Read once here so the first sync already holds the report.
        this.read = pipe.read();
        this.data = new ContainerData() {
            @Override
            public int m_6413_(int index) {
                // The closed slot is answered live, not from the cached report, so a toggle shows
                // at the next sync.
                if (index == CLOSED) {
                    return pipe.closed();
                }
                // Any other out-of-range index reads 0.
                if (index < 0 || index >= CLOSED) {
                    return 0;
                }
                // index / 4 picks the number and index % 4 the piece: slot 9 is piece 1 of number
                // 2, RATE.
                return MachineRules.piece(read[index / 4], index % 4);
            }

            // Writes are ignored, so values only flow from this source outward.
            @Override
            public void m_8050_(int index, int value) {
            }

            @Override
            public int m_6499_() {
                return DATA_SLOTS;
            }
        };
        m_38884_(data);
    }

    /** Client side, with the pipe's position read from the buffer. */
    public FluePipeMenu(int id, Inventory inventory, FriendlyByteBuf data) {
        super(BlackTechFumes.FLUE_PIPE_MENU.get(), id);
        // The opener's buffer must start with the pipe's position.
        this.pos = data.m_130135_();
        this.level = inventory.f_35978_.m_9236_();
        this.pipe = null;
        this.read = new long[NUMBERS];
        this.data = new SimpleContainerData(DATA_SLOTS);
        // Fails if the data holds fewer than DATA_SLOTS slots; synced values arrive into this
        // container.
        m_38886_(this.data, DATA_SLOTS);
        m_38884_(this.data);
    }

    /** On the server, reads the pipe again every 20 ticks before syncing. */
    @Override
    public void m_38946_() {
        // Only the server menu has a pipe, and once that pipe is removed the last report stays as
        // it is.
        if (pipe != null && !pipe.m_58901_()) {
            // Advanced on every sync call, so with one call per tick the report is at most 20
            // ticks old.
            clock = (clock + 1) % 20;
            if (clock == 0) {
                read = pipe.read();
            }
        }
        // The superclass then sends the changed slots, including the pieces of a fresh report.
        super.m_38946_();
    }

    /** One number, back from its four data slots. */
    public long number(int which) {
        // Number n sits in slots 4n to 4n+3, so EFFICIENCY (3) is joined from slots 12 to 15.
        int at = which * 4;
        return MachineRules.joined(data.m_6413_(at), data.m_6413_(at + 1),
                data.m_6413_(at + 2), data.m_6413_(at + 3));
    }

    /** One figure of one shown end. */
    public long end(int shown, int figure) {
        // For shown end 1, the TOOK figure is number 12 + 1*3 + 2 = 17.
        return number(FIGURES + shown * END_FIGURES + figure);
    }

    public int endsShown() {
        // Clamped to 0..10 because only ten ends are listed while ENDS counts them all; a count of
        // 14 shows 10.
        return (int) Math.max(0, Math.min(10L, number(ENDS)));
    }

    /** The end's block. */
    public Block endBlock(int shown) {
        // The id is the block registry's numeric id, as written by read.
        return BuiltInRegistries.f_256975_.m_7942_((int) end(shown, END_BLOCK));
    }

    public int closed() {
        // Masked the same way as when the block entity loads.
        return FumeRules.mask(data.m_6413_(CLOSED));
    }

    public BlockPos pos() {
        return pos;
    }

    /** The lowest grade on the run, named. */
    public Component gradeName() {
        // Undoes the +1 from read, so a stored 0 means no pipe grade.
        long lowest = number(LOWEST) - 1;
        if (lowest < 0) {
            return Component.m_237115_("flue_pipe.teldavo_black_tech.grade.none");
        }
        return Component.m_237115_("flue_pipe.teldavo_black_tech.grade." + MachineGrades.word((int) lowest));
    }

    @Override
    public boolean m_6875_(Player player) {
        // A null level also keeps the menu open from here.
        if (level == null || level.m_5776_()) {
            return true; // the client has no block entity to check
        }
        // Closes the server menu when the pipe is removed, when another entity stands at its
        // position, or when the player is more than 8 blocks from its centre (squared distance
        // 64).
        return pipe != null && !pipe.m_58901_()
                && level.m_7702_(pos) == pipe
                && player.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5) <= NEAR;
    }

    /**
     * Buttons 0 to 5 toggle a side; the report is read again at once.
     */
    @Override
    public boolean m_6366_(Player player, int button) {
        // The client menu has no pipe, so clicks act only on the server; other button ids are
        // refused.
        if (pipe == null || button < 0 || button >= 6) {
            return false;
        }
        pipe.toggle(button);
        // Re-read at once so the next sync shows the effect of the toggle instead of waiting for
        // the 20-tick clock.
        read = pipe.read();
        return true;
    }

    /** No slots - nothing to shift-click. */
    @Override
    public ItemStack m_7648_(Player player, int index) {
        return ItemStack.f_41583_;
    }
}
