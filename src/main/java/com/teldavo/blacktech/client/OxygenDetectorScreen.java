/*
 * Draws the oxygen detector's gauge and turns its clicks into menu button ids sent to the server.
 * Setup adds the gas button, four tabs, three settings buttons and the floor slider. words() then
 * refreshes their labels, visibility and tab states from the block entity found at the menu's
 * position, on setup, on every tab click and on every tick. The background pass draws the mode
 * sprite, the card and, on the plan page, the blueprint, and the label pass draws the open page's
 * text. The open page is static and shared by every opened screen, while the chosen floor belongs
 * to one screen and is read and written by the slider, the scroll handler and the blueprint.
 */
package com.teldavo.blacktech.client;

import com.teldavo.blacktech.content.GaugeRules;
import com.teldavo.blacktech.content.MachineMenu;
import com.teldavo.blacktech.content.OxygenDetectorBlockEntity;
import com.teldavo.blacktech.content.OxygenMenu;
import com.teldavo.blacktech.content.OxygenRules;
import com.teldavo.blacktech.content.ScreenRules;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

/**
 * The detector's gauge: four pages (gases, settings, leaks, plan), switched by
 * a row of tabs.
 *
 * <p>The plan page draws one floor of the scanned area, and a slider under the
 * blueprint picks which floor is shown.</p>
 *
 * <p>Tabs the grade has not unlocked stay on screen but inactive, with a
 * tooltip naming the grade they need.</p>
 */
public class OxygenDetectorScreen extends MachineScreen {
    /**
     * The mode button and where its sprites sit on the sheet.
     */
    public static final int MODE_X = 106;
    public static final int MODE_Y = 68;
    public static final int MODE_SIZE = 12;
    /**
     * Sprites on the sheet are MODE_SIZE + 1 = 13 pixels apart; the background pass picks one from
     * the mode and the hover state.
     */
    public static final int MODE_U = 176;
    public static final int MODE_V = 120;
    /**
     * The button choosing which gas the comparator output follows.
     */
    public static final int GAS_X = 8;
    public static final int GAS_Y = 68;
    /**
     * The gas button runs from x 8 to 102, stopping 4 pixels short of the mode button at 106.
     */
    public static final int GAS_WIDTH = 94;
    public static final int GAS_HEIGHT = 12;
    /**
     * The words that switch between the pages, four across and never wrapping.
     */
    public static final int TAB_X = 8;
    public static final int TAB_Y = 83;
    /**
     * Four 40-pixel tabs make 160 pixels, exactly LIST_WIDTH, so from TAB_X = 8 they end flush
     * with the card's right edge at 168.
     */
    public static final int TABS = 4;
    public static final int TAB_WIDTH = 40;
    public static final int TAB_HEIGHT = 11;
    /**
     * The page area, drawn as a card.
     */
    public static final int LIST_X = 8;
    public static final int LIST_Y = 98;
    public static final int LIST_WIDTH = 160;
    public static final int LIST_HEIGHT = 62;
    public static final int LIST_ROW = 10;
    /**
     * With these values LIST_ROWS is (62 - 2 * 3) / 10 = 5 rows.
     */
    public static final int LIST_PAD = 3;
    /** The rows that fit inside the card's padding. */
    public static final int LIST_ROWS = (LIST_HEIGHT - 2 * LIST_PAD) / LIST_ROW;
    /**
     * Where the three settings stand.
     */
    public static final int SET_X = 12;
    /**
     * The three buttons stand SET_PITCH apart at y 102, 116 and 130, and the last ends at 142,
     * inside the card that runs from 98 to 160.
     */
    public static final int SET_Y = 102;
    public static final int SET_WIDTH = LIST_WIDTH - 8;
    public static final int SET_HEIGHT = 12;
    public static final int SET_PITCH = 14;
    /** The blueprint's stage, with the floor slider below it. */
    public static final int PLAN_X = 11;
    /**
     * The stage runs from y 101 to 143 and is 154 wide, 3 pixels in from each side of the card;
     * the slider at SLIDER_Y = 145 with height 12 ends at 157, still on the card.
     */
    public static final int PLAN_Y = LIST_Y + 3;
    public static final int PLAN_WIDTH = LIST_WIDTH - 6;
    public static final int SLIDER_HEIGHT = 12;
    public static final int PLAN_HEIGHT = 42;
    public static final int SLIDER_Y = 145;
    /**
     * The pages, in tab order.
     */
    public static final int PAGE_GASES = 0;
    public static final int PAGE_SETTINGS = 1;
    public static final int PAGE_LEAKS = 2;
    public static final int PAGE_PLAN = 3;
    /**
     * Indexed by the PAGE_ constants; each word builds the tab's label key page.<word>, its
     * tooltip key page.<word>.tip, and page.<word>.grade for a locked tab.
     */
    static final String[] PAGE_WORDS = {"gases", "settings", "leaks", "plan"};
    /**
     * How many leaks one shown page of the list can carry.
     */
    public static final int LEAKS_A_PAGE = (LIST_ROWS - 2) / 2;
    /**
     * The translucent blue the blueprint paints air cells with.
     */
    private static final int PLAN_AIR = 0x5A8CC8FF;
    private static final String NS = "teldavo_black_tech";
    /**
     * The machine's own GUI sheet.
     */
    private final ResourceLocation sheet;
    /**
     * The same menu the base class holds, cast once so the mode getters and lines are reachable;
     * the constructor throws ClassCastException if another menu type is passed.
     */
    private final OxygenMenu detector;
    private LookButton gasButton;
    private final LookButton[] tabs = new LookButton[TABS];
    private LookButton showsButton;
    private LookButton colourButton;
    private LookButton alarmButton;
    private FloorSlider slider;
    /**
     * The open page, which survives closing: reopening shows what was last read.
     */
    private static int page = PAGE_GASES;
    /**
     * Offset of the shown floor above the plan's lowest y, kept in 0 to floors() - 1 by words().
     */
    private int floor;
    /**
     * Whether the floor has been chosen yet, so later refreshes keep the floor
     * rather than returning to the first one.
     */
    private boolean floorSet;

