/*
 * Builds and runs the holo projector's screen. Each build makes the keys once and files each into
 * one of three page lists. pages() shows and enables only the list of the page held in the static
 * pageShown, and the page key stays on every page. Every key press goes through press(), which
 * only sends a button id to the server; the level is the exception, because askLevel() also writes
 * it straight into the client's block entity. The keys keep no state of their own: words() rereads
 * the block found by entity() and rewrites their text. The draw overrides add the card, the colour
 * swatches and each page's lines of text.
 */
package com.teldavo.blacktech.client;

import com.teldavo.blacktech.content.HoloProjectorBlockEntity;
import com.teldavo.blacktech.content.HoloProjectorMenu;
import com.teldavo.blacktech.content.HoloRules;
import com.teldavo.blacktech.content.MachineMenu;
import com.teldavo.blacktech.content.Overseer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * The holo projector's screen.
 *
 * <p>The keys sit on a card and are split over three pages, turned by one key: the box page (the station's
 * toggles, the colours, the sides and the level the model is cut at), the sky page (which row is projected and
 * its lift, scale and radius) and the look page (true look and band).
 */

public class HoloProjectorScreen extends MachineScreen
{
    // The card the keys sit on.
    public static final int CARD_X = 6, CARD_Y = 82, CARD_WIDTH = 164, CARD_HEIGHT = 80;

    // The box page's rows and columns.
    public static final int ROW = 12, WIDE = 104, NARROW = 52;
    /**
     * Offsets from the screen's corner. A WIDE key at LEFT 8 ends at 112, and a NARROW one at
     * RIGHT 116 ends at 168. The rows step by 13, which is one key height plus a gap.
     */
    public static final int LEFT = 8, RIGHT = 116, FIRST_ROW_Y = 85, SECOND_ROW_Y = 98, COLOUR_ROW_Y = 111,
            SIDE_ROW_Y = 124, LEVEL_ROW_Y = 137, BOX_LINE_Y = 151, COLOUR_PITCH = 54;

    // The little square that shows each picked colour on its key.
    public static final int SWATCH = 6;

    // The sides' pitch along their row, the room left for each figure, and the size of their keys.
    public static final int SIDE_PITCH = 54, SIDE_FIGURE = 26, SIDE_KEY = 12;

    // The level's own line: a slider between a minus and a plus key; and the page key's width.
    public static final int LEVEL_SLIDER_X = 22, LEVEL_SLIDER_WIDTH = 132, LEVEL_UP_X = 156, PAGE_KEY_WIDTH = 30;

    // The page button rides the box's line, under the level.
    public static final int PAGE_X = 136, PAGE_Y = BOX_LINE_Y - 2, BOX_LINE_WIDTH = 124;

    // The sky page's rows: the project key on a row of its own, then lift, scale and radius, each with the key
    // that lowers it and the key that raises it.
    public static final int PROJECT_ROW_Y = 85, PROJECT_WIDTH = WIDE + NARROW + 4;
    /**
     * These rows follow the project row at the same 13 step. Each row's minus key sits at 142 and
     * its plus key at 142 + 12 + 2 = 156, so the row's text gets 142 - 8 - 4 = 130 pixels before
     * them.
     */
    public static final int LIFT_ROW_Y = 98, SCALE_ROW_Y = 111, RADIUS_ROW_Y = 124, SKY_LINE_Y = 139,
            SKY_KEY_X = 142, SKY_FIGURE_WIDTH = 132;

    // The words the translation keys are built from, one per colour, side and sky setting.
    private static final String NS = "teldavo_black_tech";
    /**
     * Indexed by side 0, 1, 2. The same index goes to HoloProjectorMenu.sideButton and picks
     * width(), height() or depth() in the labels.
     */
    private static final String[] SIDE_WORDS = {"width", "height", "depth"};
    /**
     * Runs in the order of the colour row and of the picked arrays built from damagedColour,
     * missingColour and addedColour.
     */
    private static final String[] COLOUR_KINDS = {"damaged", "missing", "added"};
    private static final String[] SKY_WORDS = {"lift", "scale", "radius"};
    /**
     * SKY_ROWS[i] is the y of SKY_WORDS[i]'s row, so the key loop, the skyLine call and the labels
     * share one index.
     */
    private static final int[] SKY_ROWS = {LIFT_ROW_Y, SCALE_ROW_Y, RADIUS_ROW_Y};

