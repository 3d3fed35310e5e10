/*
 * Draws the flue pipe's container window: four run lines read from menu number slots, a caption
 * counting the ends fed, one row per shown end with its block name and amount taken, and six face
 * keys. A key click sends its side index through m_105208_ with the menu's f_38840_, and m_181908_
 * relabels the keys only when f_97732_.closed() changes. Long texts go through one
 * SharpText.Shortened, which m_280003_ clears and refills each frame and m_88315_ asks for a
 * full-text tip. Hovering an end row shows that end's own three-line tooltip instead.
 */
package com.teldavo.blacktech.client;

import com.teldavo.blacktech.content.BlackTechSounds;
import com.teldavo.blacktech.content.FluePipeMenu;
import com.teldavo.blacktech.content.FumeRules;
import com.teldavo.blacktech.content.MachineMenu;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * Screen of the flue pipe: its run figures, the ends it feeds, and one key
 * per face to close or open that face.
 */
public class FluePipeScreen extends AbstractContainerScreen<FluePipeMenu> {
    /**
     * Width given to the title; it equals the 240 window width less 8 on each side.
     */
    private static final int TITLE_ROOM = 224;
    /**
     * Widest an end's amount may be drawn; with TOOK_GAP it is taken out of the block name's
     * width.
     */
    private static final int TOOK_ROOM = 60;
    private static final int TOOK_GAP = 4;
    private static final String[] FACES =
            {"down", "up", "north", "south", "west", "east"};

    /**
     * Cleared and refilled each frame in m_280003_, so hover lookups only see what was drawn that
     * frame.
     */
    private final SharpText.Shortened shortened = new SharpText.Shortened();
    private final LookButton[] keys = new LookButton[6];
    /** The face set the keys were last told, or -1 for "never". */
    private int shownClosed = -1;
    /** Whether the opening click was made, so it is made once. */
    private boolean clicked;

    public FluePipeScreen(FluePipeMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        f_97726_ = 240;
        f_97727_ = 220;
    }

    private static String ns() { return "teldavo_black_tech"; }

    private static Component line(String key, Object... args) {
        return Component.m_237110_("flue_pipe." + ns() + "." + key, args);
    }

    /**
     * Three columns 76 apart and two rows 20 apart; side 4 gives x 8 + 1 * 76 = 84 and y 178 + 20
     * = 198.
     */
    static int keyX(int side) { return 8 + side % 3 * 76; }

