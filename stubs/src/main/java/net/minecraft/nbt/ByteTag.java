// Stand-in for Minecraft's `ByteTag` (host): only the members this mod calls.
package net.minecraft.nbt;

/** A byte value. */
public class ByteTag extends NumericTag {
    private final byte value;

    private ByteTag(byte value) { this.value = value; }

    public static ByteTag m_128266_(byte value) { return new ByteTag(value); } // valueOf

    @Override public byte m_7060_() { return 1; } // getId
    @Override public Number m_8103_() { return value; } // getAsNumber
    @Override public String m_7916_() { return value + "b"; } // getAsString
}