    // The page that is shown, static so a reopened projector screen keeps the page it was turned to.
    private static final int BOX_PAGE = 0, SKY_PAGE = 1, LOOK_PAGE = 2, PAGES = 3;
    /**
     * Indexed by page number; words() reads it at (pageShown + 1) % PAGES to name the next page.
     */
    private static final String[] PAGE_WORDS = {"box", "sky", "look"};
    /**
     * Shared by every instance and never reset when the screen is built.
     */
    private static int pageShown = BOX_PAGE;

    /**
     * The menu cast once. Its pos() finds the block entity, and its grade() sets the reach shown
     * on the box line.
     */
    private final HoloProjectorMenu projector;

    // The keys, and one list per page so each page shows only its own.
    private LookButton baseline, spin, show, zoom, page, project, trueLook, band;
    private final LookButton[] colours = new LookButton[3];
    private LevelSlider levels;
    private final List<AbstractWidget> stationKeys = new ArrayList<>(), skyKeys = new ArrayList<>(),
            lookKeys = new ArrayList<>();

    /** Built from the menu. */
    public HoloProjectorScreen(MachineMenu menu, Inventory inventory, Component title)
    {
        super(menu, inventory, title);
        // The cast throws if the screen is given a MachineMenu of any other kind.
        this.projector = (HoloProjectorMenu) menu;
    }

    // The projector's block entity in the client level, or null when there is none.
    private HoloProjectorBlockEntity entity()
    {
        Minecraft game = Minecraft.m_91087_();
        // Both a missing client level and a block of another kind at pos() give null, so every
        // caller checks for null before reading.
        return game.f_91073_ != null
                && game.f_91073_.m_7702_(projector.pos()) instanceof HoloProjectorBlockEntity holo ? holo : null;
    }

    // Sends the button id to the server through the game mode.
    private void press(int button)
    {
        // The menu's container id goes along with the button. With no game or no game mode the
        // press is dropped without a word.
        if (f_96541_ != null && f_96541_.f_91072_ != null)
            f_96541_.f_91072_.m_105208_(f_97732_.f_38840_, button);
    }

    // Adds the key to the screen and to the box page's list, so turning the page is one loop over the keys.
    private <T extends AbstractWidget> T station(T key)
    {
        // The second reference, in the page's list, is what pages() walks to hide and show the
        // key.
        stationKeys.add(key);
        return m_142416_(key);
    }

    // The same for the sky page's keys.
    private <T extends AbstractWidget> T sky(T key)
    {
        skyKeys.add(key);
        return m_142416_(key);
    }

    // The same for the look page's keys.
    private <T extends AbstractWidget> T look(T key)
    {
        lookKeys.add(key);
        return m_142416_(key);
    }

