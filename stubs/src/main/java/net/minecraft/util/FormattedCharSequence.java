// Stand-in for Minecraft's `FormattedCharSequence` (host): only the members this mod calls.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

/** Styled text that can be walked character by character. */
@FunctionalInterface
public interface FormattedCharSequence {
    FormattedCharSequence f_13691_ = sink -> true; // EMPTY

    boolean m_13731_(FormattedCharSink sink); // accept

    /** forward: the text in one style. */
    static FormattedCharSequence m_13714_(String text, Style style) {
        return sink -> {
            for (int i = 0; i < text.length(); ) {
                int cp = text.codePointAt(i);
                if (!sink.m_6411_(i, style, cp)) return false;
                i += Character.charCount(cp);
            }
            return true;
        };
    }
}
