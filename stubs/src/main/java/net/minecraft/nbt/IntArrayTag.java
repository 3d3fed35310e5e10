// Stand-in for Minecraft's `IntArrayTag` (host): only the members this mod calls.
package net.minecraft.nbt;

import java.util.Arrays;

/** An array of int values. */
public class IntArrayTag implements Tag {
    private int[] values;

    public IntArrayTag(int[] values) { this.values = values; }

    public int[] m_128648_() { return values; } // getAsArray

    @Override public byte m_7060_() { return 11; } // getId
    @Override public Tag m_6426_() { return new IntArrayTag(values.clone()); } // copy

    @Override
    public String m_7916_() { // getAsString
        StringBuilder out = new StringBuilder("[I;");
        for (int i = 0; i < values.length; i++) out.append(i == 0 ? "" : ",").append(values[i]).append("");
        return out.append(']').toString();
    }

    @Override public boolean equals(Object o) { return o instanceof IntArrayTag a && Arrays.equals(a.values, values); }
    @Override public int hashCode() { return Arrays.hashCode(values); }
    @Override public String toString() { return m_7916_(); }
}