    @Override
    protected void m_7856_()
    {
        super.m_7856_();
        // The lists are emptied before rebuilding so a second build leaves none of the first
        // build's widgets in them; otherwise pages() would still toggle keys that are no longer
        // used.
        stationKeys.clear();
        skyKeys.clear();
        lookKeys.clear();

        // The station's four keys on the first two rows.
        baseline = station(new LookButton(f_97735_ + LEFT, f_97736_ + FIRST_ROW_Y, WIDE, ROW,
                Component.m_237115_("screen." + NS + ".holo.baseline"), b -> press(13),
                Component.m_237115_("screen." + NS + ".holo.baseline.tip")));

        // Spin, show and zoom start with empty text, which words() fills from the block at the end
        // of this build.
        spin = station(new LookButton(f_97735_ + RIGHT, f_97736_ + FIRST_ROW_Y, NARROW, ROW, Component.m_237119_(),
                b -> press(14), Component.m_237115_("screen." + NS + ".holo.spin.tip")));

        show = station(new LookButton(f_97735_ + LEFT, f_97736_ + SECOND_ROW_Y, WIDE, ROW, Component.m_237119_(),
                b -> press(15), Component.m_237115_("screen." + NS + ".holo.show.tip")));

        zoom = station(new LookButton(f_97735_ + RIGHT, f_97736_ + SECOND_ROW_Y, NARROW, ROW, Component.m_237119_(),
                b -> press(16), Component.m_237115_("screen." + NS + ".holo.zoom.tip")));

        // The colours, three buttons on one line, each with its own tip.
        for (int i = 0; i < 3; i++)
        {
            int which = i;
            // Colour i sits at LEFT + i * 54, that is at offsets 8, 62 and 116, each 50 wide to
            // leave a gap, and sends 17, 18 or 19. The copy into which is needed because a lambda
            // can only capture an effectively final local.
            colours[i] = station(new LookButton(f_97735_ + LEFT + i * COLOUR_PITCH, f_97736_ + COLOUR_ROW_Y, NARROW - 2, ROW,
                    Component.m_237119_(), b -> press(17 + which),
                    Component.m_237115_("screen." + NS + ".holo." + COLOUR_KINDS[i] + ".tip")));
        }

        // The sides, each with a minus and a plus key beside its figure.
        for (int side = 0; side < 3; side++)
        {
            int which = side;
            // Each side's keys start after the room left for its figure: side 0 at 8 + 26 = 34,
            // side 1 at 88, side 2 at 142, with the plus key 14 further on.
            int x = f_97735_ + LEFT + side * SIDE_PITCH + SIDE_FIGURE, y = f_97736_ + SIDE_ROW_Y;
            var tip = Component.m_237115_("screen." + NS + ".holo." + SIDE_WORDS[side] + ".tip");
            station(new LookButton(x, y, SIDE_KEY, SIDE_KEY, Component.m_237113_("-"),
                    b -> press(HoloProjectorMenu.sideButton(which, false, Screen.m_96638_())), tip));
            station(new LookButton(x + SIDE_KEY + 2, y, SIDE_KEY, SIDE_KEY, Component.m_237113_("+"),
                    b -> press(HoloProjectorMenu.sideButton(which, true, Screen.m_96638_())), tip));
        }

        // The level's own line: the minus and plus on the ends and the slider between them.
        var levelTip = Component.m_237115_("screen." + NS + ".holo.level.tip");
        // The level keys send no button themselves; stepLevel works out the next level and
        // askLevel sends it.
        station(new LookButton(f_97735_ + LEFT, f_97736_ + LEVEL_ROW_Y, SIDE_KEY, SIDE_KEY, Component.m_237113_("-"),
                b -> stepLevel(false), levelTip));

        levels = m_142416_(new LevelSlider(f_97735_ + LEVEL_SLIDER_X, f_97736_ + LEVEL_ROW_Y, LEVEL_SLIDER_WIDTH, SIDE_KEY));
        // The slider is added to the screen directly and then filed by hand, which ends the same
        // as station(), so it hides with the box page.
        stationKeys.add(levels);

        station(new LookButton(f_97735_ + LEVEL_UP_X, f_97736_ + LEVEL_ROW_Y, SIDE_KEY, SIDE_KEY, Component.m_237113_("+"),
                b -> stepLevel(true), levelTip));

        // The sky page: which row is projected on a row of its own, then lift, scale and radius, each with its
        // minus and plus keys.
        project = sky(new LookButton(f_97735_ + LEFT, f_97736_ + PROJECT_ROW_Y, PROJECT_WIDTH, ROW, Component.m_237119_(),
                b -> press(-116), Component.m_237115_("screen." + NS + ".holo.projects.tip")));

        for (int setting = 0; setting < 3; setting++)
        {
            int which = setting;
            var tip = Component.m_237115_("screen." + NS + ".holo." + SKY_WORDS[setting] + ".tip");
            sky(new LookButton(f_97735_ + SKY_KEY_X, f_97736_ + SKY_ROWS[setting], SIDE_KEY, SIDE_KEY,
                    Component.m_237113_("-"),
                    b -> press(HoloProjectorMenu.skyButton(which, false, Screen.m_96638_())), tip));
            // The same layout as the box sides, with minus at 142 and plus at 156. Each row's y
            // comes from SKY_ROWS[setting].
            sky(new LookButton(f_97735_ + SKY_KEY_X + SIDE_KEY + 2, f_97736_ + SKY_ROWS[setting], SIDE_KEY, SIDE_KEY,
                    Component.m_237113_("+"),
                    b -> press(HoloProjectorMenu.skyButton(which, true, Screen.m_96638_())), tip));
        }

        // The look page's two keys, on the first two rows.
        trueLook = look(new LookButton(f_97735_ + LEFT, f_97736_ + FIRST_ROW_Y, PROJECT_WIDTH, ROW,
                Component.m_237119_(), b -> press(-115),
                Component.m_237115_("screen." + NS + ".holo.true_look.tip")));

        // Both look keys span PROJECT_WIDTH = 104 + 52 + 4 = 160 and share the box page's first
        // two rows; pages() never shows two pages at once, so they do not overlap on screen.
        band = look(new LookButton(f_97735_ + LEFT, f_97736_ + SECOND_ROW_Y, PROJECT_WIDTH, ROW,
                Component.m_237119_(), b -> press(-114),
                Component.m_237115_("screen." + NS + ".holo.band.tip")));

        // The way the page turns, and which page it is turning to; the text follows the page in the refresh.
        page = m_142416_(new LookButton(f_97735_ + PAGE_X, f_97736_ + PAGE_Y, PAGE_KEY_WIDTH, ROW,
                Component.m_237119_(), b -> turnPage(), Component.m_237115_("screen." + NS + ".holo.page.tip")));

        // The page key is in no list, so it stays on every page. Running pages() and then words()
        // makes the new keys match the stored page and the block at once.
        pages();
        words();
    }