    static int keyY(int side) { return 178 + side / 3 * 20; }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Reset so the next m_181908_ relabels the freshly built keys, which all start as joined
        // with the close tip, unless closed() itself returns -1.
        shownClosed = -1;
        for (int side = 0; side < 6; side++) {
            var pressed = side;
            keys[side] = m_142416_(new LookButton(
                    f_97735_ + keyX(side), f_97736_ + keyY(side), 70, 14,
                    keyWord(side, false),
                    button -> press(pressed),
                    keyTip(false)));
        }
        // The flag outlives repeated m_7856_ calls on the same screen, so the opening click sounds
        // once per screen object.
        if (!clicked) {
            clicked = true;
            click(1.0F);
        }
    }

    @Override
    public void m_7861_() {
        super.m_7861_();
        // Closing uses a lower pitch than opening (1.0) and pressing (1.2).
        click(0.8F);
    }

    private static void click(float pitch) {
        // With no sound present the click is silently skipped.
        if (!BlackTechSounds.WINDOW_CLICK.isPresent()) return;
        Minecraft.m_91087_().m_91106_().m_120367_(
                SimpleSoundInstance.m_119755_(BlackTechSounds.WINDOW_CLICK.get(), pitch, 0.6F));
    }

    private void press(int side) {
        if (f_96541_ != null && f_96541_.f_91072_ != null) {
            // Nothing is changed locally; the key labels follow only when a new closed() value
            // reaches m_181908_.
            f_96541_.f_91072_.m_105208_(f_97732_.f_38840_, side);
        }
        // Sounds even when the null checks above stopped the message.
        click(1.2F);
    }

    static Component keyWord(int side, boolean closed) {
        return line("side", line("face." + FACES[side]),
                line(closed ? "closed" : "joined"));
    }

    static Component keyTip(boolean closed) {
        return line(closed ? "open_tip" : "close_tip");
    }

    @Override
    protected void m_181908_() {
        super.m_181908_();
        // The keys are only told again when the closed set changed.
        var closed = f_97732_.closed();
        if (closed == shownClosed) return;
        shownClosed = closed;
        for (int side = 0; side < 6; side++) {
            // Guards against m_181908_ running before m_7856_ has filled the array.
            if (keys[side] == null) continue;
            var shut = FumeRules.closed(closed, side);
            keys[side].m_93666_(keyWord(side, shut));
            keys[side].m_257544_(Tooltip.m_257550_(keyTip(shut)));
        }
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        super.m_88315_(g, mouseX, mouseY, partialTick);
        m_280072_(g, mouseX, mouseY);

        var whole = shortened.under(mouseX - f_97735_, mouseY - f_97736_);
        var end = endUnder(mouseX, mouseY);
        // An end row's tooltip wins over a shortened text's full-text tip when both lie under the
        // mouse.
        if (end >= 0) g.m_280666_(f_96547_, endLines(end), mouseX, mouseY);
        else if (whole != null) g.m_280557_(f_96547_, whole, mouseX, mouseY);
    }

    private int endUnder(double mouseX, double mouseY) {
        // Rows are 10 high from offset 72, so row 2 covers 92 up to 102 and spans the window width
        // less 16.
        for (int i = 0; i < f_97732_.endsShown(); i++)
            if (m_6774_(8, 72 + i * 10, f_97726_ - 16, 10, mouseX, mouseY))
                return i;
        return -1;
    }

    private List<Component> endLines(int shown) {
        // Slot 0 is a packed place; FumeRules takes its three coordinates and its face from it,
        // and took reads the same slot to choose its wording.
        var place = f_97732_.end(shown, 0);
        return List.of(
                f_97732_.endBlock(shown).m_49954_(),
                line("window.place",
                        signed(FumeRules.placeOf(place, 0)),
                        signed(FumeRules.placeOf(place, 1)),
                        signed(FumeRules.placeOf(place, 2)),
                        line("face." + FACES[FumeRules.faceOf(place)])),
                took(shown));
    }

    private static String signed(long value) {
        // Only positives get a sign added; zero and negatives keep figure's text as is.
        return value > 0 ? "+" + MachineMenu.figure(value) : MachineMenu.figure(value);
    }

    private Component took(int shown) {
        var amount = f_97732_.end(shown, 2);
        var whole = FumeRules.wholeOf(f_97732_.end(shown, 0));
        // wholeOf on the packed place decides whether the amount is worded as fume or as FE.
        return line(whole ? "window.took_fume" : "window.took_fe",
                MachineMenu.figure(amount));
    }

    @Override
    protected void m_7286_(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        CultivationLook.window(g, f_97735_, f_97736_, f_97726_, f_97727_);
        CultivationLook.card(g, f_97735_ + 8 - 2, f_97736_ + 72 - 2,
                f_97726_ - 16 + 4, 102);
    }

    @Override
    protected void m_280003_(GuiGraphics g, int mouseX, int mouseY) {
        shortened.clear();
        var look = CultivationLook.font(f_96547_);
        int ink = CultivationLook.ink(0xFFE6E6E6);
        int quiet = CultivationLook.muted(0xFFE6E6E6);
        boolean shadow = CultivationLook.shadow();
        int room = f_97726_ - 16;
        CultivationLook.title(g, look, f_96539_, f_97728_, f_97729_, TITLE_ROOM, 0xFFE6E6E6);

        var run = List.<Supplier<Component>>of(
                () -> line("window.run",
                        MachineMenu.figure(f_97732_.number(0)),
                        f_97732_.gradeName(),
                        MachineMenu.figure(f_97732_.number(4))),
                () -> line("window.rate",
                        MachineMenu.figure(f_97732_.number(2)),
                        MachineMenu.figure(f_97732_.number(3))),
                () -> line("window.second",
                        MachineMenu.figure(f_97732_.number(7)),
                        MachineMenu.figure(f_97732_.number(8)),
                        MachineMenu.figure(f_97732_.number(11))),
                () -> line("window.lost",
                        MachineMenu.figure(f_97732_.number(9)),
                        MachineMenu.figure(f_97732_.number(10)),
                        MachineMenu.figure(f_97732_.number(6))));
        for (int i = 0; i < run.size(); i++) {
            var said = run.get(i);
            // The supplier lets the tip rebuild this line from current menu numbers instead of
            // reusing the drawn text.
            shortened.draw(g, look, said.get(), () -> MachineMenu.shortly(said),
                    8, 18 + i * 10, room, ink, shadow);
        }

        var ends = f_97732_.number(5);
        // More than ten ends names both the count and the cap of ten, so 14 ends gives ends_more
        // with 14 and 10.
        var caption = ends <= 0 ? line("window.no_ends")
                : ends > 10L
                ? line("window.ends_more", MachineMenu.figure(ends),
                        MachineMenu.figure(10L))
                : line("window.ends", MachineMenu.figure(ends));
        shortened.draw(g, look, caption, null, 8, 60, room, quiet, shadow);
        for (int i = 0; i < f_97732_.endsShown(); i++) {
            int y = 72 + i * 10 + 1;
            var shown = i;
            var took = took(shown);
            // Right-aligned and shortened; the tip carries it whole.
            int width = Math.min(TOOK_ROOM, look.m_92852_(took));
            SharpText.draw(g, look, took, () -> MachineMenu.shortly(() -> took(shown)),
                    8 + room - width, y, TOOK_ROOM, ink, shadow);
            // The name gets 224 - 60 - 4 - 2 = 158 from x 10, so it ends at 168, before the
            // amount's leftmost start at 172.
            shortened.draw(g, look, f_97732_.endBlock(i).m_49954_(), null, 10, y,
                    room - TOOK_ROOM - TOOK_GAP - 2, ink, shadow);
        }
    }
}
