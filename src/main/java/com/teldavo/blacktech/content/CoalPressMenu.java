/*
 * Builds the coal press's container menu and backs the press screen's readings and tooltips with
 * it. The constructors fill one fixed slot order (37 grid slots, output, decompression, 27
 * inventory and 9 hotbar) that the index constants mirror, so adding slots in another order would
 * break them. A 30-value data block carries four-part numbers and status codes, and the recipe
 * queries read the grid through one shared SumeruCrafting instance. Button ids route to the
 * machine's predicates, the recipe book's page or the readout, and the quick-move path feeds the
 * grid by recipe shape before loose stacking.
 */
package com.teldavo.blacktech.content;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;

/**
 * The press's inventory shape: a grid, an output slot, a decompression slot, the player's rows and the hotbar, in
 * that order. The screen reads the grid and both slots' stacks out of this menu.
 */
public class CoalPressMenu extends AbstractContainerMenu implements MachineWindow {

    /**
     * Worked from the add order: 37 grid slots take 0 to 36, then output 37, decompression 38,
     * inventory 39 to 65 (39 + 27 = 66), hotbar 66 to 74, total 75.
     */
    public static final int GRID_FIRST = 0;
    public static final int OUTPUT_SLOT = 37;
    public static final int UNPACK_SLOT = 38;
    public static final int INVENTORY_FIRST = 39;
    public static final int HOTBAR_FIRST = 66;
    public static final int SLOT_COUNT = 75;

    /**
     * The routing table that quick-moving reads through ShiftRules.targets and ShiftRules.trade,
     * sized for the 37 grid slots.
     */
    public static final int[] TABLE = ShiftRules.press(37, true);

    /** Button ids handled by {@link #m_6366_}; lower ids go to the machine's readout. */
    public static final int DECOMPRESS_BUTTON = 13;
    public static final int CRAFT_BUTTON = 14;
    public static final int BOOK_BACK_BUTTON = 15;
    public static final int BOOK_NEXT_BUTTON = 16;

    /**
     * Thirty values: slots 0 to 23 hold six four-part numbers, 24 the told status, 25 the redstone
     * mode, 26 and 27 the packed sides of kinds 0 and 1.
     */
    private final ContainerData data;
    private final ContainerLevelAccess access;
    private final Block block;
    private final IItemHandler grid;
    private final IItemHandler unpack;
    /**
     * On the server these call the machine's decompress and craft; the client constructor passes
     * predicates that always answer false.
     */
    private final Predicate<Player> decompress;
    private final Predicate<Player> craft;

    @Override
    public BlockPos pos() {
        // Reads the position out of the level access; the lambda ignores the level and hands back
        // the position.
        return access == null ? null : access.m_6721_((level, pos) -> pos).orElse(null);
    }

    /**
     * Holds the grid's recipe lookup across calls; gridChanged tells it the grid moved on. The
     * aside flag hides the grid slots while the screen's aside panel is open.
     */
    private final SumeruCrafting shown = new SumeruCrafting();
    private boolean aside;

    /** The recipe book's page; -1 until the book has been turned, so nothing is chosen. */
    private int chosen = -1;

    /** Server side, with the machine behind it. */
    public CoalPressMenu(int id, Inventory inventory, CoalPressBlockEntity machine) {
        // The block here is read from the machine's current block state, so the stillValid check
        // below compares against the block actually placed.
        this(id, inventory, machine.grid(), machine.output(), machine.unpack(), machine::m_6596_,
                machine.readout(),
                ContainerLevelAccess.m_39289_(machine.m_58904_(), machine.m_58899_()),
                machine.m_58900_().m_60734_(), machine::decompress, machine::craft);
    }

    /** Client side. */
    public CoalPressMenu(int id, Inventory inventory, FriendlyByteBuf data) {
        this(id, inventory, data.m_130135_());
    }

