// Stand-in for Minecraft's `DoubleTag` (host): only the members this mod calls.
package net.minecraft.nbt;

/** A double value. */
public class DoubleTag extends NumericTag {
    private final double value;

    private DoubleTag(double value) { this.value = value; }

    public static DoubleTag m_128500_(double value) { return new DoubleTag(value); } // valueOf

    @Override public byte m_7060_() { return 6; } // getId
    @Override public Number m_8103_() { return value; } // getAsNumber
    @Override public String m_7916_() { return value + "d"; } // getAsString
}