    public OxygenDetectorScreen(MachineMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.detector = (OxygenMenu) menu;
        // The sheet path is built from menu.machine(), so the texture file has to be named after
        // that value.
        this.sheet = new ResourceLocation(NS, "textures/gui/" + menu.machine() + ".png");
    }

    /**
     * The detector on view, once the level has sent it.
     */
    private OxygenDetectorBlockEntity entity() {
        // The block entity is looked up again on every call instead of being kept, so a detector
        // that is gone or not yet sent gives null and each caller falls back to empty values.
        Minecraft game = Minecraft.m_91087_();
        return game.f_91073_ != null && game.f_91073_.m_7702_(detector.pos()) instanceof OxygenDetectorBlockEntity found
                ? found : null;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        /* Cycles the gas the comparator output follows. */
        gasButton = m_142416_(new LookButton(f_97735_ + GAS_X, f_97736_ + GAS_Y,
                GAS_WIDTH, GAS_HEIGHT, Component.m_237119_(), (button) -> press(14),
                Component.m_237115_("oxygen.teldavo_black_tech.comparator.tip")));
        for (int shown = 0; shown < TABS; shown++) {
            // Each lambda captures its own copy of the loop index, because Java lambdas need an
            // effectively final value.
            final int turn = shown;
            tabs[shown] = m_142416_(new LookButton(f_97735_ + TAB_X + shown * TAB_WIDTH,
                    f_97736_ + TAB_Y, TAB_WIDTH, TAB_HEIGHT, GaugeWords.line("page." + PAGE_WORDS[shown]),
                    (button) -> turn(turn), GaugeWords.line("page." + PAGE_WORDS[shown] + ".tip")));
        }
        // The settings buttons start with empty labels; words() fills them once a detector is
        // found and shows them only on the settings page. Their clicks send ids 15, 16 and 17.
        showsButton = m_142416_(new LookButton(f_97735_ + SET_X, f_97736_ + SET_Y, SET_WIDTH, SET_HEIGHT,
                Component.m_237119_(), (button) -> press(15),
                GaugeWords.line("shows.tip")));
        colourButton = m_142416_(new LookButton(f_97735_ + SET_X, f_97736_ + SET_Y + SET_PITCH,
                SET_WIDTH, SET_HEIGHT, Component.m_237119_(), (button) -> press(16),
                GaugeWords.line("colour.tip")));
        alarmButton = m_142416_(new LookButton(f_97735_ + SET_X, f_97736_ + SET_Y + 2 * SET_PITCH,
                SET_WIDTH, SET_HEIGHT, Component.m_237119_(), (button) -> press(17),
                GaugeWords.line("alarm.tip")));
        // The slider is as wide as the stage above it; words() sets whether it shows and where its
        // thumb sits.
        slider = m_142416_(new FloorSlider(f_97735_ + PLAN_X, f_97736_ + SLIDER_Y, PLAN_WIDTH, SLIDER_HEIGHT));
        // words() runs last because it reads every widget made above; before this point it returns
        // early while gasButton is still null.
        words();
    }

