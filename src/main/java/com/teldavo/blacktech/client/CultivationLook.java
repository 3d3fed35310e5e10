/*
 * Draws this mod's windows, slots, cards, buttons and sliders through another mod's drawing
 * members when they can be bound, and falls back to plain rectangles in fixed colours otherwise.
 * Every public method first asks kit(), which resolves the method handles once, on first use. Each
 * member then sits at a fixed index of kit, in the same order as LookRules.KIT. A handle that
 * throws goes to failed, which either rethrows a non-linkage Error or reports through fail, after
 * which callers read SWITCH and take their fallback. Title and button text pass through Capture
 * and Sink, which record the first string the look draws without letting anything reach the
 * screen.
 */
package com.teldavo.blacktech.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.blacktech.TeldavoBlackTech;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;

/**
 * Draws the Black Tech windows with the cultivation mod's look when that mod answers, and with
 * this mod's own dark plates otherwise.
 *
 * <p>The cultivation mod is bound by name through method handles, all resolved in
 * {@link #resolve}; a member that is missing or fails only switches the look off, it never
 * breaks a window.
 */
public final class CultivationLook {
    static final int PLATE = 0xF0141618;
    static final int EDGE = 0xFF3A3E44;
    static final int WELL = 0xFF0A0B0C;
    static final int SUNK = 0xE0101214;

    /**
     * Width of the EDGE frame left around a fallback window plate.
     */
    private static final int PLATE_EDGE = 1;
    /**
     * How far a recessed box's frame, or the look's well, reaches past the box on every side.
     */
    private static final int SUNK_EDGE = 2;

    /** A light label colour for a dark plate. */
    public static final int LIGHT = 0xFFE6E6E6;
    private static final float BUTTON_TEXT = 1.0f;
    private static final int BUTTON_INSET = 4;

    /** Capacity of the throwaway buffer behind {@link Sink}. */
    private static final int SINK_BYTES = 256;

    /** A slider's handle width, in pixels. */
    private static final int HANDLE = 8;

    private CultivationLook() {
    }

    /** Answers whether the cultivation mod's look is available. */
    private static final LookRules.Switch SWITCH = new LookRules.Switch();

    /**
     * Handles in LookRules.KIT order, assigned only when every member bound; after a failed bind
     * it stays null, and callers index it only behind kit().
     */
    private static MethodHandle[] kit;
    private static boolean resolved;

    /** Whether there is a look to copy. */
    public static boolean kit() {
        if (!resolved) resolve();
        return SWITCH.on();
    }

    private static void resolve() {
        // Set first, so a bind that fails part-way is not tried again and each caller pays for the
        // lookups at most once.
        resolved = true;
        final var loader = CultivationLook.class.getClassLoader();
        // publicLookup sees only public members of public classes, so the look's members must be
        // public to bind.
        final var lookup = MethodHandles.publicLookup();
        final var found = new MethodHandle[LookRules.KIT.length];
        for (int i = 0; i < found.length; i++) {
            // Any failure to bind a member turns the whole look off instead of escaping.
            try {
                final var member = LookRules.KIT[i];
                // Passing false leaves the owner class uninitialised until a handle is used.
                final var owner = Class.forName(member[0], false, loader);
                if (LookRules.field(member)) {
                    // A field's entry holds a plain type descriptor; wrapping it as "()" plus that
                    // type makes a method descriptor whose return type is the field's type, e.g.
                    // "I" becomes "()I" and yields int.
                    final var type = MethodType.fromMethodDescriptorString("()" + member[2], loader).returnType();
                    found[i] = lookup.findStaticGetter(owner, member[1], type);
                } else {
                    found[i] = lookup.findStatic(owner, member[1],
                            MethodType.fromMethodDescriptorString(member[2], loader));
                }
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                fail(LookRules.KIT[i], e);
                // Returning here leaves kit unassigned and stops binding the later members.
                return;
            }
        }
        kit = found;
    }

    /** Reports a part of the look that could not answer, named as "Owner.member". */
    private static void fail(String[] member, Throwable why) {
        // Owner "a.b.Owner" with member "draw" gives "Owner.draw"; an owner without a dot is kept
        // whole, because lastIndexOf gives -1 and the substring then starts at 0.
        final var name = member[0].substring(member[0].lastIndexOf('.') + 1) + "." + member[1];
        // The warning is written only when SWITCH.fail answers true.
        if (SWITCH.fail(name)) {
            TeldavoBlackTech.LOGGER.warn(
                    "[{}] The cultivation mod's window look has no {} that answers ({}); Black Tech's windows keep their own dark plates from now on.",
                    "teldavo_black_tech", name, why.toString());
        }
    }

