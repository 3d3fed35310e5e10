/*
 * Drives the matter compiler's window. A search box filters the printable items into a scrolling
 * grid of nine by four. A click picks one item, and a count row with steppers sets how many to
 * make. Print sends that order, and stop sends an air order at a count of zero. refresh rebuilds
 * the shown list each time the search changes, and the grid, the scroll bar and the cursor tests
 * all index that list by scrolled rows. Each tick samples energy and progress rates from the menu,
 * then updates widget visibility and the print button. Each frame draws the background from the
 * menu's synced numbers, then the labels, which record any text cut to fit so render can show it
 * whole on hover. A side panel, toggled at top right, covers the search and grid, and its key
 * clicks go to the server as menu button ids.
 */
package com.teldavo.blacktech.client;

import com.teldavo.blacktech.content.BlackTechSounds;
import com.teldavo.blacktech.content.DroneItem;
import com.teldavo.blacktech.content.DroneRules;
import com.teldavo.blacktech.content.FaceRules;
import com.teldavo.blacktech.content.MachineMenu;
import com.teldavo.blacktech.content.MachineRules;
import com.teldavo.blacktech.content.MatterCompilerBlockEntity;
import com.teldavo.blacktech.content.MatterCompilerMenu;
import com.teldavo.blacktech.content.MatterOrder;
import com.teldavo.blacktech.content.MatterRules;
import com.teldavo.blacktech.content.MatterWorth;
import com.teldavo.blacktech.content.RateRules;
import com.teldavo.blacktech.content.SoundRules;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;
import org.lwjgl.glfw.GLFW;

/** The matter compiler's screen: pick the matter to print, choose how many, and press print. */
public class MatterCompilerScreen extends AbstractContainerScreen<MatterCompilerMenu> {

    /**
     * Image size, given to the container screen in the constructor. Every other position here is
     * measured from the window's top-left corner.
     */
    public static final int WIDTH = 288;
    public static final int HEIGHT = 232;
    // The search box that filters what the machine can print.
    public static final int SEARCH_X = 8;
    public static final int SEARCH_Y = 18;
    public static final int SEARCH_WIDTH = 162;
    public static final int SEARCH_HEIGHT = 12;
    // The grid of printable matter, and the column beside it showing the pick.
    public static final int GRID_X = 8;
    public static final int GRID_Y = 34;
    /**
     * Nine columns of 18-pixel cells make the grid 162 pixels wide, the same as SEARCH_WIDTH, and
     * four rows show 36 items at once.
     */
    public static final int COLUMNS = 9;
    public static final int ROWS = 4;
    public static final int CELL = 18;
    // The scroll bar that carries everything the four rows cannot show.
    public static final int SCROLL_X = 174;
    public static final int SCROLL_WIDTH = 6;
    /**
     * 4 × 18 − 2 = 70. The scroll well is 72 pixels tall and the thumb is drawn from one pixel
     * inside it, so the track keeps a one-pixel border at top and bottom.
     */
    static final int TRACK = ROWS * CELL - 2;
    /**
     * The smallest thumb height passed to ScrollRules.thumb, so a very long list still leaves
     * something to grab.
     */
    static final int LEAST_THUMB = 9;
    public static final int COLUMN_X = 188;
    public static final int COLUMN_WIDTH = 92;
    public static final int CHOSEN_X = 226;
    public static final int CHOSEN_Y = GRID_Y;
    /**
     * Worked through: NAME_Y is 34 + 18 + 10 = 62, so the two price lines under the name sit at 74
     * and 84.
     */
    public static final int NAME_Y = CHOSEN_Y + CELL + 10;
    public static final int EACH_SE_Y = NAME_Y + 12;
    public static final int EACH_ATOMS_Y = EACH_SE_Y + 10;
    // The elements the chosen matter is made of, with how many atoms the order needs of each;
    // 2 x 6 of them.
    public static final int CHIPS_X = 8;
    /**
     * Two chip rows of 18 run from 110 to 146, just above PRICE_Y at 150. Six columns of 45 run
     * from x 8 to 278, inside the 288-wide window.
     */
    public static final int CHIPS_Y = 110;
    public static final int CHIP_WIDTH = 45;
    public static final int CHIP_HEIGHT = CELL;
    public static final int CHIP_COLUMNS = 6;
    public static final int CHIP_ROWS = 2;
    public static final int PRICE_Y = 150;
    // The count row: steppers of one and of a stack either side of the number box, then print and stop.
    public static final int ROW_Y = PRICE_Y + 14;
    public static final int ROW_HEIGHT = 14;
    public static final int LESS_STACK_X = 8;
    public static final int LESS_ONE_X = 36;
    public static final int COUNT_X = 58;
    public static final int COUNT_WIDTH = 44;
    public static final int MORE_ONE_X = 104;
    public static final int MORE_STACK_X = 126;
    public static final int STACK_BUTTON_WIDTH = 26;
    public static final int ONE_BUTTON_WIDTH = 20;
    public static final int PRINT_X = 172;
    public static final int STOP_X = 228;
    public static final int BUTTON_WIDTH = 52;
    // The status line.
    public static final int STATUS_Y = ROW_Y + ROW_HEIGHT + 6;
    public static final int BAR_X = 8;
    public static final int BAR_Y = STATUS_Y + 12;
    public static final int BAR_WIDTH = 272;
    // Two bars side by side: the stored spiritual energy and the machine's own.
    public static final int STORE_BAR_X = BAR_X;
    /**
     * The store bar spans 8 to 142 and the energy bar 146 to 280, so the pair ends where the
     * full-width BAR_X + BAR_WIDTH bar ends.
     */
    public static final int SE_BAR_X = 146;
    public static final int HALF_BAR = 134;
    // The progress strip, and the time line under it.
    public static final int PIECE_Y = BAR_Y + 16;
    public static final int PIECE_HEIGHT = 4;
    public static final int TIME_Y = PIECE_Y + PIECE_HEIGHT + 4;
    // The lamp, the redstone control and the sides toggle, top right.
    public static final int LAMP_X = 274;
    /**
     * The redstone control sits at x 256 and the sides toggle at 240. Both are tested as 12 × 12
     * boxes at y 3.
     */
    public static final int REDSTONE_X = LAMP_X - 18;
    public static final int REDSTONE_Y = 3;
    public static final int SIDES_X = REDSTONE_X - 16;
    public static final int SIDES_Y = REDSTONE_Y;
    // One stack, the steppers' large step.
    static final int STACK = 64;

    // Most digits the count box takes.
    private static final int COUNT_DIGITS = 5;
    private static final int SLOT_WELL = 18;

    // Room for the title, and the lamp's pulse while the machine works.
    private static final int TITLE_ROOM = 228;
    /**
     * The pulse advances one step every 140 ms, so a full cycle takes 8 × 140 = 1120 ms. Each
     * value shifts the lamp's texture column by 8.
     */
    private static final int[] LAMP_PULSE = {1, 2, 3, 4, 4, 3, 2, 1};
    private static final long LAMP_STEP_MILLIS = 140L;

    private static final int CHOSEN_VEIL = 0x50FFFFFF;
    private static final int SHORT = 0xFFD03A3A;