    // Turns to the next page, wrapping round, and refreshes the keys.
    private void turnPage()
    {
        // From page 2 the modulus wraps back to 0, so the order runs box, sky, look, box.
        pageShown = (pageShown + 1) % PAGES;
        pages();
        words();
    }

    // Shows and enables only the keys of the page shown.
    private void pages()
    {
        // Both flags take the same value, so a hidden key is also disabled.
        for (var key : stationKeys) key.f_93624_ = key.f_93623_ = pageShown == BOX_PAGE;
        for (var key : skyKeys) key.f_93624_ = key.f_93623_ = pageShown == SKY_PAGE;
        for (var key : lookKeys) key.f_93624_ = key.f_93623_ = pageShown == LOOK_PAGE;
    }

    // Asks for a level, clamped to the box's height; nothing is asked if that level is already shown.  The block
    // is written here too as well as the button sent.
    private void askLevel(int level)
    {
        var blockEntity = entity();
        if (blockEntity == null) return;
        // HoloRules.level clamps the ask against the current height before the comparison, so two
        // raw values that clamp to the same level send only once.
        int asked = HoloRules.level(level, blockEntity.height());
        if (asked == blockEntity.levelShown()) return;
        // The block is written before the press, so the client's next words() and slider sync
        // already read the new level.
        blockEntity.askLevel(asked);
        press(HoloProjectorMenu.levelButton(asked));
    }