    /** Client side: stand-in handlers and data, filled by the server's sync. */
    private CoalPressMenu(int id, Inventory inventory, BlockPos pos) {
        // The client handlers mirror the rules the screen needs: grid slots take one layable item
        // each, the output takes nothing by hand, and the decompression slot takes only compressed
        // items.
        this(id, inventory, new ItemStackHandler(37) {
            @Override
            public boolean isItemValid(int slot, ItemStack stack) {
                return SumeruCrafting.layable(stack);
            }

            @Override
            public int getSlotLimit(int slot) {
                return 1;
            }
        }, new ItemStackHandler(1) {
            @Override
            public boolean isItemValid(int slot, ItemStack stack) {
                return false;
            }
        }, new ItemStackHandler(1) {
            @Override
            public boolean isItemValid(int slot, ItemStack stack) {
                return CompressedItem.is(stack);
            }
        }, () -> {}, new SimpleContainerData(30), ContainerLevelAccess.m_39289_(inventory.f_35978_.m_9236_(), pos),
                inventory.f_35978_.m_9236_().m_8055_(pos).m_60734_(), player -> false, player -> false);
    }

    private CoalPressMenu(int id, Inventory inventory, IItemHandler grid, IItemHandler output, IItemHandler unpack,
                          Runnable changed, ContainerData data, ContainerLevelAccess access, Block block,
                          Predicate<Player> decompress, Predicate<Player> craft) {
        // Data shorter than the 30 values read by this menu is rejected before any field is set.
        super(BlackTechDense.COAL_PRESS_MENU.get(), id);
        m_38886_(data, 30);
        this.data = data;
        this.access = access;
        this.block = block;
        this.grid = grid;
        this.unpack = unpack;
        this.decompress = decompress;
        this.craft = craft;

        // Walks the whole 7 by 7 square but adds a slot only where DenseRules.gridSlot gives a
        // non-negative index, which yields the 37 grid slots.
        for (int row = 0; row < 7; row++) {
            for (int column = 0; column < 7; column++) {
                int slot = DenseRules.gridSlot(row, column);
                if (slot >= 0) m_38897_(new Aside(grid, slot, PressLayout.gridX(column), PressLayout.gridY(row), changed));
            }
        }
        m_38897_(new MachineMenu.MachineSlot(output, 0, 184, 72, changed));
        m_38897_(new MachineMenu.MachineSlot(unpack, 0, 184, 108, changed));
        // Inventory indices skip the 9 hotbar entries: row 0, column 0 maps to index 9 and row 2,
        // column 8 to 9 + 18 + 8 = 35, drawn 18 pixels apart from (226, 68).
        int columns = 9;
        for (int row = 0; row < 3; row++)
            for (int column = 0; column < columns; column++)
                m_38897_(new Slot(inventory, columns + row * columns + column,
                        226 + column * 18, 68 + row * 18));
        for (int column = 0; column < columns; column++)
            m_38897_(new Slot(inventory, column, 226 + column * 18, 126));
        // Registering the data here lets the server's values reach the client's
        // SimpleContainerData.
        m_38884_(data);
    }

    /** A grid slot that is hidden while the aside panel is open. */
    class Aside extends MachineMenu.MachineSlot {
        Aside(IItemHandler handler, int index, int x, int y, Runnable changed) {
            super(handler, index, x, y, changed);
        }

        /**
         * Answers false while the aside panel is open, so every grid slot follows the flag set
         * through aside.
         */
        @Override public boolean m_6659_() {
            return !CoalPressMenu.this.aside;
        }
    }

    /** The aside panel opened or closed, told by the screen. */
    public void aside(boolean open) {
        aside = open;
    }

    /** A number the data slots carry whole, spread over four of them. */
    public long number(int which) {
        // Number 2 reads data slots 8, 9, 10 and 11 and joins them through MachineRules.joined;
        // numbers 0 to 5 thus fill slots 0 to 23.
        int at = which * 4;
        return MachineRules.joined(data.m_6413_(at), data.m_6413_(at + 1), data.m_6413_(at + 2), data.m_6413_(at + 3));
    }

    public IItemHandler grid() { return grid; }

    public void gridChanged() { shown.changed(); }

    /** The recipe the grid matches right now. */
    public SumeruRecipe recipe(Level level) {
        return shown.matched(level, grid);
    }

    /** The recipe the grid has begun to spell. */
    public SumeruRecipe begun(Level level) {
        return shown.begun(level, grid);
    }