    /**
     * Sends one of the detector's menu button clicks to the server.
     */
    private void press(int button) {
        // The click is dropped, not sent, while either reference is null. Ids used by this screen:
        // 13 mode, 14 gas, 15 shows, 16 colour, 17 alarm.
        if (f_96541_ != null && f_96541_.f_91072_ != null) {
            f_96541_.f_91072_.m_105208_(this.f_97732_.f_38840_, button);
        }
    }

    /**
     * Opens one of the pages if the grade unlocks it; a click on a locked tab
     * changes nothing.
     */
    private void turn(int shown) {
        // A locked tab leaves the stored page alone; words() still runs so the tabs and buttons
        // follow the current grade.
        if (has(shown)) {
            page = shown;
        }
        words();
    }

    /**
     * The grade the detector in front of the screen is fitted to.
     */
    private int grade() {
        OxygenDetectorBlockEntity found = entity();
        // Without a detector the grade reads 0, so has() then asks GaugeRules about grade 0.
        return found == null ? 0 : found.machineGrade();
    }

    /**
     * Whether the detector's grade unlocks a page.
     */
    private boolean has(int shown) {
        return switch (shown) {
            case PAGE_LEAKS -> GaugeRules.counts(grade());
            case PAGE_PLAN -> GaugeRules.maps(grade());
            default -> true; /* gases and settings are always available */
        };
    }

    /**
     * The page drawn now: the one asked for when the grade unlocks it, otherwise
     * the gases.
     */
    private int page() {
        // The static field keeps the requested page even while it is locked, so once has() returns
        // true for it again, that page comes back without another click.
        return has(page) ? page : PAGE_GASES;
    }