    // Steps the level one up or down from the one shown and moves the slider with it.
    private void stepLevel(boolean up)
    {
        var blockEntity = entity();
        if (blockEntity == null) return;
        // HoloRules.levelAfter picks the neighbour of the level shown; askLevel still clamps it
        // and skips it if nothing changes.
        askLevel(HoloRules.levelAfter(blockEntity.levelShown(), up, blockEntity.height()));
        // The slider is resynced here because a key press changes the level without moving the
        // handle.
        if (levels != null) levels.sync(blockEntity);
    }

    // The level in words: level 0 names the whole box, any other the floor out of the height.
    private static Component levelLine(int level, int height)
    {
        // Both figures are formatted by MachineMenu.figure. The whole-box text takes only the
        // height; a floor's text takes the level and then the height.
        return level == 0
                ? Component.m_237110_("screen." + NS + ".holo.level.all", MachineMenu.figure(height))
                : Component.m_237110_("screen." + NS + ".holo.level", MachineMenu.figure(level), MachineMenu.figure(height));
    }

    // Refreshes the keys' words from the block; nothing is done while there is no block or no keys yet.
    private void words()
    {
        var blockEntity = entity();
        // A null spin means the keys are not built yet. All of them are made in the same build
        // before words() runs there, so checking one covers the rest.
        if (blockEntity == null || spin == null) return;

        spin.m_93666_(Component.m_237115_("screen." + NS + ".holo.spin." + (blockEntity.spin() ? "on" : "off")));
        // HoloRules.show turns the block's raw value into an index into SHOW_WORDS, as
        // HoloRules.colour does for COLOUR_WORDS below.
        show.m_93666_(Component.m_237115_("screen." + NS + ".holo.show." + HoloRules.SHOW_WORDS[HoloRules.show(blockEntity.show())]));
        zoom.m_93666_(Component.m_237110_("screen." + NS + ".holo.zoom", HoloRules.zoom(blockEntity.zoom())));

        // The three colours in the order the row runs, each the word for the colour picked.
        int[] picked = {blockEntity.damagedColour(), blockEntity.missingColour(), blockEntity.addedColour()};
        // colours and picked both have three entries in the same order, so index i pairs a key
        // with its kind.
        for (int i = 0; i < colours.length; i++)
            colours[i].m_93666_(Component.m_237115_("screen." + NS + ".holo.colour."
                    + HoloRules.COLOUR_WORDS[HoloRules.colour(picked[i])]));

        // The slider follows the block, unless the screen is dragging, so the handle is not pulled back mid-drag.
        if (levels != null && !m_7282_()) levels.sync(blockEntity);

        // The button names the page it leads to rather than the one shown.
        page.m_93666_(Component.m_237115_("screen." + NS + ".holo.page." + PAGE_WORDS[(pageShown + 1) % PAGES]));
        // The translation key ends in on or off, following the block's flag; band below works the
        // same way.
        trueLook.m_93666_(Component.m_237115_("screen." + NS + ".holo.true_look." + (blockEntity.trueLook() ? "on" : "off")));
        band.m_93666_(Component.m_237115_("screen." + NS + ".holo.band." + (blockEntity.band() ? "on" : "off")));

        // The name of the row projected when networked, or the station's word when not.
        project.m_93666_(Component.m_237110_("screen." + NS + ".holo.projects", blockEntity.networked()
                ? Overseer.nameOf(blockEntity.projectedRow())
                : Component.m_237115_("screen." + NS + ".holo.projects.station")));
    }

    // A sky setting's line: its value and the most it can be set to.
    private static Component skyLine(int setting, HoloProjectorBlockEntity blockEntity)
    {
        // skyMost() is indexed by setting. Setting 0 reads lift and setting 1 reads scale; any
        // other setting falls through to radius.
        int[] most = blockEntity.skyMost();
        if (setting == 0)
            return Component.m_237110_("screen." + NS + ".holo.lift",
                    MachineMenu.figure(blockEntity.lift()), MachineMenu.figure(most[setting]));
        if (setting == 1)
            // a scale of zero or less reads as the table's
            return blockEntity.skyScale() <= 0
                    ? Component.m_237115_("screen." + NS + ".holo.scale.table")
                    : Component.m_237110_("screen." + NS + ".holo.scale",
                    MachineMenu.figure(blockEntity.skyScale()), MachineMenu.figure(most[setting]));
        return Component.m_237110_("screen." + NS + ".holo.radius",
                MachineMenu.figure(blockEntity.radius()), MachineMenu.figure(most[setting]));
    }

