// Stand-in for Minecraft's `Language` (host): only the members this mod calls.
package net.minecraft.locale;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/** Translations by key (the host fills them from language files; a missing key shows as itself). */
public class Language {
    private static Language instance = new Language();

    private final Map<String, String> entries = new HashMap<>();

    public static Language m_128107_() { return instance; } // getInstance

    /** Host side: the language in use. */
    public static void inject(Language language) { instance = language; }

    /** Host side: adds a translation. */
    public void put(String key, String value) { entries.put(key, value); }

    public String m_6834_(String key) { return entries.getOrDefault(key, key); } // getOrDefault

    public String m_6834_(String key, String fallback) { return entries.getOrDefault(key, fallback); } // getOrDefault with a fallback

    /** getVisualOrder: the text's characters left to right (styles are not kept here). */
    public FormattedCharSequence m_5536_(FormattedText text) {
        return FormattedCharSequence.m_13714_(text.getString(), Style.f_131099_);
    }
}
