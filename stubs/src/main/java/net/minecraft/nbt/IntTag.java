// Stand-in for Minecraft's `IntTag` (host): only the members this mod calls.
package net.minecraft.nbt;

/** A int value. */
public class IntTag extends NumericTag {
    private final int value;

    private IntTag(int value) { this.value = value; }

    public static IntTag m_128679_(int value) { return new IntTag(value); } // valueOf

    @Override public byte m_7060_() { return 3; } // getId
    @Override public Number m_8103_() { return value; } // getAsNumber
    @Override public String m_7916_() { return String.valueOf(value); } // getAsString
}
