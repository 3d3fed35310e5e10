// Stand-in for Minecraft's `LongArrayTag` (host): only the members this mod calls.
package net.minecraft.nbt;

import java.util.Arrays;

/** An array of long values. */
public class LongArrayTag implements Tag {
    private long[] values;

    public LongArrayTag(long[] values) { this.values = values; }

    public long[] m_128851_() { return values; } // getAsArray

    @Override public byte m_7060_() { return 12; } // getId
    @Override public Tag m_6426_() { return new LongArrayTag(values.clone()); } // copy

    @Override
    public String m_7916_() { // getAsString
        StringBuilder out = new StringBuilder("[L;");
        for (int i = 0; i < values.length; i++) out.append(i == 0 ? "" : ",").append(values[i]).append("L");
        return out.append(']').toString();
    }

    @Override public boolean equals(Object o) { return o instanceof LongArrayTag a && Arrays.equals(a.values, values); }
    @Override public int hashCode() { return Arrays.hashCode(values); }
    @Override public String toString() { return m_7916_(); }
}