    /**
     * Combines the current match and the begun spelling through the static rule below, so a grid
     * being pressed shows no half-spelled recipe.
     */
    public SumeruRecipe laid(Level level) {
        return laid(recipe(level), begun(level), grid);
    }

    /** What the screen shows: the laid recipe, or else the one the book is turned to. */
    public SumeruRecipe shown(Level level) {
        SumeruRecipe laid = laid(level);
        return laid != null ? laid : chosen(level);
    }

    /** Turns the book by one page in the given direction. */
    public void browse(Level level, int step) {
        // SumeruRules.browse gets the page, the step and the recipe count, so the page stays tied
        // to the level's current recipe list.
        chosen = SumeruRules.browse(chosen, step, SumeruRecipe.all(level).size());
    }

    /** The recipe the book is turned to; null until it has been turned. */
    public SumeruRecipe chosen(Level level) {
        List<SumeruRecipe> all = SumeruRecipe.all(level);
        return chosen >= 0 && chosen < all.size() ? all.get(chosen) : null;
    }

    /** The book's current page and its page count. */
    public int[] page(Level level) {
        // Page number is chosen plus one, so before any turn it reads 0 of the total.
        return new int[]{chosen + 1, SumeruRecipe.all(level).size()};
    }

    /** The book's tooltip: the shown recipe, its price, what it asks and the page. */
    public List<Component> bookLines(Level level, List<Component> result) {
        String ns = "teldavo_black_tech";
        SumeruRecipe recipe = shown(level);
        List<Component> lines = new ArrayList<>();
        if (recipe == null) {
            lines.add(Component.m_237115_("tooltip." + ns + ".sumeru.none"));
            lines.add(Component.m_237115_("tooltip." + ns + ".sumeru.book").m_130940_(ChatFormatting.GRAY));
            return lines;
        }
        // The caller's result lines lead the tooltip only when a recipe is shown; with none the
        // tooltip is just the none and book lines.
        lines.addAll(result);
        lines.add(Component.m_237110_("tooltip." + ns + ".sumeru.price",
                MachineMenu.figure(recipe.se())).m_130940_(ChatFormatting.GRAY));
        // How many of each key letter the pattern asks for.
        Map<Character, Integer> counts = new LinkedHashMap<>();
        // LinkedHashMap keeps first-appearance order, so a pattern spelling A, B, A gives A asked
        // 2 then B asked 1; blank cells never count.
        for (char letter : SumeruRules.slots(recipe.pattern()))
            if (letter != ' ') counts.merge(letter, 1, Integer::sum);
        Map<Character, Ingredient> key = recipe.key();
        for (Map.Entry<Character, Integer> entry : counts.entrySet()) {
            Ingredient asked = key.get(entry.getKey());
            // A letter with no key entry, or an ingredient with no stacks, is named "?" instead of
            // failing on stacks[0].
            ItemStack[] stacks = asked == null ? new ItemStack[0] : asked.m_43908_();
            Component name = stacks.length == 0 ? Component.m_237113_("?") : stacks[0].m_41786_();
            lines.add(Component.m_237110_("tooltip." + ns + ".sumeru.asks", entry.getValue(), name)
                    .m_130940_(ChatFormatting.DARK_GRAY));
        }
        int[] page = page(level);
        // The page number only belongs to a recipe shown from the book.
        if (recipe == chosen(level))
            lines.add(Component.m_237110_("tooltip." + ns + ".sumeru.page",
                    page[0], page[1]).m_130940_(ChatFormatting.GRAY));
        lines.add(Component.m_237115_("tooltip." + ns + ".sumeru.book").m_130940_(ChatFormatting.GRAY));
        return lines;
    }

    /** The matched recipe, else the begun one unless the grid is being pressed instead. */
    static SumeruRecipe laid(SumeruRecipe matched, SumeruRecipe begun, IItemHandler grid) {
        // A full match always wins; a begun spelling is shown only while the grid is not being
        // pressed, so with matched null, begun set and pressing true the result is null.
        if (matched != null) return matched;
        if (begun == null) return null;
        return pressing(grid) ? null : begun;
    }