    @Override
    protected void m_181908_()
    {
        super.m_181908_();
        // Each time this override runs, the keys' words are rebuilt from the block, so the screen
        // follows whatever the server has written there.
        words();
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY)
    {
        super.m_7286_(graphics, partialTick, mouseX, mouseY);
        // The card is drawn after the parent's background, so it lies on top of it.
        CultivationLook.card(graphics, f_97735_ + CARD_X, f_97736_ + CARD_Y, CARD_WIDTH, CARD_HEIGHT);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick)
    {
        // The swatches are drawn after the parent, so they land on top of the colour keys.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);

        // The colour picked for each kind, as a framed swatch on its key.
        var blockEntity = entity();
        if (blockEntity != null && pageShown == BOX_PAGE)
        {
            int[] picked = {blockEntity.damagedColour(), blockEntity.missingColour(), blockEntity.addedColour()};

            for (int i = 0; i < picked.length; i++)
            {
                // (12 - 6) / 2 = 3 centres the swatch in the row's height and insets it 3 from the
                // key's left edge. For example, key 1's swatch spans offsets 65 to 71.
                int x = f_97735_ + LEFT + i * COLOUR_PITCH + (ROW - SWATCH) / 2;
                int y = f_97736_ + COLOUR_ROW_Y + (ROW - SWATCH) / 2;
                // A dark frame one pixel wider on every side is drawn first. Then comes the
                // colour, made opaque by OR-ing 0xff000000 into it.
                graphics.m_280509_(x - 1, y - 1, x + SWATCH + 1, y + SWATCH + 1, 0xff101418);
                graphics.m_280509_(x, y, x + SWATCH, y + SWATCH, 0xff000000 | HoloRules.COLOURS[HoloRules.colour(picked[i])]);
            }
        }
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY)
    {
        super.m_280003_(graphics, mouseX, mouseY);
        var blockEntity = entity();
        if (blockEntity == null) return;

        // The text below is placed with the card-relative constants alone, without the f_97735_
        // and f_97736_ offsets that the keys use.
        var font = CultivationLook.font(f_96547_);
        int ink = CultivationLook.ink(0xFFE6E6E6), quiet = CultivationLook.muted(0xFFE6E6E6);

        // Only one of the three branches runs, chosen by the page; the box line after them is
        // drawn on every page.
        if (pageShown == LOOK_PAGE)
            // The look page's line under its two keys.
            SharpText.centred(graphics, font, Component.m_237115_("screen." + NS + ".holo.look.line"), null,
                    CARD_X + CARD_WIDTH / 2, LEVEL_ROW_Y + 2, CARD_WIDTH - LEFT, quiet, CultivationLook.shadow());

        else if (pageShown == SKY_PAGE)
        {
            // The three rows with what each is set to, and underneath how wide the model is drawn and seen.
            for (int setting = 0; setting < 3; setting++)
                SharpText.draw(graphics, font, skyLine(setting, blockEntity), null, LEFT + 2, SKY_ROWS[setting] + 2,
                        SKY_KEY_X - LEFT - 4, ink, CultivationLook.shadow());

            // A drawnAcross of 12.6 shows as 13. seenFrom is taken from the unrounded value and
            // rounded on its own.
            double across = blockEntity.drawnAcross();
            var seen = Component.m_237110_("screen." + NS + ".holo.seen",
                    MachineMenu.figure(Math.round(across)), MachineMenu.figure(Math.round(HoloRules.seenFrom(across))));
            SharpText.centred(graphics, font, seen, null, CARD_X + CARD_WIDTH / 2, LEVEL_ROW_Y + 2, CARD_WIDTH - LEFT,
                    quiet, CultivationLook.shadow());
        }
        else
        {
            // The sides with what each is set to, falling back to the bare figure where the name does not fit.
            int[] measures = {blockEntity.width(), blockEntity.height(), blockEntity.depth()};
            // Each label sits at y 85 + 41 = 126 in the 24 pixels before its side's minus key. The
            // supplier gives the bare figure when the named text does not fit.
            for (int side = 0; side < measures.length; side++)
            {
                String plain = MachineMenu.figure(measures[side]);
                var named = Component.m_237110_("screen." + NS + ".holo." + SIDE_WORDS[side], plain);
                SharpText.draw(graphics, font, named, () -> Component.m_237113_(plain),
                        LEFT + side * SIDE_PITCH + 2, FIRST_ROW_Y + 41, SIDE_FIGURE - 2, ink, CultivationLook.shadow());
            }
        }

        // Shows HoloRules.volume of the three sides against HoloRules.reach for the menu's grade.
        var box = Component.m_237110_("screen." + NS + ".holo.box",
                MachineMenu.figure(HoloRules.volume(blockEntity.width(), blockEntity.height(), blockEntity.depth())),
                MachineMenu.figure(HoloRules.reach(projector.grade())));

        // Centred at x 72 across 124 pixels, so the line spans 10 to 134 and stops before the page
        // key at 136.
        SharpText.centred(graphics, font, box, null, 72, BOX_LINE_Y, BOX_LINE_WIDTH, quiet, CultivationLook.shadow());
    }

