// Stand-in for Minecraft's `ByteArrayTag` (host): only the members this mod calls.
package net.minecraft.nbt;

import java.util.Arrays;

/** An array of byte values. */
public class ByteArrayTag implements Tag {
    private byte[] values;

    public ByteArrayTag(byte[] values) { this.values = values; }

    public byte[] m_128227_() { return values; } // getAsArray

    @Override public byte m_7060_() { return 7; } // getId
    @Override public Tag m_6426_() { return new ByteArrayTag(values.clone()); } // copy

    @Override
    public String m_7916_() { // getAsString
        StringBuilder out = new StringBuilder("[B;");
        for (int i = 0; i < values.length; i++) out.append(i == 0 ? "" : ",").append(values[i]).append("b");
        return out.append(']').toString();
    }

    @Override public boolean equals(Object o) { return o instanceof ByteArrayTag a && Arrays.equals(a.values, values); }
    @Override public int hashCode() { return Arrays.hashCode(values); }
    @Override public String toString() { return m_7916_(); }
}