    /**
     * Called from each handle's catch with the index that was invoked.
     */
    private static void failed(int member, Throwable why) {
        // Errors other than linkage errors are not a missing look; let them through.
        if (why instanceof Error e && !(e instanceof LinkageError)) throw e;
        fail(LookRules.KIT[member], why);
    }

    /** The cultivation mod's font, else the classic one. */
    public static Font font(Font classic) {
        if (kit()) try {
            // The cast sets the call's return type, so the handle's result must adapt to Font; a
            // null answer keeps the classic font.
            final Font book = (Font) kit[4].invoke();
            return book != null ? book : classic;
        } catch (Throwable e) {
            failed(4, e);
        }
        return classic;
    }

    /** The cultivation mod's text colour, else the classic one. */
    public static int ink(int classic) {
        return colour(5, classic);
    }

    /** The cultivation mod's muted text colour, else the classic one. */
    public static int muted(int classic) {
        return colour(6, classic);
    }

    private static int colour(int member, int classic) {
        if (kit()) try {
            // The (int) cast makes the call site return int; LookRules.text is given whether the
            // look answered, the raw colour and the classic colour, here and in the fallback
            // below.
            return LookRules.text(true, false, (int) kit[member].invoke(), classic);
        } catch (Throwable e) {
            failed(member, e);
        }
        return LookRules.text(false, false, 0, classic);
    }

    /** Whether text should be drawn with a shadow under the current look. */
    public static boolean shadow() {
        return LookRules.shadow(kit(), false);
    }

    /** A colour adjusted for the cultivation mod's pale panel, or unchanged without the look. */
    public static int onPanel(int colour) {
        return kit() ? LookRules.onPale(colour) : colour;
    }

    // Windows.
    // -----------------------

    /**
     * A window's face: the cultivation mod's own panel, or failing that an edged dark plate.
     */
    public static void window(GuiGraphics g, int x, int y, int w, int h) {
        if (panel(g, x, y, w, h)) return;
        // The EDGE rectangle reaches PLATE_EDGE past every side and the plate is painted over its
        // inside, leaving a one-pixel frame: x 10 with w 100 gives an edge from 9 to 111 and a
        // plate from 10 to 110. Swapping the two calls would cover the frame.
        g.m_280509_(x - PLATE_EDGE, y - PLATE_EDGE, x + w + PLATE_EDGE, y + h + PLATE_EDGE, EDGE);
        g.m_280509_(x, y, x + w, y + h, PLATE);
    }

    /**
     * The cultivation mod's panel, or whatever {@code paint} draws when that panel does not answer.
     */
    public static void window(GuiGraphics g, int x, int y, int w, int h, Runnable paint) {
        if (!panel(g, x, y, w, h)) paint.run();
    }

    /** A second page's panel, drawn only when the look answers; nothing otherwise. */
    public static void page(GuiGraphics g, int x, int y, int w, int h) {
        // The answer is ignored, so without the look nothing is painted here.
        panel(g, x, y, w, h);
    }

    /** Whether the cultivation mod's own panel answered, so the caller paints nothing of its own. */
    private static boolean panel(GuiGraphics g, int x, int y, int w, int h) {
        if (!kit()) return false;
        try {
            // The call site has four ints after the graphics and no result, so the bound member
            // must accept exactly these after adaptation.
            kit[0].invoke(g, x, y, w, h);
            return true;
        } catch (Throwable e) {
            failed(0, e);
            // False sends the caller to its own fallback in this same frame.
            return false;
        }
    }

    /** A window's title, in the cultivation mod's voice. Returns nothing about the room left. */
    public static void title(GuiGraphics g, Font font, Component text,
                             int x, int y, int room, int text_color) {
        var drawn = text;
        var color = text_color;
        if (kit()) {
            // A fresh Capture for each call, so a label from an earlier title never carries over.
            final var c = new Capture();
            try {
                // The look draws into the Capture instead of g; only its first string and colour
                // are kept, and nothing reaches the screen.
                kit[1].invoke(c, font, text, x, y, room);
            } catch (Throwable e) {
                failed(1, e);
            }
            // Only use what the cultivation mod actually drew.
            if (kit() && c.text != null) {
                drawn = c.text;
                color = c.colour;
            }
        }
        SharpText.draw(g, font, drawn, null, x, y, room, color, false);
    }

