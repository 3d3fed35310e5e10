/*
 * Builds the container behind every machine window. The constructor lays out up to two machine
 * slots, then the 36 player inventory slots, and registers thirty synced integers. Subclasses name
 * the machine and its bar units, while the getters here read meters, status, redstone, sides,
 * heaven reach and overclock back out of those integers and turn them into tooltip lines. Button
 * presses reach the data only when it is a MachineReadout. Figures are formatted through two
 * thread-local flags that shortly and exactly set around a line, and shift-clicks follow a table
 * from ShiftRules that is built once per menu.
 */
package com.teldavo.blacktech.content;

import java.math.BigInteger;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.items.SlotItemHandler;

/**
 * The window over any machine: an optional input slot and output slot, the player's inventory,
 * and the synced data slots its lines are read from.
 */
public abstract class MachineMenu extends AbstractContainerMenu implements MachineWindow {
    // Meter indices for number(): each meter goes across four data slots, starting at index * 4.
    /** Upper meter. */
    public static final int UPPER = 0;
    /** Upper meter's ceiling. */
    public static final int UPPER_CAPACITY = 1;
    /** Lower meter. */
    public static final int LOWER = 2;
    /** Lower meter's ceiling. */
    public static final int LOWER_CAPACITY = 3;
    /** The status line's two figures. */
    public static final int FIGURE_A = 4;
    /**
     * Second figure of the status line, passed to it as its second argument.
     */
    public static final int FIGURE_B = 5;
    /** How many meters there are. */
    public static final int NUMBERS = 6;
    // Single data slots.
    /** Index into {@link #STATUS_WORDS}. */
    public static final int STATUS = 24;
    /** The machine's redstone mode. */
    public static final int REDSTONE = 25;
    /** The machine's per-face modes, packed ({@link MachineSides}), one slot per kind. */
    public static final int SIDES_ITEMS = 26;
    /**
     * sidesPacked reads this slot for kind 1 and SIDES_ITEMS for any other kind.
     */
    public static final int SIDES_ENERGY = 27;
    /** The machine's heaven reach ({@link HeavenTier}). */
    public static final int HEAVEN = 28;
    /** What the machine tells about overclocking ({@link OverclockRules}). */
    public static final int OVERCLOCK = 29;
    /**
     * Six meters of four slots each fill slots 0 to 23, and the single slots take 24 to 29, so
     * thirty in all; the constructor checks that the data holds at least this many.
     */
    public static final int DATA_SLOTS = 30;

    /** The redstone button's id. */
    public static final int REDSTONE_BUTTON = 0;
    /** The first of twelve face buttons: six faces for items, then six for energy. */
    public static final int FACE_BUTTON_FIRST = 1;
    /**
     * Face buttons run from 1 to 12; faceButtonKind and faceButtonFace return -1 for anything
     * outside that range.
     */
    public static final int FACE_BUTTONS = 12;
    /** The overclocking button's id. */
    public static final int OVERCLOCK_BUTTON = -1;

    /** Every status line, indexed by the {@link #STATUS} data slot. */
    public static final String[] STATUS_WORDS = {"idle", "unwinding", "condensing", "crystallising", "gathering",
            "night", "no_sky", "full", "grinding", "no_power", "burning", "flowing", "smelting", "off", "boiling",
            "no_water", "no_heavens", "drawing", "no_twin", "charging", "ready", "short", "forging", "no_ise",
            "too_few", "sunlit", "starlit", "ring_second_focus", "ring_too_few", "ring_too_many", "ring_past_reach",
            "ring_broken", "ring_branched", "ring_scattered", "ring_open", "sending", "receiving", "no_anchor",
            "feeding_alchemy", "feeding_refining", "feeding_plate", "vein_near", "nothing_to_feed", "fed_full", "no_se",
            "feeding_alchemy_stones", "feeding_refining_stones", "feeding_plate_stones", "stone_too_large", "no_frame",
            "no_reactor", "stone_charging", "waiting_power", "binding", "too_bright", "steadying", "no_raw",
            "front_full", "spirit_flowing", "strained", "cracked", "split", "glowing", "fuse_lit", "giving_raw",
            "se_charging", "emitting_fe", "emitting_se", "emitting_raw_se", "emitting_ise", "none_in_reach",
            "emitter_empty", "transforming", "emitter_short", "emitter_off", "holo_projecting", "holo_no_baseline",
            "holo_too_many", "holo_no_fe", "holo_no_se", "grid_watching", "grid_short", "grid_empty", "refining_fume",
            "no_fume", "fume_to_fe", "chamber_empty", "chamber_resting", "chamber_shut", "chamber_capped",
            "chamber_no_stones", "chamber_feeding", "chamber_not_whole"};