    /**
     * Refreshes the button labels, the tab states and the floor slider from the
     * detector.
     */
    private void words() {
        // Guards calls made before setup has created the widgets.
        if (gasButton == null) {
            return;
        }
        OxygenDetectorBlockEntity found = entity();
        String gas = found == null ? "" : found.gas();
        gasButton.m_93666_(Component.m_237110_("oxygen.teldavo_black_tech.comparator",
                OxygenDetectorBlockEntity.gasChoice(gas)));
        // shown is read before the loop, whose variable page shadows the static field of the same
        // name.
        int shown = page();
        for (int page = 0; page < TABS; page++) {
            // A tab is clickable only when unlocked and not already open, so the open tab and the
            // locked ones are inert.
            tabs[page].f_93623_ = has(page) && page != shown;
            tabs[page].m_257544_(Tooltip.m_257550_(GaugeWords.line(
                    "page." + PAGE_WORDS[page] + (has(page) ? ".tip" : ".grade"))));
        }
        boolean settings = shown == PAGE_SETTINGS;
        // The settings buttons show only on the settings page.
        showsButton.f_93624_ = settings;
        colourButton.f_93624_ = settings;
        alarmButton.f_93624_ = settings;
        // Without a detector the settings labels keep whatever they last read.
        if (found != null) {
            showsButton.m_93666_(GaugeWords.line("shows",
                    GaugeWords.line("shows." + GaugeRules.SHOW_WORDS.get(found.shows()))));
            colourButton.m_93666_(GaugeWords.line("colour",
                    GaugeWords.line("colour." + GaugeRules.COLOUR_WORDS.get(found.colour()))));
            alarmButton.m_93666_(GaugeWords.line("alarm",
                    GaugeWords.line("alarm." + GaugeRules.ALARM_WORDS.get(found.alarm()))));
        }
        GaugeRules.Plan plan = plan();
        // The slider is hidden off the plan page and whenever the plan has no floors to pick.
        slider.f_93624_ = shown == PAGE_PLAN && !plan.empty();
        // The first floor is chosen once per opened screen, by GaugeRules from the detector's own
        // y; floorSet stops later refreshes from moving the player's choice.
        if (!floorSet && !plan.empty() && found != null) {
            floor = GaugeRules.firstFloor(plan, found.m_58899_().m_123342_());
            floorSet = true;
        }
        // Clamps floor to 0 through floors() - 1: with 5 floors a stored 7 becomes 4, and a plan
        // of 0 floors gives max(0, -1) = 0, so floor becomes 0.
        floor = Math.max(0, Math.min(Math.max(0, plan.floors() - 1), floor));
        // sync() runs on every refresh, so the thumb and label follow a floor changed here or by a
        // smaller plan.
        slider.sync();
    }

    /**
     * The detector's scanned plan, or an empty one without a detector.
     */
    private GaugeRules.Plan plan() {
        OxygenDetectorBlockEntity found = entity();
        return found == null ? GaugeRules.Plan.EMPTY : found.plan();
    }

    @Override
    protected void m_181908_() {
        super.m_181908_();
        // Running words() every tick keeps labels, tab states and the slider in step as the block
        // entity's data changes.
        words();
    }

    /**
     * Whether the cursor is on the mode button.
     */
    private boolean overMode(double x, double y) {
        // The layout constants are passed as they are, relative to the screen, the same way the
        // other hover tests in this screen pass theirs.
        return m_6774_(MODE_X, MODE_Y, MODE_SIZE, MODE_SIZE, x, y);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        // The mode lines are drawn as a tooltip after the rest of the screen, whenever the cursor
        // is over the mode button.
        if (overMode(mouseX, mouseY)) {
            graphics.m_280666_(this.f_96547_, detector.modeLines(), mouseX, mouseY);
        }
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double scroll) {
        /* Scrolling over the blueprint steps through its floors. */
        GaugeRules.Plan plan = plan();
        // All four conditions must hold: plan page open, a plan with floors, a nonzero scroll, and
        // the cursor on the 154 by 42 stage; anything else falls through to the base handler.
        if (page() == PAGE_PLAN && !plan.empty() && scroll != 0 && m_6774_(PLAN_X, PLAN_Y, PLAN_WIDTH, PLAN_HEIGHT, mouseX, mouseY)) {
            // The sign of scroll picks the step direction; sync() then moves the thumb and label
            // to match.
            this.floor = GaugeRules.stepFloor(this.floor, plan.floors(), scroll > 0);
            slider.sync();
            return true;
        }
        return super.m_6050_(mouseX, mouseY, scroll);
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float a, int mouseX, int mouseY) {
        super.m_7286_(graphics, a, mouseX, mouseY);
        /* The cultivation look draws its own frame behind the mode button. */
        if (CultivationLook.kit()) {
            CultivationLook.slot(graphics, f_97735_ + MODE_X - 1, f_97736_ + MODE_Y - 1,
                    MODE_SIZE + 2, MODE_SIZE + 2);
        }
        // lit moves the sprite down 13 pixels to the hovered copy.
        int lit = overMode(mouseX, mouseY) ? MODE_SIZE + 1 : 0;
        int mode = detector.detectorMode();
        // The sprite's u is 176 + column * 13 and its v is 120 + row * 26 + lit, so each mode row
        // takes two sprite rows, plain then hovered. For column 1, row 2, hovered: u 189, v 185.
        graphics.m_280163_(sheet, f_97735_ + MODE_X, f_97736_ + MODE_Y,
                MODE_U + OxygenRules.modeColumn(mode) * (MODE_SIZE + 1),
                MODE_V + OxygenRules.modeRow(mode) * 2 * (MODE_SIZE + 1) + lit,
                MODE_SIZE, MODE_SIZE, 256, 256);
        /* Every page sits on a card. */
        CultivationLook.card(graphics, f_97735_ + LIST_X, f_97736_ + LIST_Y, LIST_WIDTH, LIST_HEIGHT);
        /* The blueprint draws over the card's face, under the slider's words. */
        if (page() == PAGE_PLAN) {
            blueprint(graphics);
        }
    }