    // Where a chip's text starts, and its second line.
    private static final int CHIP_TEXT_X = 20;
    private static final int CHIP_SECOND_LINE = 9;
    // The halo's breathing range behind the chips while the machine is spending them.
    private static final int HALO_FAINT = 48;
    private static final int HALO_BRIGHT = 192;

    /**
     * One 256 × 256 sheet supplies the scroll thumb, bar fills, lamp, redstone and sides icons,
     * and the panel's face keys.
     */
    private final ResourceLocation plate = new ResourceLocation("teldavo_black_tech",
            "textures/gui/matter_decompiler.png");

    // The first refused and fuel-only items the search matched, to explain an empty grid.
    private EditBox search;
    /**
     * All three are cleared and refilled by refresh on every search change, and only the labels
     * read them.
     */
    private Item refusedMatch;
    private Item fuelMatch;
    // A drone the search matched that is too wide for this grade's bed.
    private Item frameMatch;
    private EditBox count;
    private LookButton print;
    private LookButton stop;
    /**
     * The printable items that pass the search, in the order MatterWorth.priced gives them. The
     * grid, the cursor tests and the scroll limit all index this list.
     */
    private final List<Item> shown = new ArrayList<>();
    // Text cut to fit this frame, so its whole form can be shown on hover.
    private final SharpText.Shortened shortened = new SharpText.Shortened();
    // Rates of the machine's and the store's energy, sampled each tick.
    private final RateRules.Readings seReadings = new RateRules.Readings();
    /**
     * Each set of readings gets one sample per tick in the tick method, and hover tooltips read
     * back a per-second rate from it.
     */
    private final RateRules.Readings storeReadings = new RateRules.Readings();
    // Rate of progress.
    private final RateRules.Readings pieceReadings = new RateRules.Readings();
    /**
     * refresh never touches the pick, so a chosen item stays in the column and keeps its price
     * even after the search filters it out of the grid.
     */
    private Item chosen;
    /**
     * Counted in whole rows, not pixels: the first visible cell is list index scroll × COLUMNS.
     */
    private int scroll;
    private boolean dragging;
    /**
     * The pointer's hold on the thumb from ScrollRules.grip, taken on press and reused by every
     * drag step until release.
     */
    private int grip;
    // Whether the opening sound has played; init runs again on every resize.
    private boolean clicked;
    // Whether the side-configuration panel stands in place of the grid.
    private boolean panelOpen;
    // The chest state the print tooltip was last written for; null to write it afresh.
    private Boolean printSaid;
    // What chipUnder answers for the "more" chip.
    static final int MORE = -2;

    /**
     * The menu carries all machine state shown here; the screen only reads it and sends orders and
     * button ids back.
     */
    public MatterCompilerScreen(MatterCompilerMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // Sets the image size before init runs, since widget and window positions are worked out
        // from it.
        this.f_97726_ = WIDTH;
        this.f_97727_ = HEIGHT;
    }

    @Override
    protected void m_7856_() {
        // Runs on opening and again on every resize, rebuilding all widgets. The typed search and
        // count are carried over from the old boxes so a resize loses nothing.
        super.m_7856_();

        String ns = "teldavo_black_tech";
        String was = this.search == null ? "" : this.search.m_94155_();
        this.search = new EditBox(this.f_96547_,
                this.f_97735_ + SEARCH_X + 2,
                this.f_97736_ + SEARCH_Y + 2,
                SEARCH_WIDTH - 4, SEARCH_HEIGHT - 2,
                Component.m_237115_("matter." + ns + ".compiler.search"));
        // The box draws no frame of its own. The background draws a well under it, which is why
        // the box is inset two pixels.
        this.search.m_94182_(false);
        this.search.m_94202_(0xFFE6E6E6);
        this.search.m_257771_(Component.m_237115_("matter." + ns + ".compiler.search")
                .m_130940_(ChatFormatting.DARK_GRAY));
        // The old text goes back in before the responder is attached, so restoring it does not
        // reset the scroll. refresh is called directly further down instead.
        this.search.m_94144_(was);
        this.search.m_94151_(text -> {
            // A new search starts the grid at its top row, then refresh rebuilds the list.
            this.scroll = 0;
            refresh();
        });
        m_142416_(this.search);

        // A fresh screen starts the count at 1.
        String counted = this.count == null ? "1" : this.count.m_94155_();
        this.count = new EditBox(this.f_96547_,
                this.f_97735_ + COUNT_X + 3,
                this.f_97736_ + ROW_Y + 3,
                COUNT_WIDTH - 6, ROW_HEIGHT - 4,
                Component.m_237115_("matter." + ns + ".compiler.count"));
        this.count.m_94182_(false);
        this.count.m_94202_(0xFFE6E6E6);
        this.count.m_94199_(COUNT_DIGITS);
        // Only digits get in, so no signs or letters. An empty box passes the filter and counted()
        // then reads it as 1.
        this.count.m_94153_(text -> text.chars().allMatch(Character::isDigit));
        this.count.m_94144_(counted);
        m_142416_(this.count);

        // Four steppers, ±64 and ±1, sit to either side of the count box on the same row.
        m_142416_(stepper(LESS_STACK_X, STACK_BUTTON_WIDTH, -STACK, "less_stack"));
        m_142416_(stepper(LESS_ONE_X, ONE_BUTTON_WIDTH, -1, "less_one"));
        m_142416_(stepper(MORE_ONE_X, ONE_BUTTON_WIDTH, 1, "more_one"));
        m_142416_(stepper(MORE_STACK_X, STACK_BUTTON_WIDTH, STACK, "more_stack"));

        this.print = new LookButton(this.f_97735_ + PRINT_X, this.f_97736_ + ROW_Y,
                BUTTON_WIDTH, ROW_HEIGHT,
                Component.m_237115_("matter." + ns + ".compiler.print"),
                button -> print(),
                Component.m_237115_("matter." + ns + ".compiler.print_tip"));
        this.stop = new LookButton(this.f_97735_ + STOP_X, this.f_97736_ + ROW_Y,
                BUTTON_WIDTH, ROW_HEIGHT,
                Component.m_237115_("matter." + ns + ".compiler.stop"),
                button -> stop(),
                Component.m_237115_("matter." + ns + ".compiler.stop_tip"));
        // A fresh button needs its tooltip written on the next tick.
        this.printSaid = null;
        m_142416_(this.print);
        m_142416_(this.stop);

        // Fills the grid from the restored search before the first frame draws.
        refresh();

        // Only the first init plays the opening click; later inits come from resizes.
        if (!this.clicked) {
            this.clicked = true;
            click(1.0f);
        }
    }

    /** A button stepping the order count by {@code by}. */
    private LookButton stepper(int x, int width, int by, String word) {
        // The label shows the step with its sign. For example, by = 64 gives "+64" and by = −1
        // gives "-1", since a negative number carries its own minus.
        String ns = "teldavo_black_tech";
        Component label = Component.m_237113_((by > 0 ? "+" : "") + by);
        return new LookButton(this.f_97735_ + x, this.f_97736_ + ROW_Y, width, ROW_HEIGHT,
                label,
                button -> {
                    // Steps from counted(), not the raw text, so a blank box steps from 1. The
                    // result is written back into the box. Steps up click at a higher pitch than
                    // steps down.
                    this.count.m_94144_(String.valueOf(MatterRules.stepped(counted(), by)));
                    click(by > 0 ? 1.15f : 0.95f);
                },
                Component.m_237110_("matter." + ns + ".compiler." + word, MatterCompilerScreen.STACK));
    }