    /** Every redstone mode, spoken. */
    public static final String[] REDSTONE_WORDS = {"always", "with_signal", "without_signal"};

    /** A side's three modes, spoken. */
    public static final String[] SIDE_WORDS = {"none", "in", "out"};
    /** The kinds a side can be set on, spoken. */
    public static final String[] KIND_WORDS = {"items", "energy"};
    /** The faces, spoken. */
    public static final String[] FACE_WORDS = {"down", "up", "north", "south", "west", "east"};

    /**
     * Unit names also end translation keys, as in bar.teldavo_black_tech.forge_energy built by
     * barLine.
     */
    public static final String SPIRITUAL_ENERGY = "spiritual_energy";
    public static final String FORGE_ENERGY = "forge_energy";
    public static final String IMMORTAL_SPIRITUAL_ENERGY = "immortal_spiritual_energy";
    public static final String FUEL = "fuel";
    public static final String PROGRESS = "progress";
    public static final String FLUID = "fluid";

    /** The units a bar may be in. */
    public static final String[] UNITS = {SPIRITUAL_ENERGY, FORGE_ENERGY, FUEL, PROGRESS, IMMORTAL_SPIRITUAL_ENERGY, FLUID};

    /** The input slot's index in its handler. */
    public static final int MACHINE_SLOT = 0;
    public static final int MACHINE_SLOT_X = 152;
    public static final int MACHINE_SLOT_Y = 23;

    /** The output slot's index in the menu. */
    public static final int OUTPUT_SLOT = 1;
    /** The output slot sits below the input. */
    public static final int OUTPUT_SLOT_X = 152;
    public static final int OUTPUT_SLOT_Y = 51;

    /** For a menu whose slots have nothing to save. */
    protected static final Runnable NOTHING_TO_SAVE = () -> {
    };

    /**
     * The synced integers; presses are passed on only when this is a MachineReadout.
     */
    private final ContainerData data;
    /**
     * May be null, in which case pos() returns null.
     */
    private final ContainerLevelAccess access;
    private final Block block;
    /**
     * Index of the first player inventory slot, which equals the number of machine slots added
     * before it: 0, 1 or 2. hasSlot and hasOutput are read from it.
     */
    private final int inventoryFirst;
    private final boolean inventoryShown;
    /**
     * Shift-click table, null until table() first builds it.
     */
    private int[] table;

    protected MachineMenu(MenuType<?> type, int id, Inventory inventory, IItemHandler slot, IItemHandler output,
            Runnable changed, ContainerData data, ContainerLevelAccess access, Block block) {
        // Shows the player inventory by default.
        this(type, id, inventory, slot, output, changed, data, access, block, true);
    }

    /**
     * @param slot    the machine's input handler, or {@code null} for none
     * @param output  the handler for its output, used only when there is an input slot
     * @param changed what to run when a machine slot changes
     * @param data    the synced data slots
     */
    protected MachineMenu(MenuType<?> type, int id, Inventory inventory, IItemHandler slot, IItemHandler output,
            Runnable changed, ContainerData data, ContainerLevelAccess access, Block block, boolean inventoryShown) {
        super(type, id);
        // Fails early if the data holds fewer than DATA_SLOTS values, before any slot is added.
        m_38886_(data, DATA_SLOTS);
        this.data = data;
        this.access = access;
        this.block = block;
        this.inventoryShown = inventoryShown;
        if (slot != null) {
            m_38897_(new MachineSlot(slot, changed));
        }
        // The output slot is added only together with an input slot, so an inventoryFirst of 2
        // always means both are present.
        if (slot != null && output != null) {
            m_38897_(new MachineSlot(output, OUTPUT_SLOT_X, OUTPUT_SLOT_Y, changed));
        }

        // Taken before the inventory slots go in, so it counts only the machine's slots.
        this.inventoryFirst = f_38839_.size();
        if (inventoryShown) {
            for (int row = 0; row < 3; row++) {
                for (int column = 0; column < 9; column++) {
                    // Main inventory indices 9 to 35 go in three rows at y 84, 102 and 120. Row 1,
                    // column 2, for example, is index 20 at x 44, y 102.
                    m_38897_(new Slot(inventory, column + row * 9 + 9, 8 + column * 18, 84 + row * 18));
                }
            }
            for (int column = 0; column < 9; column++) {
                // Hotbar indices 0 to 8 go on their own row at y 142.
                m_38897_(new Slot(inventory, column, 8 + column * 18, 142));
            }
        }
        // Registers the data values for syncing, so the client receives their updates.
        m_38884_(data);
    }

