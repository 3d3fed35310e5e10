// Stand-in for Minecraft's `ShortTag` (host): only the members this mod calls.
package net.minecraft.nbt;

/** A short value. */
public class ShortTag extends NumericTag {
    private final short value;

    private ShortTag(short value) { this.value = value; }

    public static ShortTag m_129258_(short value) { return new ShortTag(value); } // valueOf

    @Override public byte m_7060_() { return 2; } // getId
    @Override public Number m_8103_() { return value; } // getAsNumber
    @Override public String m_7916_() { return value + "s"; } // getAsString
}
