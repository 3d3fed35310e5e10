// Stand-in for Minecraft's `MutableComponent` (host): only the members this mod calls.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;

/** A component whose style and siblings can be changed in place (each call returns this). */
public class MutableComponent implements Component {
    private final ComponentContents contents;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.f_131099_;

    public MutableComponent(ComponentContents contents) {
        this.contents = contents;
    }

    public static MutableComponent m_237204_(ComponentContents contents) { // create
        return new MutableComponent(contents);
    }

    @Override
    public ComponentContents m_214077_() { return contents; } // getContents

    @Override
    public Style m_7383_() { return style; } // getStyle

    @Override
    public List<Component> m_7360_() { return siblings; } // getSiblings

    public MutableComponent m_6270_(Style style) { // setStyle
        // A null style becomes the empty style here; Minecraft stores what is passed.
        this.style = style == null ? Style.f_131099_ : style;
        return this;
    }

    public MutableComponent m_7220_(Component sibling) { // append
        siblings.add(sibling);
        return this;
    }

    public MutableComponent m_130946_(String text) { // append(literal)
        return m_7220_(Component.m_237113_(text));
    }

    public MutableComponent m_130938_(UnaryOperator<Style> change) { // withStyle(op)
        return m_6270_(change.apply(style));
    }

    public MutableComponent m_130948_(Style other) { // withStyle(style)
        return m_6270_(other);
    }

    public MutableComponent m_130940_(ChatFormatting format) { // withStyle(format)
        return m_6270_(style.m_131157_(format));
    }

    public MutableComponent m_130944_(ChatFormatting... formats) { // withStyle(formats)
        for (ChatFormatting f : formats) m_130940_(f);
        return this;
    }

    @Override
    public boolean equals(Object o) {
        // Style is left out of equality and the hash here, so copies styled differently are equal;
        // Minecraft compares style too.
        return o instanceof MutableComponent m && m.contents.equals(contents) && m.siblings.equals(siblings);
    }

    @Override
    public int hashCode() {
        return contents.hashCode() * 31 + siblings.hashCode();
    }

    @Override
    public String toString() {
        return getString();
    }
}