    /** The machine's position, or {@code null} when the menu has no place. */
    @Override
    public BlockPos pos() {
        // The position is read through the access; an access that holds no position also gives
        // null.
        return access == null ? null : access.m_6721_((level, at) -> at).orElse(null);
    }

    /** Whether the player's inventory slots are shown. */
    public final boolean showsInventory() {
        return inventoryShown;
    }

    protected MachineMenu(MenuType<?> type, int id, Inventory inventory, IItemHandler slot, Runnable changed,
            ContainerData data, ContainerLevelAccess access, Block block) {
        this(type, id, inventory, slot, null, changed, data, access, block);
    }

    protected MachineMenu(MenuType<?> type, int id, Inventory inventory, ContainerData data,
            ContainerLevelAccess access, Block block) {
        // A menu with no machine slots: the slot is null, so neither slot is added and
        // NOTHING_TO_SAVE never runs.
        this(type, id, inventory, null, NOTHING_TO_SAVE, data, access, block);
    }

    /** Whether the window has an input slot. */
    public final boolean hasSlot() {
        // True when at least one machine slot came before the inventory.
        return inventoryFirst > 0;
    }

    /** Whether the window has an output slot. */
    public final boolean hasOutput() {
        // Two machine slots occur only as input plus output.
        return inventoryFirst > 1;
    }

    /** How many bars the window draws. */
    public final int bars() {
        // Two bars exactly when the subclass names a lower unit.
        return lowerUnit() == null ? 1 : 2;
    }

    /** A handler that accepts nothing. */
    protected static IItemHandler nothing() {
        // One slot whose isItemValid refuses every stack, so nothing can be inserted through it.
        return new ItemStackHandler(1) {
            @Override
            public boolean isItemValid(int slot, ItemStack stack) {
                return false;
            }
        };
    }

    /** The machine's own name. */
    public abstract String machine();

    /** The unit of the upper bar. */
    public abstract String upperUnit();

    /** The unit of the lower bar, or {@code null} for a machine with one bar. */
    public abstract String lowerUnit();

    public long upper() {
        return number(UPPER);
    }

    public long upperCapacity() {
        return number(UPPER_CAPACITY);
    }

    public long lower() {
        return number(LOWER);
    }

    public long lowerCapacity() {
        return number(LOWER_CAPACITY);
    }

    /** The status word's index, or 0 when out of range. */
    public int status() {
        // Any value outside 0 to STATUS_WORDS.length - 1 falls back to 0, so status lines never
        // index past the array.
        int word = data.m_6413_(STATUS);
        return word >= 0 && word < STATUS_WORDS.length ? word : 0;
    }

    /** Which redstone mode the machine is in — an index into {@link #REDSTONE_WORDS}. */
    public int redstoneMode() {
        return MachineRules.redstoneMode(data.m_6413_(REDSTONE));
    }

    /** A kind's packed sides. */
    public int sidesPacked(int kind) {
        return data.m_6413_(kind == 1 ? SIDES_ENERGY : SIDES_ITEMS);
    }

    /** One face's mode under a kind. */
    public int sideMode(int kind, int face) {
        return MachineSides.unpackMode(sidesPacked(kind), face);
    }

    /** Whether a kind's sides can be set. */
    public boolean hasSides(int kind) {
        return MachineSides.settable(sidesPacked(kind));
    }