    /** Whether the grid holds a piece with a pressed product and no piece of kind 2. */
    static boolean pressing(IItemHandler grid) {
        // An empty grid piece, or one with no pressed product, means not pressing; any kind 2 in
        // the grid also rules pressing out.
        ItemStack piece = DensePressing.gridPiece(grid);
        if (piece.m_41619_() || DensePressing.product(piece).m_41619_()) return false;
        for (int kind : DensePressing.kinds(grid))
            if (kind == 2) return false;
        return true;
    }

    public boolean canCraft(Level level) {
        SumeruRecipe recipe = recipe(level);
        // Passes stored energy (number 0) and capacity (number 1) with the recipe's price; a grid
        // with no matched recipe can never craft.
        return recipe != null && SumeruRules.crafts(true, recipe.se(), number(0), number(1));
    }

    /** The craft button's tooltip: what it makes, its cost, and why it cannot when it cannot. */
    public List<Component> craftLines(Level level) {
        String ns = "teldavo_black_tech";
        SumeruRecipe recipe = recipe(level);
        if (recipe == null) return List.of(Component.m_237115_("button." + ns + ".craft.none"));
        ItemStack made = recipe.result();
        Component gives = Component.m_237110_("button." + ns + ".craft.gives",
                made.m_41613_(), made.m_41786_(), MachineMenu.figure(recipe.se()));
        // Only statuses 310 and 309 add a reason line; any other status gives just the result
        // line.
        int status = SumeruRules.craftStatus(recipe.se(), number(0), number(1));
        if (status == 310) {
            // Grade 0 builds the key ending coal_press, a higher grade puts MachineGrades.word and
            // an underscore before it, and a negative grade shows "?".
            int grade = SumeruRules.lowestGrade(recipe.se());
            Component asked = grade < 0 ? Component.m_237113_("?")
                    : Component.m_237115_("block." + ns + "."
                    + (grade == 0 ? "" : MachineGrades.word(grade) + "_") + "coal_press");
            return List.of(gives, Component.m_237110_("button." + ns + ".craft.dear", asked));
        }
        if (status == 309)
            return List.of(gives, Component.m_237110_("button." + ns + ".craft.short",
                    MachineMenu.figure(recipe.se()), MachineMenu.figure(number(0))));
        return List.of(gives);
    }

    /** The status the machine reports. */
    public int told() {
        return data.m_6413_(24);
    }

    public int status() {
        return DenseRules.lampStatus(told());
    }

    public int redstoneMode() {
        return MachineRules.redstoneMode(data.m_6413_(25));
    }

    public int sidesPacked(int kind) {
        return data.m_6413_(kind == 1 ? 27 : 26);
    }

    public int sideMode(int kind, int face) {
        return MachineSides.unpackMode(sidesPacked(kind), face);
    }

    public boolean hasSides(int kind) {
        return MachineSides.settable(sidesPacked(kind));
    }

    public boolean hasSides() {
        return hasSides(0) || hasSides(1);
    }

    @Override
    public boolean m_6366_(Player player, int button) {
        // Decompress and craft go to the machine's predicates, while the book buttons are handled
        // here and answer true whatever the page.
        if (button == DECOMPRESS_BUTTON) return decompress.test(player);
        if (button == CRAFT_BUTTON) return craft.test(player);
        if (button == BOOK_BACK_BUTTON || button == BOOK_NEXT_BUTTON) {
            browse(player.m_9236_(), button == BOOK_NEXT_BUTTON ? 1 : -1);
            return true;
        }
        // Only a MachineReadout can take other ids; with the client's SimpleContainerData every
        // other id answers false.
        if (data instanceof MachineReadout) {
            // Button 0 is the readout's own press; the rest are side faces.
            if (button == 0) return ((MachineReadout) data).press(button);
            return ((MachineReadout) data).pressFace(button);
        }
        return false;
    }

    public boolean canDecompress() {
        // Tier and count are checked through CompressRules first, then the stack must itself be a
        // compressed item.
        ItemStack packed = unpack.getStackInSlot(0);
        return CompressRules.canUnpack(CompressedItem.tier(packed), packed.m_41613_())
                && CompressedItem.is(packed);
    }