    /**
     * Draws the current floor of the plan: air cells in {@link #PLAN_AIR}, other
     * kinds in the plan's colours, and kinds 2 and 3 as marks on top.
     */
    private void blueprint(GuiGraphics graphics) {
        GaugeRules.Plan plan = plan();
        OxygenDetectorBlockEntity found = entity();
        // Nothing is drawn without a detector, since the colour of kind-3 marks comes from its
        // colour setting.
        if (plan.empty() || found == null) {
            return;
        }
        /* A plan larger than the stage shrinks to fit it whole; otherwise the
         * cell size comes from GaugeRules. */
        double scale = Math.min((double) PLAN_WIDTH / plan.sizeX(), (double) PLAN_HEIGHT / plan.sizeZ());
        // scale is pixels per cell, the largest that fits both sides. A 300 by 30 plan gives
        // min(154/300, 42/30) = min(0.513, 1.4) = 0.513, which is kept; a 20 by 10 plan gives
        // min(7.7, 4.2) = 4.2, so GaugeRules.cellPixels picks the size instead.
        if (scale >= 1) {
            scale = GaugeRules.cellPixels(plan, PLAN_WIDTH, PLAN_HEIGHT);
        }
        // Sizes round up; the 300 by 30 example draws 154 by 16 pixels, so left is the stage's
        // edge and top is (42 - 16) / 2 = 13 pixels down.
        int drawnWidth = (int) Math.ceil(plan.sizeX() * scale);
        int drawnHeight = (int) Math.ceil(plan.sizeZ() * scale);
        int left = f_97735_ + PLAN_X + (PLAN_WIDTH - drawnWidth) / 2;
        int top = f_97736_ + PLAN_Y + (PLAN_HEIGHT - drawnHeight) / 2;
        // World y of the shown floor: floor counts up from the plan's lowest y.
        int y = plan.y() + floor;
        // The colour of kind-3 marks, from the detector's colour setting.
        int glow = GaugeRules.glow(found.colour());
        List<int[]> marks = new ArrayList<>();
        /* One fill per run of equal cells. Marks (kinds 2 and 3) are the
         * exception — drawn after, so a run crossing them does not paint over
         * them. Floored edges keep the runs gapless. */
        for (int rz = 0; rz < plan.sizeZ(); rz++) {
            int y0 = top + (int) Math.floor(rz * scale);
            // A row spans floor(rz * scale) to floor((rz + 1) * scale), at least one pixel tall,
            // so rows still show when scale is below 1 and neighbours share edges without gaps.
            int y1 = Math.max(y0 + 1, top + (int) Math.floor((rz + 1) * scale));
            for (int rx = 0; rx < plan.sizeX();) {
                // at() takes world positions: the plan's corner plus the cell offset.
                int kind = plan.at(plan.x() + rx, y, plan.z() + rz);
                int run = 1;
                // The run grows while the next cell in the row has the same kind.
                while (rx + run < plan.sizeX() && plan.at(plan.x() + rx + run, y, plan.z() + rz) == kind) {
                    run++;
                }
                // Mark cells are queued one at a time as x, z and kind, and are not filled here.
                if (kind == 2 || kind == 3) {
                    for (int cell = 0; cell < run; cell++) {
                        marks.add(new int[]{rx + cell, rz, kind});
                    }
                } else if (kind != 0) {
                    // Kind 0 paints nothing and leaves the card showing; kind 1 is air, and any
                    // other kind asks the plan for its colour.
                    int colour = kind == 1 ? PLAN_AIR : plan.colour(kind);
                    int x0 = left + (int) Math.floor(rx * scale);
                    // The run is at least one pixel wide, for the same reason as the row height.
                    int x1 = Math.max(x0 + 1, left + (int) Math.floor((rx + run) * scale));
                    graphics.m_280509_(x0, y0, x1, y1, colour);
                }
                // Jumps past the run so the next one starts at the first cell of a different kind.
                rx += run;
            }
        }
        for (int[] mark : marks) {
            int x0 = left + (int) Math.floor(mark[0] * scale);
            int y0 = top + (int) Math.floor(mark[1] * scale);
            // Marks are at least 2 pixels square even when a cell is smaller, so they stay visible
            // on a shrunk plan; at scale 4.2 a mark is 4 pixels.
            int side = Math.max(2, (int) Math.floor(scale));
            // Kind 2 always uses the same fixed colour; kind 3 uses glow.
            graphics.m_280509_(x0, y0, x0 + side, y0 + side,
                    mark[2] == 2 ? 0xFFE6463C : glow);
        }
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        super.m_280003_(graphics, mouseX, mouseY);
        // The font and both text colours come from CultivationLook from the same base colour;
        // quiet is for secondary lines.
        Font font = CultivationLook.font(this.f_96547_);
        int ink = CultivationLook.ink(0xFFE6E6E6);
        int quiet = CultivationLook.muted(0xFFE6E6E6);
        OxygenDetectorBlockEntity found = entity();
        int column = SET_X;
        int width = SET_WIDTH;
        // page() already falls back to gases for a locked page, so every branch below serves an
        // unlocked page.
        int on = page();
        /* Settings draw no lines: their values read off the button faces. */
        if (on == PAGE_SETTINGS) {
            return;
        }
        if (on == PAGE_LEAKS) {
            // Leak lines need the detector; without one the page stays empty.
            if (found != null) {
                leaks(graphics, font, found, ink, quiet);
            }
            return;
        }
        // The plan page adds at most this message here; the blueprint is drawn in the background
        // pass and the floor label by the slider.
        if (on == PAGE_PLAN) {
            if (plan().empty()) {
                /* An empty plan says so instead of leaving the stage blank. */
                SharpText.centred(graphics, font, GaugeWords.line("plan.none"), null,
                        LIST_X + LIST_WIDTH / 2, 129 - font.f_92710_ / 2, 154, ink,
                        CultivationLook.shadow());
            }
            return;
        }
        /* A gas list longer than the card turns its pages over time. */
        Map<String, Integer> gases = found == null ? Map.of() : found.shownGases();
        /* A list that needs paging gives up one row to the page line. */
        List<Map.Entry<String, Integer>> rows = new ArrayList<>(gases.entrySet());
        // With LIST_ROWS = 5, up to 5 gases fit on a page without paging; 7 gases go 4 to a page,
        // leaving the fifth row for the counter.
        int perPage = rows.size() <= LIST_ROWS ? LIST_ROWS : LIST_ROWS - 1;
        int pages = ScreenRules.pages(rows.size(), perPage);
        // Game time drives the page turning; with no level it is 0.
        long time = f_96541_ != null && f_96541_.f_91073_ != null ? f_96541_.f_91073_.m_46467_() : 0L;
        int page = ScreenRules.page(time, pages);
        int top = SET_Y;
        /* Only a fresh reading shows the gas list, or vacuum when it is empty. */
        if (found != null && found.shownFresh()) {
            if (rows.isEmpty()) {
                // The centre y, 129 - font height / 2, is the card's middle: LIST_Y + LIST_HEIGHT
                // / 2 = 98 + 31 = 129.
                SharpText.centred(graphics, font, Component.m_237115_("oxygen.teldavo_black_tech.gases.vacuum"), null,
                        LIST_X + LIST_WIDTH / 2, 129 - font.f_92710_ / 2, 154, ink,
                        CultivationLook.shadow());
            } else {
                int first = ScreenRules.firstOn(page, perPage);
                int shown = ScreenRules.shownOn(rows.size(), perPage, page);
                // The counter sits at 102 + perPage * 10; with 4 rows that is y 142, where the
                // fifth row would be.
                if (pages > 1) {
                    /* The page counter under the rows. */
                    SharpText.centred(graphics, font,
                            Component.m_237110_("oxygen.teldavo_black_tech.gases.page", page + 1, pages),
                            null, LIST_X + LIST_WIDTH / 2, 102 + perPage * LIST_ROW, 154, quiet,
                            CultivationLook.shadow());
                }
                for (int i = 0; i < shown; i++) {
                    Map.Entry<String, Integer> gas = rows.get(first + i);
                    /* The name takes what room the share leaves, so a long name
                     * is cut short instead of running under the number. */
                    int y = top + i * LIST_ROW;
                    // The share is measured and drawn flush right at column + width; the name gets
                    // width - shareWidth - 4 pixels, leaving a 4 pixel gap.
                    net.minecraft.network.chat.Component share = OxygenMenu.share(gas.getValue());
                    int shareWidth = font.m_92852_(share);
                    graphics.m_280614_(font, share, column + width - shareWidth, y,
                            ink, CultivationLook.shadow());
                    SharpText.draw(graphics, font, OxygenMenu.gasName(gas.getKey()), null, column, y,
                            width - shareWidth - 4, ink, CultivationLook.shadow());
                }
            }
        } else {
            /* Without a fresh reading, say whether the detector stands in open
             * air or in no room. */
            String reason = found != null && found.shownOpenAir() ? "open_air" : "no_room";
            // open_air when the detector reports open air, no_room otherwise, including when no
            // detector is found.
            SharpText.centred(graphics, font, Component.m_237115_("oxygen.teldavo_black_tech.gases." + reason), null,
                    LIST_X + LIST_WIDTH / 2, 129 - font.f_92710_ / 2, 154, ink,
                    CultivationLook.shadow());
        }
    }