    /** Whether sides of either kind can be set. */
    public boolean hasSides() {
        return hasSides(0) || hasSides(1);
    }

    /** The button for a face of a kind, counted from {@link #FACE_BUTTON_FIRST}. */
    public static int faceButton(int kind, int face) {
        // For kind 1, face 2 this gives 1 + 6 + 2 = 9.
        return FACE_BUTTON_FIRST + kind * 6 + face;
    }

    /** Which kind a face button is for, or {@code -1} for a button that is not a face button. */
    public static int faceButtonKind(int button) {
        int at = button - FACE_BUTTON_FIRST;
        // Button 9 gives at = 8, so kind 8 / 6 = 1. Button 13 gives at = 12, past the twelve face
        // buttons, so -1.
        return at < 0 || at >= FACE_BUTTONS ? -1 : at / 6;
    }

    /** Which face a face button is for, or {@code -1}. */
    public static int faceButtonFace(int button) {
        int at = button - FACE_BUTTON_FIRST;
        // Button 9 gives face 8 % 6 = 2, matching faceButton(1, 2).
        return at < 0 || at >= FACE_BUTTONS ? -1 : at % 6;
    }

    @Override
    public boolean m_6366_(net.minecraft.world.entity.player.Player player, int button) {
        // Presses are handled by the server-side readout; the client's data has none.
        if (button == REDSTONE_BUTTON && data instanceof MachineReadout readout && readout.press(button)) return true;
        // A redstone press that the readout declines falls past this line to pressFace with button
        // 0. The overclock button, -1, only ever goes to pressOverclock.
        if (button == OVERCLOCK_BUTTON) return data instanceof MachineReadout readout && readout.pressOverclock(button);
        return data instanceof MachineReadout readout && readout.pressFace(button);
    }

    /** Whether the machine can be overclocked. */
    public boolean overclockable() {
        // This, overclockStep and lag are all unpacked by OverclockRules from the one OVERCLOCK
        // slot.
        return OverclockRules.toldTakes(data.m_6413_(OVERCLOCK));
    }

    /** The machine's overclock step. */
    public int overclockStep() {
        return OverclockRules.toldStep(data.m_6413_(OVERCLOCK));
    }

    /** The machine's lag, or 0 for none. */
    public int lag() {
        return OverclockRules.toldLag(data.m_6413_(OVERCLOCK));
    }

    /** The overclock lines: speed and cost at the current step, why, and what pressing reaches. */
    public List<Component> overclockLines() {
        String ns = "teldavo_black_tech";
        // The first line uses the current step; the third uses the speed at toldHighest from the
        // same slot.
        int step = overclockStep();
        return List.of(
                Component.m_237110_("overclock." + ns + ".line",
                        figure(OverclockRules.speedPercent(step)), figure(OverclockRules.costPercent(step))),
                Component.m_237115_("overclock." + ns + ".why").m_130940_(ChatFormatting.GRAY),
                Component.m_237110_("overclock." + ns + ".press",
                        figure(OverclockRules.speedPercent(OverclockRules.toldHighest(data.m_6413_(OVERCLOCK)))))
                        .m_130940_(ChatFormatting.DARK_GRAY));
    }

    /** The lag's line, or {@code null} when there is no lag. */
    public Component lagLine() {
        int lag = lag();
        // Lag 0 has no line; any other value indexes OverclockRules.LAG_WORDS directly.
        if (lag == 0) return null;
        return Component.m_237115_("lag.teldavo_black_tech." + OverclockRules.LAG_WORDS[lag]);
    }

    /** The machine's heaven reach. */
    public int heavenReach() {
        return HeavenTier.told(data.m_6413_(HEAVEN));
    }

    /** A line when the machine reaches anywhere, else {@code null}. */
    public Component heavenLine() {
        // Only reach 3 produces a line; every other reach gives null.
        if (heavenReach() != 3) return null;
        return Component.m_237115_("heaven.teldavo_black_tech.anywhere");
    }

    /** A machine's grade line; none by default. */
    public Component gradeLine() {
        return null;
    }

    /** A machine's recipe lines; none by default. */
    public List<Component> recipeLines() {
        return null;
    }

