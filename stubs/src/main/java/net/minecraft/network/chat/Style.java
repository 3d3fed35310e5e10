// Stand-in for Minecraft's `Style` (host): only the members this mod calls.
package net.minecraft.network.chat;

import java.util.Objects;
import net.minecraft.ChatFormatting;

/** Text style: colour (rgb, or null) and the bold/italic/underlined/strikethrough/obfuscated flags. Immutable. */
public class Style {
    public static final Style f_131099_ = new Style(null, false, false, false, false, false); // EMPTY

    private final Integer color;
    private final boolean bold;
    private final boolean italic;
    private final boolean underlined;
    private final boolean strikethrough;
    private final boolean obfuscated;

    private Style(Integer color, boolean bold, boolean italic, boolean underlined, boolean strikethrough, boolean obfuscated) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.obfuscated = obfuscated;
    }

    /** The rgb colour, or null when the style sets none. */
    public Integer rgb() { return color; }

    public boolean m_131154_() { return bold; } // isBold

    public boolean m_131161_() { return italic; } // isItalic

    public boolean m_131171_() { return underlined; } // isUnderlined

    public boolean m_131168_() { return strikethrough; } // isStrikethrough

    public boolean m_131176_() { return obfuscated; } // isObfuscated

    public boolean m_131179_() { // isEmpty
        // True for any style equal to the empty one; Minecraft checks identity with its EMPTY
        // instance.
        return this.equals(f_131099_);
    }

    public Style m_178520_(int rgb) { // withColor(rgb)
        return new Style(rgb & 0xFFFFFF, bold, italic, underlined, strikethrough, obfuscated);
    }

    public Style m_131140_(ChatFormatting format) { // withColor(format)
        // A null or non-colour format leaves the colour as it is here; Minecraft clears it.
        if (format == null || format.m_126665_() == null) return this;
        return m_178520_(format.m_126665_());
    }

    public Style m_131136_(Boolean on) { // withBold
        // Null turns the flag off here, as in withItalic and withUnderlined; Minecraft stores null
        // so the flag is inherited from the parent.
        return new Style(color, on != null && on, italic, underlined, strikethrough, obfuscated);
    }

    public Style m_131155_(Boolean on) { // withItalic
        return new Style(color, bold, on != null && on, underlined, strikethrough, obfuscated);
    }

    public Style m_131162_(Boolean on) { // withUnderlined
        return new Style(color, bold, italic, on != null && on, strikethrough, obfuscated);
    }

    /** applyFormat: a colour sets the colour; BOLD, ITALIC, ... set their flag; RESET clears everything. */
    public Style m_131157_(ChatFormatting format) { // applyFormat
        if (format == null) return this;
        switch (format.name()) {
            case "BOLD": return new Style(color, true, italic, underlined, strikethrough, obfuscated);
            case "ITALIC": return new Style(color, bold, true, underlined, strikethrough, obfuscated);
            case "UNDERLINE": return new Style(color, bold, italic, true, strikethrough, obfuscated);
            case "STRIKETHROUGH": return new Style(color, bold, italic, underlined, true, obfuscated);
            case "OBFUSCATED": return new Style(color, bold, italic, underlined, strikethrough, true);
            case "RESET": return f_131099_;
            default: return m_131140_(format);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Style s && Objects.equals(s.color, color) && s.bold == bold && s.italic == italic
                && s.underlined == underlined && s.strikethrough == strikethrough && s.obfuscated == obfuscated;
    }

    @Override
    public int hashCode() {
        return Objects.hash(color, bold, italic, underlined, strikethrough, obfuscated);
    }
}
