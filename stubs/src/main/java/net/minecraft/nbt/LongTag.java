// Stand-in for Minecraft's `LongTag` (host): only the members this mod calls.
package net.minecraft.nbt;

/** A long value. */
public class LongTag extends NumericTag {
    private final long value;

    private LongTag(long value) { this.value = value; }

    public static LongTag m_128882_(long value) { return new LongTag(value); } // valueOf

    @Override public byte m_7060_() { return 4; } // getId
    @Override public Number m_8103_() { return value; } // getAsNumber
    @Override public String m_7916_() { return value + "L"; } // getAsString
}