    /** The stack to show as a ghost; none by default. */
    public ItemStack ghost() {
        return ItemStack.f_41583_;
    }

    /** Why the carried stack is refused, or {@code null}. */
    public Component refusal(ItemStack carried) {
        return null;
    }

    public boolean lampGold() {
        return false;
    }

    /** The redstone button's lines: the current mode, then how to change it. */
    public List<Component> redstoneLines() {
        return List.of(
                Component.m_237115_("redstone.teldavo_black_tech." + REDSTONE_WORDS[redstoneMode()]),
                Component.m_237115_("redstone.teldavo_black_tech.press"));
    }

    /** The sides toggle's line. */
    public List<Component> sidesLines(boolean open) {
        return List.of(Component.m_237115_(
                "sides.teldavo_black_tech" + (open ? ".close" : ".open")));
    }

    /** A face's lines for a shown kind, which the player cannot change here. */
    public List<Component> shownLines(int shownKind, int face, int show) {
        String ns = "teldavo_black_tech";
        // A face outside 0 to 5 falls back to index 0 instead of throwing.
        int at = face >= 0 && face < FACE_WORDS.length ? face : 0;
        // The kind is wrapped with floorMod 4, so -1 reads as 3 and 5 as 1. The show value goes
        // through FaceRules.shown before it is named.
        return List.of(
                Component.m_237110_("sides." + ns + ".line",
                        Component.m_237115_("sides." + ns + ".face." + FACE_WORDS[at]),
                        Component.m_237115_("sides." + ns + ".kind." + FaceRules.KIND_NAMES.get(Math.floorMod(shownKind, 4))),
                        Component.m_237115_("sides." + ns + ".shown." + FaceRules.SHOW_NAMES.get(FaceRules.shown(show)))),
                Component.m_237115_("sides." + ns + ".fixed"));
    }

    /** A face button's lines: face, kind and mode, then how to change it. */
    public List<Component> faceLines(int kind, int face) {
        String ns = "teldavo_black_tech";
        // Unlike shownLines, nothing here checks kind or face: kind must be 0 or 1 and face 0 to
        // 5, or the arrays throw.
        return List.of(
                Component.m_237110_("sides." + ns + ".line",
                        Component.m_237115_("sides." + ns + ".face." + FACE_WORDS[face]),
                        Component.m_237115_("sides." + ns + ".kind." + KIND_WORDS[kind]),
                        Component.m_237115_("sides." + ns + ".mode." + SIDE_WORDS[sideMode(kind, face)])),
                Component.m_237115_("sides." + ns + ".press"));
    }

    /** The status line, with its two figures. */
    public Component statusLine() {
        // status() has already clamped the index; the two figures come from meters FIGURE_A and
        // FIGURE_B, each joined from four slots.
        return Component.m_237110_("status.teldavo_black_tech." + STATUS_WORDS[status()],
                figure(number(FIGURE_A)), figure(number(FIGURE_B)));
    }

    /** A bar's line: what it holds of what it can. */
    public Component barLine(String unit, long held, long capacity) {
        return Component.m_237110_("bar.teldavo_black_tech." + unit, figure(held), figure(capacity));
    }

    /** How much of a bar of the given width is filled. */
    public int barFill(String unit, long held, long capacity, int width) {
        return MachineRules.barFill(held, capacity, width);
    }

    /** A meter, joined back from the four data slots it travels as. */
    public long number(int which) {
        // Meter LOWER, 2, reads slots 8 to 11, and MachineRules.joined puts the four ints back
        // together into one long.
        int at = which * 4;
        return MachineRules.joined(data.m_6413_(at), data.m_6413_(at + 1), data.m_6413_(at + 2), data.m_6413_(at + 3));
    }

    /** Whether figures are spoken short, or big ones exactly, on this thread. */
    private static final ThreadLocal<Boolean> SHORT = ThreadLocal.withInitial(() -> Boolean.FALSE);
    /**
     * Read only by great; figure ignores it.
     */
    private static final ThreadLocal<Boolean> EXACT = ThreadLocal.withInitial(() -> Boolean.FALSE);

