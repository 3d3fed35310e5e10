// Stand-in for Minecraft's `StringTag` (host): only the members this mod calls.
package net.minecraft.nbt;

/** A string value. */
public class StringTag implements Tag {
    private final String value;

    private StringTag(String value) { this.value = value; }

    public static StringTag m_129297_(String value) { return new StringTag(value); } // valueOf

    @Override public byte m_7060_() { return TAG_STRING; } // getId
    @Override public Tag m_6426_() { return this; } // copy
    @Override public String m_7916_() { return value; } // getAsString: the plain text

    /** The quoted SNBT form, as written inside compounds and lists. */
    static String quote(String text) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\');
            out.append(c);
        }
        return out.append('"').toString();
    }

    @Override public boolean equals(Object o) { return o instanceof StringTag s && s.value.equals(value); }
    @Override public int hashCode() { return value.hashCode(); }
    @Override public String toString() { return quote(value); }
}
