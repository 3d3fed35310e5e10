// Stand-in for Minecraft's `ListTag` (host): only the members this mod calls.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/** A list of tags of one type. Typed getters answer empty values for a wrong index or type. */
public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list;
    private byte type;

    public ListTag() { this(new ArrayList<>(), (byte) 0); }

    private ListTag(List<Tag> list, byte type) {
        this.list = list;
        this.type = type;
    }

    @Override public byte m_7060_() { return TAG_LIST; } // getId

    public int m_7264_() { return type; } // getElementType

    @Override public int size() { return list.size(); }
    @Override public Tag get(int i) { return list.get(i); }

    @Override
    public Tag set(int i, Tag tag) {
        accept(tag);
        return list.set(i, tag);
    }

    @Override
    public void add(int i, Tag tag) {
        accept(tag);
        list.add(i, tag);
    }

    @Override
    public Tag remove(int i) {
        Tag old = list.remove(i);
        if (list.isEmpty()) type = 0;
        return old;
    }

    private void accept(Tag tag) {
        // An end tag is refused here with its own message; the game's list refuses it through the
        // same check as a type mismatch, with the "Trying to add tag of type" message.
        if (tag.m_7060_() == 0) throw new UnsupportedOperationException("Invalid tag type for a list: end");
        if (type == 0) type = tag.m_7060_();
        else if (type != tag.m_7060_()) {
            throw new UnsupportedOperationException("Trying to add tag of type " + tag.m_7060_() + " to list of " + type);
        }
    }

    public CompoundTag m_128728_(int i) { // getCompound
        return i >= 0 && i < list.size() && list.get(i) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public int[] m_128767_(int i) { // getIntArray
        return i >= 0 && i < list.size() && list.get(i) instanceof IntArrayTag a ? a.m_128648_() : new int[0];
    }

    /** getString: a string element's text, any other element's SNBT, "" out of range. */
    public String m_128778_(int i) {
        if (i < 0 || i >= list.size()) return "";
        Tag tag = list.get(i);
        return tag instanceof StringTag ? tag.m_7916_() : TagParser.write(tag);
    }

    @Override
    public ListTag m_6426_() { // copy (deep)
        List<Tag> copy = new ArrayList<>();
        for (Tag t : list) copy.add(t.m_6426_());
        return new ListTag(copy, type);
    }

    @Override
    public String m_7916_() { // getAsString
        StringBuilder out = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) out.append(i == 0 ? "" : ",").append(TagParser.write(list.get(i)));
        return out.append(']').toString();
    }

    @Override public boolean equals(Object o) { return o == this || o instanceof ListTag l && l.list.equals(list); }
    @Override public int hashCode() { return list.hashCode(); }
    @Override public String toString() { return m_7916_(); }
}