    /** Runs a line with every {@link #figure} inside fitted to five characters. */
    public static <T> T shortly(Supplier<T> line) {
        // The old value is saved and restored in finally, so nested calls and a supplier that
        // throws leave the flag as it was. Because the flag is per thread, only figures built on
        // this thread change.
        boolean was = SHORT.get();
        SHORT.set(true);
        try {
            return line.get();
        } finally {
            SHORT.set(was);
        }
    }

    public static String figure(long value) {
        // Short form fits the value into five characters; otherwise FigureRules.grouped writes it
        // in full.
        return SHORT.get() ? FigureRules.fit(value, 5) : FigureRules.grouped(value);
    }

    /** Runs a line with every {@link #great} inside written out in full, grouped. */
    public static <T> T exactly(Supplier<T> line) {
        // Saves and restores like shortly, but for the flag that great reads.
        boolean was = EXACT.get();
        EXACT.set(true);
        try {
            return line.get();
        } finally {
            EXACT.set(was);
        }
    }

    /** A figure too big for a long: exact, short, or compact, as the thread asks. */
    public static String great(BigInteger value) {
        // Exact mode prints every digit with grouping commas in the root locale, and a negative
        // value as 0.
        if (EXACT.get() && value != null) return String.format(Locale.ROOT, "%,d", value.max(BigInteger.ZERO));
        // Short mode applies only when the value fits in a long, that is when bitLength is under
        // 64; larger values and null go on to DenseRules.compact.
        if (SHORT.get() && value != null && value.bitLength() < 64) return FigureRules.fit(value.longValue(), 5);
        return DenseRules.compact(value);
    }

    /** What a bar reads for what it holds; the held amount by default. */
    public long barReading(String unit, long held) {
        return held;
    }

    /** Which unit a bar's rate is spoken in; the bar's own by default. */
    public String rateUnit(String unit, boolean upper) {
        return unit;
    }

    /** A bar's lines: the exact amount, then its rate. */
    public List<Component> barLines(String unit, long held, long capacity, long perSecond, boolean upper) {
        // exactly sets only the flag that great reads, so it changes the line only where great is
        // used inside barLine.
        return List.of(exactly(() -> barLine(unit, held, capacity)),
                rateLine(rateUnit(unit, upper), perSecond));
    }

    /** A rate's line: steady at zero, else signed, green when rising and gold when falling. */
    public static Component rateLine(String rateUnit, long perSecond) {
        String ns = "teldavo_black_tech";
        // Zero reads as steady in gray. A rise is green and a fall gold, with the sign added by
        // RateRules.signed.
        if (perSecond == 0) {
            return Component.m_237115_("bar." + ns + ".rate.steady").m_130940_(ChatFormatting.GRAY);
        }
        return Component.m_237110_("bar." + ns + ".rate." + rateUnit, RateRules.signed(perSecond))
                .m_130940_(perSecond > 0 ? ChatFormatting.GREEN : ChatFormatting.GOLD);
    }

    /** As {@link #rateLine(String, long)}, for a big rate; {@code null} reads as steady. */
    public static Component rateLine(String rateUnit, BigInteger perSecond) {
        String ns = "teldavo_black_tech";
        // Null is treated the same as zero.
        if (perSecond == null || perSecond.signum() == 0) {
            return Component.m_237115_("bar." + ns + ".rate.steady").m_130940_(ChatFormatting.GRAY);
        }
        return Component.m_237110_("bar." + ns + ".rate." + rateUnit, RateRules.signed(perSecond))
                .m_130940_(perSecond.signum() > 0 ? ChatFormatting.GREEN : ChatFormatting.GOLD);
    }

    /** A count of tenths as a figure with one decimal, dropped when zero. */
    public static String tenths(long tenths) {
        // Negative counts are treated as 0. So 125 tenths gives 12.5, and 120 gives 12 with no
        // decimal.
        long whole = Math.max(0, tenths) / 10;
        long rest = Math.max(0, tenths) % 10;
        // Short figures from a thousand up leave no room for the decimal.
        if (SHORT.get() && whole >= 1000) return figure(whole);
        // In short mode, 12345 tenths gives whole 1234, so the line above returns the figure alone
        // and the .5 is dropped.
        return rest == 0 ? figure(whole) : figure(whole) + "." + rest;
    }

