/*
 * Fits one line of text into a pixel width by trying the full text, then an optional shorter text,
 * then a cut copy that ends in an ellipsis. fit does the measuring, draw and centred paint its
 * result and report whether it was shortened, and Shortened records where shortened lines sit so a
 * hover lookup can return their full text.
 */
package com.teldavo.blacktech.client;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

/**
 * 在有限宽度内画一行字：放得下就画全文，放不下先换用较短的文本，
 * 仍放不下就截断并加省略号。
 */
final class SharpText {

    static final String CUT = "...";
    /** 提示框的折行宽度。 */
    static final int TOOLTIP_ROOM = 200;

    private SharpText() {}

    /** 适配后的文字、其宽度，以及是否被缩短。 */
    record Fitted(FormattedCharSequence text, int width, boolean shortened) {}

    /**
     * 把一行字放进 room 宽度：全文 → 较短文本 → 截断加省略号。
     */
    static Fitted fit(Font font, Component whole, Supplier<Component> shorter, int room) {
        // With room 100, a whole of width 90 is drawn as is; at width 130 the shorter text is
        // tried, and if it measures 80 it is used and marked shortened.
        int width = font.m_92852_(whole);
        if (width <= room) {
            return new Fitted(whole.m_7532_(), width, false);
        }
        Component base = whole;
        if (shorter != null) {
            Component brief = shorter.get();
            int briefWidth = font.m_92852_(brief);
            if (briefWidth <= room) {
                return new Fitted(brief.m_7532_(), briefWidth, true);
            }
            // A shorter text that still overflows becomes the text to cut, so the ellipsis follows
            // it rather than the whole.
            base = brief;
        }
        // The ellipsis takes base's style, and its width is reserved first: room 100 with a 9-wide
        // ellipsis leaves 91 for text.
        FormattedText cut = FormattedText.m_130762_(CUT, base.m_7383_());
        int left = room - font.m_92852_(cut);
        // If the ellipsis alone fills the room, an empty sequence of width 0 is returned, still
        // marked shortened.
        if (left <= 0) {
            return new Fitted(FormattedCharSequence.f_13691_, 0, true);
        }
        FormattedCharSequence text = Language.m_128107_().m_5536_(
                FormattedText.m_130773_(font.m_92854_(base, left), cut));
        // Width is measured on the final sequence, so centred uses the real width of the cut text.
        return new Fitted(text, font.m_92724_(text), true);
    }

    /**
     * 从 x 起画一行适配后的字。
     *
     * @return 文字是否被缩短
     */
    static boolean draw(GuiGraphics graphics, Font font, Component whole,
                        Supplier<Component> shorter, int x, int y, int room, int colour, boolean shadow) {
        Fitted fitted = fit(font, whole, shorter, room);
        graphics.m_280649_(font, fitted.text(), x, y, colour, shadow);
        return fitted.shortened();
    }

    /**
     * 以 middle 为中心画一行适配后的字。
     *
     * @return 文字是否被缩短
     */
    static boolean centred(GuiGraphics graphics, Font font, Component whole,
                           Supplier<Component> shorter, int middle, int y, int room, int colour, boolean shadow) {
        Fitted fitted = fit(font, whole, shorter, room);
        // Halving uses integer division: middle 88 and width 51 start the text at 63.
        graphics.m_280649_(font, fitted.text(), middle - fitted.width() / 2, y, colour, shadow);
        return fitted.shortened();
    }

    /** 把每一行按提示框宽度折行。 */
    static List<FormattedCharSequence> lines(Font font, List<Component> lines) {
        List<FormattedCharSequence> broken = new ArrayList<>();
        for (Component line : lines) {
            // Wrapped pieces are appended in order, so one input line may yield several output
            // lines.
            broken.addAll(font.m_92923_(line, TOOLTIP_ROOM));
        }
        return broken;
    }

    /**
     * 记下被缩短的文字所在区域及其全文，以便鼠标悬停时显示全文。
     */
    static final class Shortened {
        /**
         * Entry i here is {x, y, width, height} for entry i of wholes; keep always adds to both
         * lists.
         */
        private final List<int[]> places = new ArrayList<>();
        private final List<Component> wholes = new ArrayList<>();

        /** 清空所有记录。 */
        void clear() {
            places.clear();
            wholes.clear();
        }

        /** 画一行字，若被缩短则记下它的区域。 */
        void draw(GuiGraphics graphics, Font font, Component whole, Supplier<Component> shorter,
                  int x, int y, int room, int colour, boolean shadow) {
            if (SharpText.draw(graphics, font, whole, shorter, x, y, room, colour, shadow)) {
                // The area uses the whole room as its width and font.f_92710_ as its height, so
                // hovering anywhere in the room finds the full text.
                keep(whole, x, y, room, font.f_92710_);
            }
        }

        /** 记下一块区域及其全文。 */
        void keep(Component whole, int x, int y, int width, int height) {
            places.add(new int[] {x, y, width, height});
            wholes.add(whole);
        }

        /** 返回该点处的全文，后记下的优先；没有则返回 null。 */
        Component under(double x, double y) {
            for (int i = places.size() - 1; i >= 0; i--) {
                int[] at = places.get(i);
                // Edges are half-open: an x equal to x + width is outside the area.
                if (x >= at[0] && x < at[0] + at[2] && y >= at[1] && y < at[1] + at[3]) {
                    return wholes.get(i);
                }
            }
            return null;
        }
    }
}