    @Override
    public void m_7861_() {
        super.m_7861_();
        // A lower click as the screen goes away, matching the opening one at pitch 1.0.
        click(0.8f);
    }

    private static void click(float pitch) {
        // The sound may not be present; the click is then skipped quietly. Volume is fixed at 0.6,
        // and only the pitch varies per action.
        if (!BlackTechSounds.WINDOW_CLICK.isPresent()) return;
        Minecraft.m_91087_().m_91106_().m_120367_(
                SimpleSoundInstance.m_119755_(BlackTechSounds.WINDOW_CLICK.get(), pitch, 0.6f));
    }

    /** Rebuilds the list of printable matter matching the search, and notes the first refused,
     *  fuel-only and too-wide matches. */
    private void refresh() {
        this.shown.clear();
        // Both the search and each item name are lowercased with Locale.ROOT, so matching ignores
        // case the same way whatever the client's language.
        String asked = this.search == null
                ? "" : this.search.m_94155_().trim().toLowerCase(Locale.ROOT);
        this.refusedMatch = null;
        this.fuelMatch = null;
        this.frameMatch = null;
        // With a non-empty search, records the first refused item whose display name or registry
        // id contains the text, then stops looking. The labels use it to explain why nothing
        // shows.
        for (Item item : MatterWorth.refused()) {
            ResourceLocation id = ForgeRegistries.ITEMS.getKey(item);
            String name = new ItemStack(item).m_41786_().getString().toLowerCase(Locale.ROOT);
            if (!asked.isEmpty() && (name.contains(asked)
                    || id != null && id.toString().contains(asked))) {
                this.refusedMatch = item;
                break;
            }
        }
        // The same search over items that have a price but are not printed, kept so an empty grid
        // can name the fuel-only match.
        for (Item item : MatterWorth.unprintedPriced()) {
            ResourceLocation id = ForgeRegistries.ITEMS.getKey(item);
            String name = new ItemStack(item).m_41786_().getString().toLowerCase(Locale.ROOT);
            if (!asked.isEmpty() && (name.contains(asked)
                    || id != null && id.toString().contains(asked))) {
                this.fuelMatch = item;
                break;
            }
        }
        for (Item item : MatterWorth.priced()) {
            ResourceLocation id = ForgeRegistries.ITEMS.getKey(item);
            String name = new ItemStack(item).m_41786_().getString().toLowerCase(Locale.ROOT);
            // On an empty search contains("") is true, so every printable item at this grade is
            // shown.
            boolean named = name.contains(asked)
                    || id != null && id.toString().contains(asked);
            // Too wide for this grade only counts when the search asked for it.
            if (!asked.isEmpty() && named && this.frameMatch == null
                    && MatterCompilerBlockEntity.tooWide(item, this.f_97732_.grade())) {
                this.frameMatch = item;
            }
            // Only items printable at the menu's grade reach the grid, and with a search only
            // those it names.
            if (!MatterCompilerBlockEntity.printableAt(item, this.f_97732_.grade())
                    || !asked.isEmpty() && !named) continue;
            this.shown.add(item);
        }
        // Keeps the scroll valid after the list shrinks. For example, a view scrolled down five
        // rows comes back within range when a narrower search leaves fewer rows.
        this.scroll = ScrollRules.clamp(this.scroll, 0, maxScroll());
    }

    private int maxScroll() {
        // The largest row scroll for this many items at nine per row with four rows visible, as
        // ScrollRules reckons it.
        return ScrollRules.most(this.shown.size(), COLUMNS, ROWS);
    }

    private int thumb() {
        // Thumb height in pixels within the 70-pixel track, held at no less than LEAST_THUMB.
        return ScrollRules.thumb(TRACK, ROWS, maxScroll(), LEAST_THUMB);
    }

    private int thumbAt() {
        // The thumb's pixel offset from the track top for the current row scroll.
        return ScrollRules.thumbAt(TRACK, thumb(), this.scroll, maxScroll());
    }

    /** The order count from the number box, or 1 when it is not a number. */
    private int counted() {
        try {
            // Parses the box and passes the number through MatterRules.orderCount. An empty box
            // throws NumberFormatException and falls back to 1.
            return MatterRules.orderCount(Integer.parseInt(this.count.m_94155_()));
        } catch (NumberFormatException none) {
            return 1;
        }
    }

    /** Sends the order for the chosen matter at the chosen count. */
    private void print() {
        // Without a pick or a chest, print does nothing, not even the click. The tick method also
        // disables the button in that case.
        if (this.chosen == null || !this.f_97732_.chest()) return;
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(this.chosen);
        // The order goes out under the menu's container id with the item's registry id. If the
        // item has no id nothing is sent, though the click still plays.
        if (id != null) MatterOrder.send(this.f_97732_.f_38840_, id, counted());
        click(1.2f);
    }

    /** Sends an order for air at a count of zero. */
    private void stop() {
        // Stop has no message of its own. It goes through the same order path, with air and a
        // count of zero.
        MatterOrder.send(this.f_97732_.f_38840_, new ResourceLocation("minecraft", "air"), 0);
        click(0.9f);
    }

