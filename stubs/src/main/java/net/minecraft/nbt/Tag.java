// Stand-in for Minecraft's `Tag` (host): only the members this mod calls.
package net.minecraft.nbt;

/** One NBT value. Type ids follow the host's numbering. */
public interface Tag {
    int TAG_END = 0;
    int TAG_BYTE = 1;
    int TAG_SHORT = 2;
    int TAG_INT = 3;
    int TAG_LONG = 4;
    int TAG_FLOAT = 5;
    int TAG_DOUBLE = 6;
    int TAG_BYTE_ARRAY = 7;
    int TAG_STRING = 8;
    int TAG_LIST = 9;
    int TAG_COMPOUND = 10;
    int TAG_INT_ARRAY = 11;
    int TAG_LONG_ARRAY = 12;
    int TAG_ANY_NUMERIC = 99;

    byte m_7060_(); // getId

    Tag m_6426_(); // copy

    /** getAsString: the value in SNBT text form (TagParser reads it back). */
    String m_7916_();
}
