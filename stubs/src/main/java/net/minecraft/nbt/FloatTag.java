// Stand-in for Minecraft's `FloatTag` (host): only the members this mod calls.
package net.minecraft.nbt;

/** A float value. */
public class FloatTag extends NumericTag {
    private final float value;

    private FloatTag(float value) { this.value = value; }

    public static FloatTag m_128566_(float value) { return new FloatTag(value); } // valueOf

    @Override public byte m_7060_() { return 5; } // getId
    @Override public Number m_8103_() { return value; } // getAsNumber
    @Override public String m_7916_() { return value + "f"; } // getAsString
}