    /** Samples the rates and updates the widgets. */
    @Override
    public void m_181908_() {
        super.m_181908_();
        // The first menu number is the machine's own spiritual energy. Sampling each tick gives
        // the readings an even spacing for the per-second rates shown on hover.
        this.seReadings.add(this.f_97732_.number(0));
        this.storeReadings.add(this.f_97732_.storeSe());
        this.pieceReadings.add(this.f_97732_.progress());
        // The search box is hidden outright while the side panel stands in its place, so it
        // cannot catch a click meant for a face.
        this.search.f_93624_ = !this.panelOpen;
        // Visibility is reset every tick, so toggling the panel takes effect on the next tick. The
        // count row lies below the panel, so the count box stays shown.
        this.count.f_93624_ = true;
        // Print needs a chosen matter and a chest.
        boolean chest = this.f_97732_.chest();
        this.print.f_93623_ = this.chosen != null && chest;

        // Only when the chest state changes.
        if (this.printSaid == null || this.printSaid != chest) {
            this.printSaid = chest;
            String ns = "teldavo_black_tech";
            this.print.m_257544_(Tooltip.m_257550_(Component.m_237115_("matter."
                    + ns + ".compiler." + (chest ? "print_tip" : "no_chest_tip"))));
        }
    }

    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        // While a box has focus, any key but Escape goes to that box first. It falls through to
        // the screen only if the box neither uses it nor claims it through m_94204_, so typing
        // cannot trigger the screen's key actions. Escape always reaches the screen so it can
        // still close.
        if (key != GLFW.GLFW_KEY_ESCAPE && (this.search.m_93696_() || this.count.m_93696_())) {
            EditBox typing = this.search.m_93696_() ? this.search : this.count;
            return typing.m_7933_(key, scan, modifiers) || typing.m_94204_()
                    || super.m_7933_(key, scan, modifiers);
        }
        return super.m_7933_(key, scan, modifiers);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // An open side panel has nothing to scroll, and the grid is standing under it.
        if (!this.panelOpen && m_6774_(GRID_X, GRID_Y, SCROLL_X + SCROLL_WIDTH - GRID_X, ROWS * CELL, mouseX, mouseY)) {
            // The wheel area takes in the grid and the scroll bar: 174 + 6 − 8 = 172 pixels wide
            // and 72 tall.
            this.scroll = ScrollRules.wheeled(this.scroll, delta, maxScroll());
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    private boolean overScroll(double mouseX, double mouseY) {
        // The bar's hit box covers the whole 72-pixel well, not just the thumb, so a press
        // anywhere on the track moves the view.
        return !this.panelOpen && m_6774_(SCROLL_X, GRID_Y, SCROLL_WIDTH, ROWS * CELL, mouseX, mouseY);
    }

    private int alongTrack(double mouseY) {
        // Pointer position in pixels from the track's top, which lies one pixel below GRID_Y. For
        // example, a cursor 50 pixels below the window top gives 50 − 35 = 15.
        return (int) Math.floor(mouseY) - (this.f_97736_ + GRID_Y + 1);
    }

    /** The matter in the grid cell under the cursor, or null; none while the side panel is open. */
    private Item cellUnder(double mouseX, double mouseY) {
        if (this.panelOpen) return null;
        for (int row = 0; row < ROWS; row++) {
            for (int column = 0; column < COLUMNS; column++) {
                // Worked example: with scroll 1, row 0 and column 2, the cell shows list index (1
                // + 0) × 9 + 2 = 11.
                int at = (this.scroll + row) * COLUMNS + column;
                // Cells fill row by row, so the first index past the list means every later cell
                // is empty too. The search can stop there.
                if (at >= this.shown.size()) return null;
                if (m_6774_(GRID_X + column * CELL, GRID_Y + row * CELL, CELL, CELL, mouseX, mouseY)) {
                    return this.shown.get(at);
                }
            }
        }
        return null;
    }

    /** Which element chip lies under the cursor: {@link #MORE} on the last one when there are more
     *  than fit, -1 otherwise. */
    private int chipUnder(double mouseX, double mouseY) {
        // Answers an element index of zero or more, MORE (−2) for the overflow chip, or −1 for
        // none. The two negatives never clash with a real element.
        List<Integer> elements = makeUp();
        int shown = chipsShown(elements.size());
        for (int i = 0; i < shown; i++) {
            if (m_6774_(chipX(i), chipY(i), CHIP_WIDTH, CHIP_HEIGHT, mouseX, mouseY)) {
                return elements.get(i);
            }
        }
        // The overflow chip takes the slot right after the last shown chip. That is slot 11
        // whenever the list is cut.
        if (shown < elements.size()
                && m_6774_(chipX(shown), chipY(shown), CHIP_WIDTH, CHIP_HEIGHT, mouseX, mouseY)) {
            return MORE;
        }
        return -1;
    }

    // All chips when they fit, otherwise one less to leave room for the "more" chip.
    static int chipsShown(int elements) {
        // Twelve slots in all. For 12 elements all 12 show; for 13, only 11 show and slot 11
        // becomes "+2".
        int room = CHIP_COLUMNS * CHIP_ROWS;
        return elements <= room ? elements : room - 1;
    }

    /** The elements past the chips shown. */
    private List<Integer> rest() {
        List<Integer> elements = makeUp();
        // A view over the fresh list makeUp builds, starting right after the shown chips.
        return elements.subList(chipsShown(elements.size()), elements.size());
    }

    private List<Component> restLines() {
        String ns = "teldavo_black_tech";
        List<Component> lines = new ArrayList<>();
        // A header with the count of hidden elements, then one line per element with what the
        // order needs and what the machine stores. Lines the machine cannot cover are coloured
        // red.
        lines.add(Component.m_237110_("matter." + ns + ".compiler.rest", rest().size()));
        for (int e : rest()) {
            lines.add(Component.m_237110_("matter." + ns + ".compiler.rest_line",
                            MatterRules.ELEMENTS[e],
                            Component.m_237115_("element." + ns + "." + MatterRules.ELEMENT_WORDS[e]),
                            MachineMenu.great(needed(e)),
                            MachineMenu.great(this.f_97732_.stored(e)))
                    .m_130940_(scarce(e) ? ChatFormatting.RED : ChatFormatting.GRAY));
        }
        return lines;
    }

    private static int chipX(int i) {
        // Fills chips row-first. For example, i = 7 gives x 8 + 1 × 45 = 53 and y 110 + 1 × 18 =
        // 128.
        return CHIPS_X + i % CHIP_COLUMNS * CHIP_WIDTH;
    }

    private static int chipY(int i) {
        return CHIPS_Y + i / CHIP_COLUMNS * CHIP_HEIGHT;
    }

    private boolean overRedstone(double mouseX, double mouseY) {
        return m_6774_(REDSTONE_X, REDSTONE_Y, 12, 12, mouseX, mouseY);
    }

    private boolean overSides(double mouseX, double mouseY) {
        // The toggle exists only when the menu reports sides, so with none there is no hit box, no
        // click and no tooltip.
        return this.f_97732_.hasSides() && m_6774_(SIDES_X, SIDES_Y, 12, 12, mouseX, mouseY);
    }

    /** Which side key lies under the cursor, as a face button id, or -1 - only while the panel is
     *  open. */
    private int keyUnder(double mouseX, double mouseY) {
        // Two kinds with six faces each, placed as MachineScreen lays them out. The first key
        // under the cursor gives its face button id, and a kind the menu has no sides for is
        // skipped.
        if (!this.panelOpen || !this.f_97732_.hasSides()) return -1;
        for (int kind = 0; kind < 2; kind++) {
            if (!this.f_97732_.hasSides(kind)) continue;
            for (int face = 0; face < 6; face++) {
                if (m_6774_(MachineScreen.keyX(kind, face), MachineScreen.keyY(face), 12, 12, mouseX, mouseY)) {
                    return MachineMenu.faceButton(kind, face);
                }
            }
        }
        return -1;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Button id 0 is the redstone control; side keys send their face button id.
        if (button == 0 && this.f_96541_ != null && this.f_96541_.f_91072_ != null) {
            if (overRedstone(mouseX, mouseY)) {
                this.f_96541_.f_91072_.m_105208_(this.f_97732_.f_38840_, 0);
                click(1.2f);
                return true;
            }
            int key = keyUnder(mouseX, mouseY);
            if (key >= 0) {
                this.f_96541_.f_91072_.m_105208_(this.f_97732_.f_38840_, key);
                click(1.2f);
                return true;
            }
        }
        // The sides toggle comes before the grid and scroll tests. cellUnder and overScroll
        // already return nothing while the panel is open, so a panel click never lands on the grid
        // beneath.
        if (button == 0 && overSides(mouseX, mouseY)) {
            this.panelOpen = !this.panelOpen;
            click(this.panelOpen ? 1.1f : 0.9f);
            return true;
        }
        if (button == 0 && overScroll(mouseX, mouseY)) {
            // A press on the track records the grip and moves the view right away, then dragging
            // keeps it following the pointer until release.
            int pointer = alongTrack(mouseY);
            this.grip = ScrollRules.grip(thumb(), thumbAt(), pointer);
            this.scroll = ScrollRules.dragged(TRACK, thumb(), maxScroll(), pointer, this.grip);
            this.dragging = true;
            return true;
        }
        // A grid click only sets the local pick. Anything not handled here goes to the container
        // screen's own click handling.
        Item cell = cellUnder(mouseX, mouseY);
        if (button == 0 && cell != null) {
            // Choosing sends nothing; only print does.
            this.chosen = cell;
            click(1.1f);
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (this.dragging && button == 0) {
            // Recomputes the row scroll from the pointer and the grip taken on press, so the drag
            // follows the cursor smoothly.
            this.scroll = ScrollRules.dragged(TRACK, thumb(), maxScroll(), alongTrack(mouseY), this.grip);
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (this.dragging && button == 0) {
            // Only the release that ends a scroll drag is swallowed; any other release goes to the
            // container screen.
            this.dragging = false;
            return true;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The dim backdrop, then the container screen's frame, widgets and labels. Labels fill the
        // shortened list used below, and tooltips come last so they draw on top.
        m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        m_280072_(graphics, mouseX, mouseY);
        // A cut line shows in full under the cursor.
        Component whole = this.shortened.under(mouseX - this.f_97735_, mouseY - this.f_97736_);
        if (whole != null) graphics.m_280557_(this.f_96547_, whole, mouseX, mouseY);
        // Each bar explains itself on hover.
        if (m_6774_(SE_BAR_X, BAR_Y, HALF_BAR, 12, mouseX, mouseY)) {
            graphics.m_280245_(this.f_96547_, SharpText.lines(this.f_96547_, List.of(
                    MachineMenu.exactly(this.f_97732_::seLine),
                    MachineMenu.rateLine("spiritual_energy", this.seReadings.perSecond()))),
                    mouseX, mouseY);
        } else if (m_6774_(STORE_BAR_X, BAR_Y, HALF_BAR, 12, mouseX, mouseY)) {
            graphics.m_280245_(this.f_96547_, SharpText.lines(this.f_96547_, List.of(
                    MachineMenu.exactly(this.f_97732_::storeLine),
                    MachineMenu.rateLine("spiritual_energy", this.storeReadings.perSecond()))),
                    mouseX, mouseY);
        } else if (m_6774_(BAR_X, PIECE_Y, BAR_WIDTH, PIECE_HEIGHT, mouseX, mouseY)) {
            graphics.m_280245_(this.f_96547_, SharpText.lines(this.f_96547_, List.of(
                    Component.m_237110_("bar.teldavo_black_tech.progress",
                            MachineMenu.figure(this.f_97732_.progress()),
                            MachineMenu.figure(this.f_97732_.progressWhole())),
                    MachineMenu.rateLine("progress", this.pieceReadings.perSecond()))),
                    mouseX, mouseY);
        }
        // The price of the matter under the cursor.
        Item cell = cellUnder(mouseX, mouseY);
        if (cell != null) {
            graphics.m_280666_(this.f_96547_, priceLines(cell), mouseX, mouseY);
        }
        // While the panel is open no chip tooltip is shown. The overflow chip lists the hidden
        // elements instead of a single one.
        int chip = this.panelOpen ? -1 : chipUnder(mouseX, mouseY);
        if (chip >= 0) {
            graphics.m_280666_(this.f_96547_, chipLines(chip), mouseX, mouseY);
        } else if (chip == MORE) {
            graphics.m_280666_(this.f_96547_, restLines(), mouseX, mouseY);
        }
        if (overRedstone(mouseX, mouseY)) {
            graphics.m_280666_(this.f_96547_, this.f_97732_.redstoneLines(), mouseX, mouseY);
        }
        if (overSides(mouseX, mouseY)) {
            graphics.m_280666_(this.f_96547_, this.f_97732_.sidesLines(this.panelOpen), mouseX, mouseY);
        }
        int key = keyUnder(mouseX, mouseY);
        if (key >= 0) {
            // The face button id is split back into its kind and face so the menu can describe
            // that side.
            graphics.m_280666_(this.f_96547_, this.f_97732_.faceLines(
                    MachineMenu.faceButtonKind(key), MachineMenu.faceButtonFace(key)), mouseX, mouseY);
        }
    }

    private static List<Component> priceLines(Item item) {
        String ns = "teldavo_black_tech";
        List<Component> lines = new ArrayList<>();
        lines.add(new ItemStack(item).m_41786_());
        MatterRules.Worth worth = MatterWorth.worth(item);
        // An item without a worth shows only its name.
        if (worth == null) return lines;

        lines.add(Component.m_237110_("matter." + ns + ".compiler.price",
                        MachineMenu.figure(worth.compileSe(100)),
                        MachineMenu.figure(worth.atomsCompiled()))
                .m_130940_(ChatFormatting.GRAY));

        // Each element present in the compiled matter, with its amount.
        for (int e : MatterRules.present(MatterRules.compiled(worth))) {
            lines.add(Component.m_237110_("tooltip." + ns + ".matter.element",
                    MatterRules.ELEMENTS[e],
                    Component.m_237115_("element." + ns + "." + MatterRules.ELEMENT_WORDS[e]),
                    MachineMenu.figure(worth.compiled(e)))
                    .m_130940_(ChatFormatting.DARK_GRAY));
        }
        return lines;
    }

    /** The elements the chosen matter is compiled from. */
    private List<Integer> makeUp() {
        MatterRules.Worth worth = this.chosen == null ? null : MatterWorth.worth(this.chosen);
        // Empty when nothing is picked or the pick has no worth, so every chip loop then draws
        // nothing.
        return worth == null ? List.of() : MatterRules.present(MatterRules.compiled(worth));
    }

    /** The atoms of this element the chosen count needs. */
    private BigInteger needed(int element) {
        MatterRules.Worth worth = this.chosen == null ? null : MatterWorth.worth(this.chosen);
        if (worth == null) return BigInteger.ZERO;
        // Multiplied as BigInteger, so a large per-item amount times the order count cannot
        // overflow a long. With no pick or worth the answer is zero.
        return BigInteger.valueOf(worth.compiled(element)).multiply(BigInteger.valueOf(counted()));
    }

    private boolean scarce(int element) {
        // An element is short when the stored amount is below what the whole order needs. The
        // result turns chips, hover lines and the price red.
        return this.f_97732_.stored(element).compareTo(needed(element)) < 0;
    }

    /** The tooltip of an element chip: what the order needs of it, and what the machine holds. */
    private List<Component> chipLines(int element) {
        String ns = "teldavo_black_tech";
        return List.of(
                Component.m_237110_("matter." + ns + ".window.element",
                        MatterRules.ELEMENTS[element],
                        Component.m_237115_("element." + ns + "." + MatterRules.ELEMENT_WORDS[element])),
                Component.m_237110_("matter." + ns + ".compiler.needs",
                        MachineMenu.great(needed(element)), MachineMenu.figure(counted()))
                        .m_130940_(ChatFormatting.GRAY),
                Component.m_237110_("matter." + ns + ".compiler.holds",
                        MachineMenu.great(this.f_97732_.stored(element)))
                        .m_130940_(scarce(element) ? ChatFormatting.RED : ChatFormatting.GRAY));
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // Drawn behind everything here: window, animated flow, wells, grid, chips, bars, lamp and
        // controls.
        CultivationLook.window(graphics, this.f_97735_, this.f_97736_, this.f_97726_, this.f_97727_);

        // The flow runs at the pace of the current piece while the machine works.
        boolean working = SoundRules.working(this.f_97732_.status());
        // A single wall-clock reading drives every animation in this frame, so the ring, halo and
        // lamp stay in step.
        long now = Util.m_137550_();
        // progressWhole is held at Integer.MAX_VALUE before the cast, so a long beyond int range
        // cannot wrap to a negative period.
        MatterLook.flow(graphics, this.f_97735_, this.f_97736_, FlowRules.COMPILER,
                2, working, FlowRules.period((int) Math.min(Integer.MAX_VALUE, this.f_97732_.progressWhole())), false);

        // The ring around the chosen cell turns faster and brighter while working.
        MatterLook.ring(graphics, this.f_97735_ + CHOSEN_X + CELL / 2,
                this.f_97736_ + CHOSEN_Y + CELL / 2,
                FlowRules.turn(now, working ? 6000L : 20000L),
                working ? 144 : 64);

        // Wells for the lamp, the redstone control and the sides toggle.
        well(graphics, this.f_97735_ + LAMP_X - 1, this.f_97736_ + 5 - 1, 9, 9);
        well(graphics, this.f_97735_ + REDSTONE_X - 1, this.f_97736_ + REDSTONE_Y - 1, 14, 14);
        if (this.f_97732_.hasSides()) {
            well(graphics, this.f_97735_ + SIDES_X - 1, this.f_97736_ + SIDES_Y - 1, 14, 14);
        }

        // Under the open panel the search well, grid and scroll bar are not drawn at all. This
        // matches the hidden edit boxes and the grid's cursor tests.
        if (!this.panelOpen) {
            well(graphics, this.f_97735_ + SEARCH_X, this.f_97736_ + SEARCH_Y,
                    SEARCH_WIDTH, SEARCH_HEIGHT);
            for (int row = 0; row < ROWS; row++) {
                for (int column = 0; column < COLUMNS; column++) {
                    int x = this.f_97735_ + GRID_X + column * CELL;
                    int y = this.f_97736_ + GRID_Y + row * CELL;
                    well(graphics, x, y, CELL, CELL);

                    int at = (this.scroll + row) * COLUMNS + column;
                    if (at < this.shown.size()) {
                        Item item = this.shown.get(at);
                        // Items are registry singletons, so identity picks out the chosen cell.
                        // The veil goes down before the item so the item draws over it.
                        if (item == this.chosen) {
                            graphics.m_280509_(x + 1, y + 1, x + CELL - 1, y + CELL - 1, CHOSEN_VEIL);
                        }
                        graphics.m_280480_(new ItemStack(item), x + 1, y + 1);
                    }
                }
            }

            well(graphics, this.f_97735_ + SCROLL_X, this.f_97736_ + GRID_Y, SCROLL_WIDTH, ROWS * CELL);
            // The thumb uses plate row 210 while dragged or hovered and 168 otherwise, drawn
            // SCROLL_WIDTH − 2 wide inside the well.
            int lit = this.dragging || overScroll(mouseX, mouseY) ? 210 : 168;
            graphics.m_280163_(this.plate, this.f_97735_ + SCROLL_X + 1,
                    this.f_97736_ + GRID_Y + 1 + thumbAt(),
                    0.0f, lit, SCROLL_WIDTH - 2, thumb(), 256, 256);
        }

        // The well sits one pixel up and left of CHOSEN_X and CHOSEN_Y, so the 18-pixel frame
        // surrounds the item drawn at the chosen position.
        well(graphics, this.f_97735_ + CHOSEN_X - 1, this.f_97736_ + CHOSEN_Y - 1, CELL, CELL);
        if (this.chosen != null) {
            graphics.m_280480_(new ItemStack(this.chosen), this.f_97735_ + CHOSEN_X, this.f_97736_ + CHOSEN_Y);
        }

        // The element chips; while the machine is printing the chosen matter they glow behind.
        List<Integer> elements = makeUp();
        // Chips glow only when the machine works on the very item picked here. Picking something
        // else while it runs shows them still.
        boolean spending = working && this.chosen != null
                && this.chosen == this.f_97732_.ordered();
        // The halo brightness moves between HALO_FAINT and HALO_BRIGHT over a 1200 ms period, and
        // all chips share one value per frame.
        int glow = FlowRules.breath(now, 1200L, HALO_FAINT, HALO_BRIGHT);
        for (int i = 0; i < chipsShown(elements.size()); i++) {
            if (spending) {
                MatterLook.halo(graphics, this.f_97735_ + chipX(i), this.f_97736_ + chipY(i), glow);
            }
            // Only the atom icon is drawn here. Each chip's symbol and needed figure come later in
            // the labels.
            MatterLook.atom(graphics, elements.get(i), this.f_97735_ + chipX(i), this.f_97736_ + chipY(i));
        }

        // Only the count sits in a well; the steppers are buttons.
        well(graphics, this.f_97735_ + COUNT_X, this.f_97736_ + ROW_Y, COUNT_WIDTH, ROW_HEIGHT);

        // The stored energy and the machine's own, then the progress strip.
        bar(graphics, STORE_BAR_X, BAR_Y, HALF_BAR, 12, 168, this.f_97732_.storeSe(), this.f_97732_.storeSeSpace());
        bar(graphics, SE_BAR_X, BAR_Y, HALF_BAR, 12, 168, this.f_97732_.number(0), this.f_97732_.number(1));
        bar(graphics, BAR_X, PIECE_Y, BAR_WIDTH, PIECE_HEIGHT, 210, this.f_97732_.progress(), this.f_97732_.progressWhole());

        // The lamp pulses while working.
        int step = working
                ? LAMP_PULSE[(int) ((now / LAMP_STEP_MILLIS) % LAMP_PULSE.length)] : 0;
        graphics.m_280163_(this.plate, this.f_97735_ + LAMP_X, this.f_97736_ + 5,
                176 + step * 8, 0.0f, 7, 7, 256, 256);

        // The redstone icon's column comes from the mode, 13 pixels per mode, and hovering moves
        // down one 13-pixel row.
        int lit = overRedstone(mouseX, mouseY) ? 13 : 0;
        graphics.m_280163_(this.plate, this.f_97735_ + REDSTONE_X, this.f_97736_ + REDSTONE_Y,
                176 + this.f_97732_.redstoneMode() * 13, 16 + lit, 12, 12, 256, 256);

        if (this.f_97732_.hasSides()) {
            // Four icon columns: closed, open, and each again when hovered. For example, open and
            // hovered gives 1 + 2 = 3.
            int face = (this.panelOpen ? 1 : 0) + (overSides(mouseX, mouseY) ? 2 : 0);
            graphics.m_280163_(this.plate, this.f_97735_ + SIDES_X, this.f_97736_ + SIDES_Y,
                    176 + face * 13, 106.0f, 12, 12, 256, 256);

            // The panel is drawn last in the background, over the search and grid area left empty
            // above.
            if (this.panelOpen) panel(graphics, mouseX, mouseY);
        }
    }

    /** A sunken inset, in the kit's look when the kit is on. */
    private static void well(GuiGraphics graphics, int x, int y, int width, int height) {
        // CultivationLook.kit() chooses between the kit's slot look and the plain sunken inset for
        // every well on the screen.
        if (CultivationLook.kit()) {
            CultivationLook.slot(graphics, x, y, width, height);
        } else {
            CultivationLook.sunk(graphics, x, y, width, height);
        }
    }

    /** A bar filled from the plate's row {@code fillV} by {@code held} against {@code capacity}. */
    private void bar(GuiGraphics graphics, int x, int y, int width, int height, int fillV,
                     long held, long capacity) {
        CultivationLook.bar(graphics, this.f_97735_ + x, this.f_97736_ + y, width, height);

        // MachineRules.barFill turns held against capacity into pixels of width. Nothing is filled
        // at zero or below, so an empty bar shows only its frame.
        int fill = MachineRules.barFill(held, capacity, width);
        if (fill <= 0) return;
        graphics.m_280163_(this.plate, this.f_97735_ + x, this.f_97736_ + y, 0.0f, fillV, fill, height, 256, 256);
    }

    /** The side-configuration panel, drawn over the search box and the top of the grid. */
    private void panel(GuiGraphics graphics, int mouseX, int mouseY) {
        // A 140 × 43 card starts at the grid's left edge, one pixel above the search row.
        int left = this.f_97735_ + GRID_X;
        int top = this.f_97736_ + SEARCH_Y - 1;
        CultivationLook.card(graphics, left, top, 140, 43, () -> {
            graphics.m_280260_(this.plate, left, top, 140, 43,
                    4, 12, 12, 176, 42);
        });

        // Each kind's caption, then its six face keys.
        int under = keyUnder(mouseX, mouseY);
        for (int kind = 0; kind < 2; kind++) {
            if (!this.f_97732_.hasSides(kind)) continue;

            int cx = this.f_97735_ + MachineScreen.KIND_X[kind];
            int cy = this.f_97736_ + 23;
            graphics.m_280163_(this.plate, cx, cy, 176 + kind * 13,
                    92.0f, 12, 12, 256, 256);

            for (int face = 0; face < 6; face++) {
                int x = this.f_97735_ + MachineScreen.keyX(kind, face);
                int y = this.f_97736_ + MachineScreen.keyY(face);

                // The side mode picks the key's column, and hovering adds three to use the
                // highlighted set. Each kind has its own row, 13 pixels apart.
                int column = this.f_97732_.sideMode(kind, face)
                        + (under == MachineMenu.faceButton(kind, face) ? 3 : 0);
                graphics.m_280163_(this.plate, x, y, 176 + column * 13,
                        56 + kind * 13, 12, 12, 256, 256);

                // A tint from the face's mode is washed over the key, then the face's small 5 × 5
                // mark is drawn one pixel inside it.
                MachineScreen.wash(graphics, x, y, FaceRules.fromMode(this.f_97732_.sideMode(kind, face)));

                graphics.m_280163_(this.plate, x + 1, y + 1, 176 + face * 6,
                        84.0f, 5, 5, 256, 256);
            }
        }
    }

    /** The count in stacks of the chosen matter's own size where MatterRules reads it so, otherwise
     *  as a plain figure. */
    private Component countWords(int counted) {
        String ns = "teldavo_black_tech";
        // Uses the picked item's own stack size, so orders of items with smaller stacks read
        // correctly. With no pick it falls back to 64.
        int size = this.chosen == null ? STACK : new ItemStack(this.chosen).m_41741_();
        if (!MatterRules.inStacks(counted, size)) {
            return Component.m_237113_(MachineMenu.figure(counted));
        }
        int[] stacks = MatterRules.stacks(counted, size);
        // stacks[0] of one picks the singular key and any other count the plural. stacks[1] of
        // zero adds "_even", so the text can leave out a remainder.
        String word = (stacks[0] == 1 ? "stack" : "stacks") + (stacks[1] == 0 ? "_even" : "");
        return Component.m_237110_("matter." + ns + ".compiler." + word,
                MachineMenu.figure(stacks[0]), MachineMenu.figure(stacks[1]),
                MachineMenu.figure(counted));
    }

    /** What the order will take of spiritual energy and of atoms, each red where the machine is
     *  short of it. */
    private Component priceWords(MatterRules.Worth worth, int counted) {
        String ns = "teldavo_black_tech";
        // Energy is the per-item price times the count through MatterRules.timesPrice. Atoms are
        // multiplied as BigInteger so a large order cannot overflow.
        long se = MatterRules.timesPrice(worth.compileSe(100), counted);
        BigInteger atoms = BigInteger.valueOf(worth.atomsCompiled()).multiply(BigInteger.valueOf(counted));

        // Judged against the energy on hand, stored included, and against the elements the run will
        // actually take.
        boolean seShort = this.f_97732_.number(0)
                + this.f_97732_.storeSe() < se;
        boolean atomsShort = false;
        // Atoms count as short if any single element is, not by comparing the total.
        for (int e : makeUp()) {
            atomsShort |= scarce(e);
        }
        MutableComponent seWords = Component.m_237113_(MachineMenu.figure(se));
        MutableComponent atomWords = Component.m_237113_(MachineMenu.great(atoms));
        // Each part turns red on its own, so the player can tell which of the two is lacking.
        if (seShort) seWords = seWords.m_130938_(style -> style.m_178520_(CultivationLook.onPanel(SHORT)));
        if (atomsShort) atomWords = atomWords.m_130938_(style -> style.m_178520_(CultivationLook.onPanel(SHORT)));
        return Component.m_237110_("matter." + ns + ".compiler.cost",
                countWords(counted), seWords, atomWords);
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        String ns = "teldavo_black_tech";

        // Each frame records its own cut lines afresh.
        this.shortened.clear();

        // Font, colours and shadow come from CultivationLook once per frame and are shared by
        // every label below.
        Font look = CultivationLook.font(this.f_96547_);
        int ink = CultivationLook.ink(0xFFE6E6E6);
        int muted = CultivationLook.muted(0xFFE6E6E6);
        int red = CultivationLook.onPanel(SHORT);
        boolean shadow = CultivationLook.shadow();

        CultivationLook.title(graphics, look, this.f_96539_, this.f_97728_, this.f_97729_,
                TITLE_ROOM, 0xFFE6E6E6);

        // The column beside the grid: the pick and its price, or why the search found nothing.
        int middle = COLUMN_X + COLUMN_WIDTH / 2;
        MatterRules.Worth worth = this.chosen == null ? null : MatterWorth.worth(this.chosen);
        // The order of the tests matters. A refused match explains itself whenever nothing is
        // picked; fuel and frame reasons show only when the grid is empty; otherwise a prompt to
        // choose shows.
        if (this.chosen == null && this.refusedMatch != null) {
            Component why = Component.m_237110_("matter." + ns + ".compiler.refused",
                    new ItemStack(this.refusedMatch).m_41786_());
            centred(graphics, look, why, null, middle, NAME_Y, red, shadow);
        } else if (this.chosen == null && this.fuelMatch != null && this.shown.isEmpty()) {
            Component why = Component.m_237110_("matter." + ns + ".compiler.fuel",
                    new ItemStack(this.fuelMatch).m_41786_());
            centred(graphics, look, why, null, middle, NAME_Y, red, shadow);
        } else if (this.chosen == null && this.frameMatch != null && this.shown.isEmpty()) {
            // The drone's frame side against the bed this grade offers.
            int frame = DroneRules.FRAME_SIDE[((DroneItem) this.frameMatch).kind()];
            int bed = DroneRules.bed(this.f_97732_.grade());
            Component why = Component.m_237110_("matter." + ns + ".compiler.frame",
                    new ItemStack(this.frameMatch).m_41786_(), frame, frame, bed, bed);
            centred(graphics, look, why, null, middle, NAME_Y, red, shadow);
        } else if (this.chosen == null) {
            centred(graphics, look, Component.m_237115_("matter." + ns + ".compiler.choose"),
                    null, middle, NAME_Y, muted, shadow);
        } else {
            centred(graphics, look, new ItemStack(this.chosen).m_41786_(), null, middle, NAME_Y, ink, shadow);
            if (worth != null) {
                // Built as suppliers so MachineMenu.shortly can build a shorter form only when the
                // full line is too wide for the column.
                java.util.function.Supplier<Component> each = () ->
                        Component.m_237110_("matter." + ns + ".compiler.each_se", MachineMenu.figure(worth.compileSe(100)));
                java.util.function.Supplier<Component> atoms = () ->
                        Component.m_237110_("matter." + ns + ".compiler.each_atoms", MachineMenu.figure(worth.atomsCompiled()));
                centred(graphics, look, each.get(), () -> MachineMenu.shortly(each), middle, EACH_SE_Y, muted, shadow);
                centred(graphics, look, atoms.get(), () -> MachineMenu.shortly(atoms), middle, EACH_ATOMS_Y, muted, shadow);
            }
        }

        // Each chip: the element's symbol over the atoms needed, red where the machine is short.
        if (!this.panelOpen) {
            List<Integer> elements = makeUp();
            // A chip's figure has 45 − 20 − 1 = 24 pixels beside the icon before it gets cut.
            int room = CHIP_WIDTH - CHIP_TEXT_X - 1;
            int shown = chipsShown(elements.size());
            for (int i = 0; i < shown; i++) {
                int e = elements.get(i);
                // Symbol and figure share the chip's colour, red when the machine holds less than
                // the order needs.
                int colour = scarce(e) ? red : ink;
                graphics.m_280056_(look, MatterRules.ELEMENTS[e], chipX(i) + CHIP_TEXT_X, chipY(i), colour, shadow);
                java.math.BigInteger need = needed(e);
                java.util.function.Supplier<Component> figure = () -> Component.m_237113_(MachineMenu.great(need));
                this.shortened.draw(graphics, look, figure.get(),
                        () -> MachineMenu.shortly(figure),
                        chipX(i) + CHIP_TEXT_X, chipY(i) + CHIP_SECOND_LINE, room, colour, shadow);
            }
            // The last chip counts the elements that did not fit.
            if (shown < elements.size()) {
                // Red when any of the rest is short.
                boolean short_ = false;
                // The overflow chip is red if any hidden element is short, which matches the red
                // lines in its hover list.
                for (int e : rest()) {
                    short_ |= scarce(e);
                }
                graphics.m_280056_(look, "+" + (elements.size() - shown), chipX(shown) + CHIP_TEXT_X,
                        chipY(shown), short_ ? red : ink, shadow);
                graphics.m_280614_(look, Component.m_237115_("matter." + ns + ".compiler.more"),
                        chipX(shown) + CHIP_TEXT_X, chipY(shown) + CHIP_SECOND_LINE,
                        short_ ? red : muted, shadow);
            }
        }

        // The whole order's price.
        if (worth != null) {
            int counted = counted();
            // The count is read once and held, so the full price and its shortened form describe
            // the same order.
            shortened.draw(graphics, look, priceWords(worth, counted),
                    () -> MachineMenu.shortly(() -> priceWords(worth, counted)),
                    BAR_X, PRICE_Y, BAR_WIDTH, ink, shadow);
        }

        // The status line spans the full bar width and is recorded when cut, so hovering shows it
        // whole.
        shortened.draw(graphics, look, this.f_97732_.statusLine(),
                () -> MachineMenu.shortly(this.f_97732_::statusLine), BAR_X, STATUS_Y, BAR_WIDTH, ink, shadow);

        // The bars' numbers, shortened when wider than the bar.
        SharpText.draw(graphics, this.f_96547_, this.f_97732_.storeLine(),
                () -> MachineMenu.shortly(this.f_97732_::storeLine),
                STORE_BAR_X + 3, BAR_Y + 2, HALF_BAR - 6, 0xFFE6E6E6, true);
        SharpText.draw(graphics, this.f_96547_, this.f_97732_.seLine(),
                () -> MachineMenu.shortly(this.f_97732_::seLine),
                SE_BAR_X + 3, BAR_Y + 2, HALF_BAR - 6, 0xFFE6E6E6, true);

        // The time left on a running order, otherwise the hint.
        Item ordered = this.f_97732_.ordered();
        // A time is shown only while an ordered item still has some left. Otherwise the hint takes
        // that line.
        if (ordered != null && this.f_97732_.left() > 0) {
            // Every long is held at Integer.MAX_VALUE before narrowing, so large values reach
            // MatterRules.ticksLeft as the largest int instead of wrapping negative.
            long ticks = MatterRules.ticksLeft((int) Math.min(Integer.MAX_VALUE, this.f_97732_.left()),
                    new ItemStack(ordered).m_41741_(),
                    (int) Math.min(Integer.MAX_VALUE, this.f_97732_.progressWhole()),
                    (int) Math.min(Integer.MAX_VALUE, this.f_97732_.progress()));
            shortened.draw(graphics, look,
                    Component.m_237110_("matter." + ns + ".compiler.time", MatterRules.clock(ticks)),
                    null, BAR_X, TIME_Y, BAR_WIDTH, muted, shadow);
        } else {
            shortened.draw(graphics, look, Component.m_237115_("matter." + ns + ".compiler.hint"),
                    null, BAR_X, TIME_Y, BAR_WIDTH, muted, shadow);
        }
    }

    /** Draws text centred on {@code middle}, shortened to the column's width; a shortened line is kept
     *  so its whole form shows on hover. */
    private void centred(GuiGraphics graphics, Font look, Component whole,
                         java.util.function.Supplier<Component> shorter,
                         int middle, int y, int colour, boolean shadow) {
        // SharpText.fit decides whether the full text fits COLUMN_WIDTH (92) and gives back the
        // text to draw with its width.
        SharpText.Fitted fitted = SharpText.fit(look, whole, shorter, COLUMN_WIDTH);
        graphics.m_280649_(look, fitted.text(), middle - fitted.width() / 2, y, colour, shadow);
        // The left edge is middle − width / 2. For example, a 60-pixel line starts at 234 − 30 =
        // 204, and only a cut line is kept for hover.
        if (fitted.shortened()) this.shortened.keep(whole, middle - fitted.width() / 2, y, fitted.width(), look.f_92710_);
    }
}