    /** What the decompression slot holds and what it gives back. */
    public List<Component> decompressLines() {
        String ns = "teldavo_black_tech";
        ItemStack packed = unpack.getStackInSlot(0);
        ItemStack back = CompressedItem.unpacked(packed);
        // An empty unpacked result covers both an empty slot and a stack that gives nothing back.
        if (back.m_41619_()) return List.of(Component.m_237115_("button." + ns + ".decompress.empty"));
        return List.of(Component.m_237110_("button." + ns + ".decompress.gives",
                packed.m_41786_(), back.m_41613_(), back.m_41786_()));
    }

    /** The spiritual energy bar's line: stored and capacity. */
    public Component seLine() {
        return Component.m_237110_("bar.teldavo_black_tech.spiritual_energy",
                MachineMenu.figure(number(0)), MachineMenu.figure(number(1)));
    }

    public long progress() {
        return number(2);
    }

    public long progressWhole() {
        return number(3);
    }

    /** The status word, with its numbers set in. */
    public Component statusLine() {
        String ns = "teldavo_black_tech";
        int told = told();
        String word = DenseRules.statusWord(told);
        if (word == null) {
            // Without a status word the told value picks a STATUS_WORDS entry, and any value
            // outside the array, such as -5, falls back to entry 0.
            int kit = told >= 0 && told < MachineMenu.STATUS_WORDS.length ? told : 0;
            return Component.m_237115_("status." + ns + "." + MachineMenu.STATUS_WORDS[kit]);
        }
        // Numbers 4 and 5 fill the status text; the product and recipe branches below set a name
        // in front of them.
        String a = MachineMenu.figure(number(4));
        String b = MachineMenu.figure(number(5));
        if (told == 302) {
            // names what the grid's piece presses into
            ItemStack made = DensePressing.product(DensePressing.gridPiece(grid));
            return Component.m_237110_("status." + ns + "." + word, made.m_41786_(), a);
        }
        if (DenseRules.crafting(told) || told == 311) {
            // The level comes out of the access so the recipe lookups can run; crafting statuses
            // name the matched recipe and status 311 the begun one.
            Level level = access == null ? null : access.m_6721_((world, at) -> world).orElse(null);
            SumeruRecipe recipe = DenseRules.crafting(told) ? recipe(level) : begun(level);
            Component made = recipe == null ? Component.m_237113_("?") : recipe.result().m_41786_();
            return Component.m_237110_("status." + ns + "." + word, made, a, b);
        }
        return Component.m_237110_("status." + ns + "." + word, a, b);
    }

    public List<Component> redstoneLines() {
        String ns = "teldavo_black_tech";
        // redstoneMode indexes REDSTONE_WORDS directly, so it must stay within that array's range.
        return List.of(
                Component.m_237115_("redstone." + ns + "." + MachineMenu.REDSTONE_WORDS[redstoneMode()]),
                Component.m_237115_("redstone." + ns + ".press"));
    }

    public List<Component> sidesLines(boolean open) {
        return List.of(Component.m_237115_("sides.teldavo_black_tech" + (open ? ".close" : ".open")));
    }

    /** One face's reading and the press that advances it. */
    public List<Component> faceLines(int kind, int face) {
        String ns = "teldavo_black_tech";
        // Face, kind and the unpacked side mode each index a MachineMenu word array, so each must
        // stay within its array's range.
        return List.of(
                Component.m_237110_("sides." + ns + ".line",
                        Component.m_237115_("sides." + ns + ".face." + MachineMenu.FACE_WORDS[face]),
                        Component.m_237115_("sides." + ns + ".kind." + MachineMenu.KIND_WORDS[kind]),
                        Component.m_237115_("sides." + ns + ".mode." + MachineMenu.SIDE_WORDS[sideMode(kind, face)])),
                Component.m_237115_("sides." + ns + ".press"));
    }