    @Override
    public boolean m_6875_(Player player) {
        // Holds only while the player is close enough and the block at the access position is
        // still this machine's block.
        return m_38889_(access, player, block);
    }

    @Override
    public net.minecraft.world.item.ItemStack m_7648_(Player player, int index) {
        // The slot's own stack is merged in place, so each successful move shrinks it; copy keeps
        // the amount from before the move, for the return value and the no-change test.
        Slot slot = this.f_38839_.get(index);
        if (!slot.m_6657_()) return net.minecraft.world.item.ItemStack.f_41583_;
        ItemStack stack = slot.m_7993_();
        ItemStack copy = stack.m_41777_();
        boolean moved = false;
        // Targets are tried in order and the loop stops once the stack is used up; a target that
        // takes only part of it still counts as moved.
        for (int[] range : ShiftRules.targets(table(), index)) {
            if (stack.m_41619_()) break;
            if (moveInto(stack, range)) moved = true;
        }
        // Nothing moved into a target: fall back to the trade range, if any.
        if (!moved) {
            int[] trade = ShiftRules.trade(table(), index);
            // With no trade range, or one that takes nothing, the click does nothing.
            if (trade == null || !m_38903_(stack, trade[0], trade[1], false)) {
                return net.minecraft.world.item.ItemStack.f_41583_;
            }
        }
        // An emptied slot is cleared. A partly moved one is marked changed, which runs a
        // MachineSlot's callback.
        if (stack.m_41619_()) {
            slot.m_5852_(net.minecraft.world.item.ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }
        // An unchanged count returns empty to show nothing moved; otherwise onTake runs and the
        // copy of the original stack is returned.
        if (stack.m_41613_() == copy.m_41613_()) return net.minecraft.world.item.ItemStack.f_41583_;
        slot.m_142406_(player, stack);
        return copy;
    }

    /**
     * Moves {@code stack} into one range: as a whole when {@code range[2]} is 0, else slot by slot,
     * only into slots that may be placed into and accept it.
     */
    private boolean moveInto(ItemStack stack, int[] range) {
        // Whole mode hands the range to the vanilla merge, which tops up matching stacks before
        // using empty slots. Otherwise each slot is tried alone, so its own checks apply.
        if (range[2] == 0) return m_38903_(stack, range[0], range[1], false);
        boolean moved = false;
        for (int i = range[0]; i < range[1] && !stack.m_41619_(); i++) {
            Slot target = this.f_38839_.get(i);
            // Slots that fail either check are skipped, not merged into.
            if (!target.m_6659_() || !target.m_5857_(stack)) continue;
            if (m_38903_(stack, i, i + 1, false)) moved = true;
        }
        return moved;
    }

    /** The shift-click table, built once. */
    public final int[] table() {
        // Built on the first call and cached, since hasSlot and hasOutput are fixed after
        // construction; -1 tells ShiftRules there is no input slot. slotKind must therefore give
        // the same answer from the first call on.
        if (table == null) table = ShiftRules.machine(hasSlot() ? slotKind() : -1, hasOutput());
        return table;
    }

    /** The kind of the input slot, for the shift-click table. */
    protected int slotKind() {
        // Subclasses override this when their input slot needs a different kind in the table.
        return 0;
    }

    /** A machine's slot: runs {@code changed} whenever it changes. */
    public static class MachineSlot extends SlotItemHandler {
        /**
         * Runs after every change to this slot.
         */
        private final Runnable changed;

        public MachineSlot(IItemHandler handler, Runnable changed) {
            // Both short constructors use handler index MACHINE_SLOT, which is 0; the output slot
            // is index 0 of its own handler.
            super(handler, MACHINE_SLOT, MACHINE_SLOT_X, MACHINE_SLOT_Y);
            this.changed = changed;
        }

        public MachineSlot(IItemHandler handler, int x, int y, Runnable changed) {
            super(handler, MACHINE_SLOT, x, y);
            this.changed = changed;
        }

        /** A slot for a given index of the handler. */
        public MachineSlot(IItemHandler handler, int index, int x, int y, Runnable changed) {
            super(handler, index, x, y);
            this.changed = changed;
        }

        @Override
        public void m_6654_() {
            // The slot's own change handling runs first, then the callback.
            super.m_6654_();
            changed.run();
        }
    }
}
