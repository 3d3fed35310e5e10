// Stand-in for Minecraft's `EndTag` (host): only the members this mod calls.
package net.minecraft.nbt;

/** The "no value" tag. */
public final class EndTag implements Tag {
    public static final EndTag f_128534_ = new EndTag(); // INSTANCE

    private EndTag() {
    }

    @Override public byte m_7060_() { return TAG_END; } // getId
    @Override public Tag m_6426_() { return this; } // copy
    @Override public String m_7916_() { return "END"; } // getAsString
}