    @Override
    public boolean m_6875_(Player player) {
        // Checks the player against the block stored at construction through the access.
        return m_38889_(access, player, block);
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        // An empty clicked slot moves nothing and answers an empty stack.
        Slot slot = f_38839_.get(index);
        if (!slot.m_6657_()) return ItemStack.f_41583_;

        ItemStack stack = slot.m_7993_();
        ItemStack copy = stack.m_41777_();
        boolean fed = false;
        boolean moved = false;
        // Each run gives a start, an end and a flag; the loop stops as soon as the stack is used
        // up.
        for (int[] run : ShiftRules.targets(TABLE, index)) {
            if (stack.m_41619_()) break;

            // A zero flag merges into the range but does not count as feeding, so the copy can
            // still be returned.
            if (run[2] == 0) {
                if (m_38903_(stack, run[0], run[1], false)) moved = true;
            } else if (run[0] == 0) {
                // into the grid: the laid recipe's holes first, else the book's recipe, else stacked loose
                SumeruRecipe matched = SumeruRecipe.matching(player.m_9236_(), grid);
                // The begun recipe is looked up only when nothing matches, and laid drops it while
                // the grid is being pressed.
                SumeruRecipe laid = laid(matched,
                        matched != null ? matched : SumeruRecipe.begunIn(player.m_9236_(), grid), grid);
                SumeruRecipe book = laid == null ? chosen(player.m_9236_()) : null;
                // With a laid recipe only its holes are filled, with no loose fallback; without
                // one the book's recipe is tried, then loose stacking.
                if (laid != null ? fillRecipe(laid, stack)
                        : book != null && fillRecipe(book, stack) || fillGrid(stack)) {
                    fed = true;
                    moved = true;
                }
            } else if (m_38903_(stack, run[0], run[1], false)) {
                fed = true;
                moved = true;
            }
        }

        // When no run took anything, the table's trade range is the last try; with none, or
        // nothing merged, the click ends empty.
        if (!moved) {
            int[] trade = ShiftRules.trade(TABLE, index);
            if (trade == null || !m_38903_(stack, trade[0], trade[1], false)) return ItemStack.f_41583_;
        }

        // An emptied stack clears the slot; a partly moved one only marks it changed.
        if (stack.m_41619_()) slot.m_5852_(ItemStack.f_41583_);
        else slot.m_6654_();
        // The count checked against the copy tells whether anything left; with no change the click
        // answers empty before the take hook runs.
        if (stack.m_41613_() == copy.m_41613_()) return ItemStack.f_41583_;
        slot.m_142406_(player, stack);

        // A move that fed the grid or a flagged run answers empty; only moves through plain runs
        // or the trade give back the copy.
        return fed ? ItemStack.f_41583_ : copy;
    }

    /** One item into each grid slot the recipe still lacks it in. */
    private boolean fillRecipe(SumeruRecipe recipe, ItemStack stack) {
        // Each index from recipe.fill is a grid handler slot, offset by GRID_FIRST into the menu's
        // slots, and gets a one-item copy while the source shrinks by one.
        int[] into = recipe.fill(grid, stack);
        for (int at : into) {
            f_38839_.get(GRID_FIRST + at).m_5852_(stack.m_255036_(1));
            stack.m_41774_(1);
        }
        return into.length > 0;
    }

    /** Stacks the item into the grid's slots, if it may join what the grid holds. */
    private boolean fillGrid(ItemStack stack) {
        // DensePressing.joins must accept the stack against what the grid already holds, or no
        // slot is touched.
        if (!DensePressing.joins(grid, stack)) return false;
        boolean moved = false;
        for (int i = 0; i < 37 && !stack.m_41619_(); i++) {
            Slot slot = f_38839_.get(GRID_FIRST + i);
            ItemStack there = slot.m_7993_();
            // A slot is topped up only when empty or holding the same item with the same tags.
            if (there.m_41619_() || ItemStack.m_150942_(there, stack)) {
                // The move is capped by both the room DenseRules.hopperRoom leaves and the stack's
                // count: with room 1 and 5 in hand, one item moves.
                int n = Math.min(DenseRules.hopperRoom(there.m_41613_(), true), stack.m_41613_());
                if (n > 0) {
                    slot.m_5852_(there.m_41619_() ? stack.m_255036_(n) : there.m_255036_(there.m_41613_() + n));
                    stack.m_41774_(n);
                    moved = true;
                }
            }
        }
        return moved;
    }
}
