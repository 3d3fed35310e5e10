// Stand-in for Minecraft's `FormattedText` (host): only the members this mod calls.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

public interface FormattedText {
    String getString();

    static FormattedText m_130762_(String text, Style style) { // of(text, style)
        // The style is stored but nothing in this stub reads it, since there are no visit methods.
        return new Plain(text, style);
    }

    static FormattedText m_130773_(FormattedText... parts) { // composite
        List<FormattedText> list = new ArrayList<>(List.of(parts));
        return () -> {
            StringBuilder out = new StringBuilder();
            for (FormattedText part : list) out.append(part.getString());
            return out.toString();
        };
    }

    record Plain(String text, Style style) implements FormattedText {
        @Override
        public String getString() {
            return text;
        }
    }
}