    // The slider that picks the level the model is cut at, in the machine look; the handle steps whole levels.
    private final class LevelSlider extends AbstractSliderButton
    {
        // The box height the handle's fraction is measured against.
        private int height = 10;

        /**
         * The height parameter is the widget's own height, not the box height field. The value
         * starts at 1.0 with empty text until sync() reads the block.
         */
        LevelSlider(int x, int y, int width, int height)
        {
            super(x, y, width, height, Component.m_237119_(), 1.0);
            m_257544_(Tooltip.m_257550_(Component.m_237115_("screen." + NS + ".holo.level.tip")));
        }

        // Reads the block's level into the handle and its words.
        void sync(HoloProjectorBlockEntity blockEntity)
        {
            // Kept at least 1, so the fraction below never divides by zero even when the block
            // reports a height of 0.
            height = Math.max(1, blockEntity.height());
            // For example, a stop of 3 in a box 12 high puts the handle at 3 / 12 = 0.25.
            f_93577_ = (double) HoloRules.stop(blockEntity.levelShown(), height) / height;
            m_93666_(levelLine(blockEntity.levelShown(), height));
        }

        @Override
        protected void m_5695_()
        {
            // Turns the handle back into a level: at 0.25 of 12, round(3.0) = 3 goes to
            // HoloRules.levelAt. Only the text changes here; nothing is sent.
            m_93666_(levelLine(HoloRules.levelAt((int) Math.round(f_93577_ * height), height), height));
        }

        /**
         * Uses the same rounding as the text above, so the level asked is the one the slider was
         * showing.
         */
        @Override
        protected void m_5697_()
        {
            // Asks for the level the handle lands on.
            askLevel(HoloRules.levelAt((int) Math.round(f_93577_ * height), height));
        }

        /**
         * The plain slider is drawn only when CultivationLook.slider returns false.
         */
        @Override
        public void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick)
        {
            // Drawn in the machine look, falling back to the plain slider when that is not drawn.
            if (!CultivationLook.slider(graphics, f_96547_, m_252754_(), m_252907_(), m_5711_(), m_93694_(), m_6035_(),
                    f_93577_, m_198029_()))
                super.m_87963_(graphics, mouseX, mouseY, partialTick);
        }
    }
}