    /** Takes the first string drawn into it and never paints one of its own. */
    private static final class Capture extends GuiGraphics {
        /**
         * Set only by the first m_280614_ call; null means the look drew no string through that
         * method.
         */
        private Component text;
        private int colour;

        Capture() {
            super(Minecraft.m_91087_(), Sink.INSTANCE);
        }

        @Override
        public int m_280614_(Font font, Component text, int rx, int ry, int ink, boolean shadow) {
            if (this.text == null) {
                this.text = text;
                this.colour = ink;
            }
            return 0;
        }

        /**
         * Overridden to do nothing, so this call on a Capture has no effect.
         */
        @Override
        public void m_280262_() {
        }
    }

    /** Swallows every vertex and batch, so nothing drawn into a {@link Capture} reaches the screen. */
    private static final class Sink extends MultiBufferSource.BufferSource {
        /**
         * One shared instance backs every Capture.
         */
        static final Sink INSTANCE = new Sink();

        /**
         * Each builder-style call returns this so the look's chained calls carry on, and the
         * terminal calls do nothing, so no vertex is kept.
         */
        private static final VertexConsumer NOWHERE = new VertexConsumer() {
            @Override
            public VertexConsumer m_5483_(double x, double y, double z) {
                return this;
            }

            @Override
            public VertexConsumer m_6122_(int r, int g, int b, int a) {
                return this;
            }

            @Override
            public VertexConsumer m_7421_(float u, float v) {
                return this;
            }

            @Override
            public VertexConsumer m_7122_(int u, int v) {
                return this;
            }

            @Override
            public VertexConsumer m_7120_(int u, int v) {
                return this;
            }

            @Override
            public VertexConsumer m_5601_(float x, float y, float z) {
                return this;
            }

            @Override
            public void m_5752_() {
            }

            @Override
            public void m_7404_(int r, int g, int b, int a) {
            }

            @Override
            public void m_141991_() {
            }
        };

        private Sink() {
            // Given an empty map of fixed buffers and a builder of SINK_BYTES; every render type
            // is answered by m_6299_ below.
            super(new BufferBuilder(SINK_BYTES), Map.of());
        }

        @Override
        public VertexConsumer m_6299_(RenderType type) {
            // Every render type gets the same discarding consumer.
            return NOWHERE;
        }

        /**
         * Overridden empty, so ending a batch on the sink draws nothing.
         */
        public void m_173043_() {
        }

        public void m_109911_() {
        }

        @Override
        public void m_109912_(RenderType type) {
        }
    }

    // Places a thing sits.
    // -----------------------

    /** A slot's well, drawn only when the look answers. */
    public static void slot(GuiGraphics g, int x, int y, int w, int h) {
        // The answer is ignored, so without the look the slot gets no well here.
        well(g, x, y, w, h);
    }

    /**
     * A meter's well, one pixel larger each way than the channel it holds; a flat dark fill
     * without the look.
     */
    public static void bar(GuiGraphics g, int x, int y, int w, int h) {
        // The well grows one pixel each way: a 6 by 108 channel at (162, 47) gets an 8 by 110 well
        // at (161, 46), while the fallback fills only the channel itself.
        if (!well(g, x - 1, y - 1, w + 2, h + 2)) {
            g.m_280509_(x, y, x + w, y + h, WELL);
        }
    }

    /**
     * A recessed box around text: the look's well, grown by {@link #SUNK_EDGE} each way, or the
     * dark box without the look.
     */
    public static void sunk(GuiGraphics g, int x, int y, int w, int h) {
        // Both paths cover the same outer box: the well spans x-2 to x+w+2, as does darkBox's
        // edge, so a w of 16 gives 20 pixels either way.
        if (well(g, x - SUNK_EDGE, y - SUNK_EDGE, w + 2 * SUNK_EDGE, h + 2 * SUNK_EDGE)) return;
        darkBox(g, x, y, w, h);
    }

    /** Whether the look's own well answered. */
    private static boolean well(GuiGraphics g, int x, int y, int w, int h) {
        if (!kit()) return false;
        try {
            // The last argument is always false from this class.
            kit[7].invoke(g, x, y, w, h, false);
            return true;
        } catch (Throwable e) {
            failed(7, e);
            return false;
        }
    }