    /**
     * The leaks page: the count and rate lines, then, depending on the grade,
     * the leak points with their places and ways, turned over as many at a time as the card holds, or
     * just the first point and its place.
     */
    private void leaks(GuiGraphics graphics, Font font, OxygenDetectorBlockEntity found, int ink, int quiet) {
        int column = SET_X;
        int width = SET_WIDTH;
        int top = SET_Y;
        OxygenDetectorBlockEntity.Face face = found.face();
        // lines and colours are parallel lists: each add to one is matched by an add to the other,
        // so index i of both belongs to the same row.
        List<Component> lines = new ArrayList<>();
        List<Integer> colours = new ArrayList<>();
        lines.add(GaugeWords.countLine(found, face));
        // The count line takes the leak colour when any leak is counted, the normal ink otherwise.
        colours.add(found.leakCount() > 0 ? 0xFFE6463C : ink);
        lines.add(GaugeWords.rateLine(found.rate(), face.oxygen()));
        colours.add(ink);
        long[] told = found.leaks();
        int grade = found.machineGrade();
        // The detector's own place, passed to every point line.
        long at = GaugeWords.place(found.m_58899_());
        // Grades where GaugeRules.lists holds get the paged list; otherwise a grade where guides
        // holds gets only the first leak; with neither, only the two header lines show.
        if (GaugeRules.lists(grade) && told.length > 0) {
            int pages = ScreenRules.pages(told.length, LEAKS_A_PAGE);
            long time = f_96541_ != null && f_96541_.f_91073_ != null ? f_96541_.f_91073_.m_46467_() : 0L;
            // Like the gas list, the leak pages turn with game time.
            int turned = ScreenRules.page(time, pages);
            int first = ScreenRules.firstOn(turned, LEAKS_A_PAGE);
            int[][][] ways = found.ways();
            if (pages > 1) {
                /* The count line also carries the page number. */
                lines.set(0, GaugeWords.line("leaks.page", found.leakCount(), turned + 1, pages));
            }
            // Each leak adds its point-and-place line, then its way line; min stops at the last
            // leak on a short final page.
            for (int i = first; i < Math.min(told.length, first + LEAKS_A_PAGE); i++) {
                lines.add(Component.m_237119_().m_7220_(GaugeWords.pointLine(i, at, told[i]))
                        .m_130946_(" ").m_7220_(GaugeWords.placeLine(told[i])));
                colours.add(0xFFE6463C);
                // A leak with no matching entry in ways passes null to wayLine.
                lines.add(GaugeWords.wayLine(i < ways.length ? ways[i] : null));
                colours.add(quiet);
            }
        } else if (GaugeRules.guides(grade) && told.length > 0) {
            /* Lower grades only name the first leak and its place. */
            lines.add(GaugeWords.pointLine(0, at, told[0]));
            colours.add(0xFFE6463C);
            lines.add(GaugeWords.placeLine(told[0]));
            colours.add(quiet);
        }
        // Only the first LIST_ROWS = 5 lines are drawn, LIST_ROW pixels apart from y 102.
        for (int i = 0; i < Math.min(lines.size(), LIST_ROWS); i++) {
            SharpText.draw(graphics, font, lines.get(i), null, column, top + i * LIST_ROW, width,
                    colours.get(i), CultivationLook.shadow());
        }
    }

