// Stand-in for Minecraft's `Font` (host): only the members this mod calls.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/** A plain font: every character is CHAR_WIDTH wide and a line is 9 high. Drawing does nothing. */
public class Font {
    /** Width of every character, in pixels. */
    public static final int CHAR_WIDTH = 6;
    private static final Font PLAIN = new Font();

    public final int f_92710_ = 9; // lineHeight
    public final int f_92718_ = 8; // glyph height (lineHeight less the gap)

    public Font() {
    }

    /** The client's one font. */
    public static Font plain() {
        return PLAIN;
    }

    public int m_92895_(String text) { // width(String)
        return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int m_92852_(FormattedText text) { // width(FormattedText)
        return text == null ? 0 : m_92895_(text.getString());
    }

    public int m_92724_(FormattedCharSequence text) { // width(FormattedCharSequence)
        if (text == null) return 0;
        int[] chars = {0};
        text.m_13731_((index, style, codePoint) -> {
            chars[0]++;
            return true;
        });
        return chars[0] * CHAR_WIDTH;
    }

    /** The longest start of the text that fits in the width. */
    public String m_92834_(String text, int width) { // plainSubstrByWidth
        int fits = Math.max(0, width / CHAR_WIDTH);
        return text.length() <= fits ? text : text.substring(0, fits);
    }

    public FormattedText m_92854_(FormattedText text, int width) { // substrByWidth
        return FormattedText.m_130762_(m_92834_(text.getString(), width), Style.f_131099_);
    }

    /** Breaks the text into lines no wider than the width (at spaces where it can). */
    public List<FormattedCharSequence> m_92923_(FormattedText text, int width) { // split
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String line : wrap(text.getString(), width)) {
            lines.add(FormattedCharSequence.m_13714_(line, Style.f_131099_));
        }
        return lines;
    }

    /** The lines of the text wrapped to the width (plain strings). */
    public List<String> wrap(String text, int width) {
        int fits = Math.max(1, width / CHAR_WIDTH);
        List<String> lines = new ArrayList<>();
        for (String paragraph : text.split("\n", -1)) {
            String rest = paragraph;
            while (rest.length() > fits) {
                int cut = rest.lastIndexOf(' ', fits);
                if (cut <= 0) cut = fits;
                lines.add(rest.substring(0, cut));
                rest = rest.substring(cut).stripLeading();
            }
            lines.add(rest);
        }
        return lines;
    }

    /** Draws text into buffers (nothing is drawn); returns the x after the text. */
    public int m_272077_(FormattedCharSequence text, float x, float y, int color, boolean shadow, Matrix4f matrix,
            MultiBufferSource buffers, DisplayMode mode, int background, int light) { // drawInBatch
        return (int) x + m_92724_(text);
    }

    public int m_272077_(net.minecraft.network.chat.Component text, float x, float y, int color, boolean shadow,
            Matrix4f matrix, MultiBufferSource buffers, DisplayMode mode, int background, int light) { // drawInBatch
        return (int) x + m_92852_(text);
    }

    public int m_272077_(String text, float x, float y, int color, boolean shadow, Matrix4f matrix,
            MultiBufferSource buffers, DisplayMode mode, int background, int light) { // drawInBatch
        return (int) x + m_92895_(text);
    }

    /** Draws outlined text into buffers (nothing is drawn). */
    public void m_168645_(FormattedCharSequence text, float x, float y, int color, int outline, Matrix4f matrix,
            MultiBufferSource buffers, int light) { // drawInBatch8xOutline
    }

    /** How text is layered against what is behind it. */
    public enum DisplayMode {
        NORMAL, SEE_THROUGH, POLYGON_OFFSET
    }
}