    // Interactive things.
    // -----------------------

    /** The look's card, or the dark box without the look. */
    public static void card(GuiGraphics g, int x, int y, int w, int h) {
        if (!card(g, x, y, w, h, false)) darkBox(g, x, y, w, h);
    }

    /** The look's card, or whatever {@code paint} draws when the card does not answer. */
    public static void card(GuiGraphics g, int x, int y, int w, int h, Runnable paint) {
        if (!card(g, x, y, w, h, false)) paint.run();
    }

    /** Whether the look's own card answered. */
    private static boolean card(GuiGraphics g, int x, int y, int w, int h, boolean lifted) {
        if (!kit()) return false;
        try {
            // lifted is false from both public card methods.
            kit[2].invoke(g, x, y, w, h, lifted);
            return true;
        } catch (Throwable e) {
            failed(2, e);
            return false;
        }
    }

    /** The fallback box: an edge with a translucent dark fill inside. */
    private static void darkBox(GuiGraphics g, int x, int y, int w, int h) {
        // The EDGE rectangle is SUNK_EDGE larger on every side and SUNK is painted inside it,
        // leaving a two-pixel frame around x to x+w.
        g.m_280509_(x - SUNK_EDGE, y - SUNK_EDGE, x + w + SUNK_EDGE, y + h + SUNK_EDGE, EDGE);
        g.m_280509_(x, y, x + w, y + h, SUNK);
    }

    /**
     * A slider in the look's style: a card, a button as its handle and a centred label. Returns
     * false when the look is not there to draw it, so the caller draws its own.
     */
    public static boolean slider(GuiGraphics g, Font font, int x, int y, int w, int h,
                                 Component text, double progress, boolean hovered) {
        // The look must be present and the card must answer before the handle goes on top of it.
        if (!kit() || !card(g, x, y, w, h, false)) return false;
        // The handle's left edge travels over w minus HANDLE: w 100 with progress 0.5 gives x +
        // 46, and progress 1 gives x + 92, so the handle ends flush at x + 100.
        int cx = x + (int) (progress * (w - HANDLE));
        // The handle is a button with Component.m_237119_() as its text, always enabled.
        if (!button(g, font, cx, y, HANDLE, h, Component.m_237119_(), true, hovered)) return false;
        final var wearing = font(font);
        // The label is centred on x + w / 2 and placed at y plus half of h less the font's
        // f_92718_, plus one; h 20 with a value of 8 gives y + 7.
        g.m_280653_(wearing, text, x + w / 2, y + (h - wearing.f_92718_) / 2 + 1, ink(LIGHT));
        return true;
    }

    /**
     * The cultivation mod's button: its plate is drawn without a label, then the label it would
     * have drawn is captured and drawn centred and shortened to fit. Returns false when the look
     * is not there to draw it.
     */
    public static boolean button(GuiGraphics g, Font font, int x, int y, int w, int h,
                                 Component text, boolean enabled, boolean hovered) {
        if (!kit()) return false;
        final var wearing = font(font);

        try {
            // First pass: the plate, drawn into g with Component.m_237119_() instead of the
            // caller's text.
            kit[3].invoke(g, wearing, x, y, w, h, Component.m_237119_(),
                    enabled, false, hovered, BUTTON_TEXT);
        } catch (Throwable e) {
            failed(3, e);
            return false;
        }

        // Capture the label the look would draw, without drawing it.
        final var filled = new Capture();
        try {
            // Second pass: the same call with the real text into a Capture, so the look picks the
            // label's wording and colour but paints nothing.
            kit[3].invoke(filled, wearing, x, y, w, h, text, enabled, false, hovered, BUTTON_TEXT);
        } catch (Throwable e) {
            // The plate is already on screen, so a failure here still ends in true, with the
            // caller's text.
            failed(3, e);
        }

        // Without a captured label, the caller's text is drawn in ink(LIGHT).
        final var said = filled.text != null ? filled.text : text;
        final var wearingColour = filled.text != null ? filled.colour : ink(LIGHT);
        // The text is shortened to w less BUTTON_INSET on both sides, so w 60 leaves 52 pixels.
        SharpText.centred(g, wearing, said, null,
                x + w / 2, y + (h - wearing.f_92718_) / 2 + 1, w - BUTTON_INSET * 2, wearingColour, false);
        return true;
    }
}