    /**
     * The slider that picks which floor of the plan is shown.
     */
    private final class FloorSlider extends AbstractSliderButton {
        /**
         * Starts with an empty label and value 0; sync() sets both once words() runs.
         */
        FloorSlider(int x, int y, int width, int height) {
            super(x, y, width, height, Component.m_237119_(), 0);
        }

        /**
         * Moves the thumb to the current floor and updates its label.
         */
        void sync() {
            // Turns the floor into the slider's value, then rebuilds the label with the method
            // below.
            f_93577_ = GaugeRules.alongFor(floor, plan().floors());
            m_5695_();
        }

        @Override
        protected void m_5695_() {
            GaugeRules.Plan plan = plan();
            // An empty plan leaves the slider blank.
            if (plan.empty()) {
                m_93666_(Component.m_237119_());
                return;
            }
            // The label gives the floor's world y, its 1-based number, the floor count and the
            // leaks on that floor; for a plan starting at y 60, floor 2 reads y 62 and number 3.
            m_93666_(GaugeWords.line("plan.floor", plan.y() + floor, floor + 1, plan.floors(),
                    GaugeRules.floorLeaks(plan, floor)));
        }

        @Override
        public void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            // CultivationLook.slider draws the slider itself when it returns true; otherwise the
            // stock slider is drawn.
            if (!CultivationLook.slider(graphics, OxygenDetectorScreen.this.f_96547_, m_252754_(), m_252907_(),
                    m_5711_(), m_93694_(), m_6035_(), f_93577_, m_198029_())) {
                super.m_87963_(graphics, mouseX, mouseY, partialTick);
            }
        }

        @Override
        protected void m_5697_() {
            // Turns the slider's value back into a floor, which the blueprint reads on its next
            // draw.
            floor = GaugeRules.floorAt(f_93577_, plan().floors());
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Only a left click (button 0) on the mode button sends id 13 and consumes the click;
        // other clicks go to the base handler.
        if (button == 0 && overMode(mouseX, mouseY) && f_96541_ != null && f_96541_.f_91072_ != null) {
            f_96541_.f_91072_.m_105208_(this.f_97732_.f_38840_, 13);
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }
}
