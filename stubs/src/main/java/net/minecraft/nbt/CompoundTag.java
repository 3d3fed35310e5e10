// Stand-in for Minecraft's `CompoundTag` (host): only the members this mod calls.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Named tags. Getters of a missing or differently typed entry answer 0 / "" / empty, like the host. */
public class CompoundTag implements Tag {
    private final Map<String, Tag> tags;

    public CompoundTag() { this(new LinkedHashMap<>()); }

    private CompoundTag(Map<String, Tag> tags) { this.tags = tags; }

    @Override public byte m_7060_() { return TAG_COMPOUND; } // getId

    public Set<String> m_128431_() { return tags.keySet(); } // getAllKeys
    public int m_128440_() { return tags.size(); } // size
    public boolean m_128456_() { return tags.isEmpty(); } // isEmpty

    /** sizeInBytes: a size estimate (the SNBT length in UTF-8 bytes here). */
    public int m_263179_() { return m_7916_().getBytes(java.nio.charset.StandardCharsets.UTF_8).length; }

    public Tag m_128365_(String key, Tag value) { return tags.put(key, value); } // put
    public void m_128344_(String key, byte v) { tags.put(key, ByteTag.m_128266_(v)); } // putByte
    public void m_128405_(String key, int v) { tags.put(key, IntTag.m_128679_(v)); } // putInt
    public void m_128356_(String key, long v) { tags.put(key, LongTag.m_128882_(v)); } // putLong
    public void m_128350_(String key, float v) { tags.put(key, FloatTag.m_128566_(v)); } // putFloat
    public void m_128347_(String key, double v) { tags.put(key, DoubleTag.m_128500_(v)); } // putDouble
    public void m_128359_(String key, String v) { tags.put(key, StringTag.m_129297_(v)); } // putString
    public void m_128382_(String key, byte[] v) { tags.put(key, new ByteArrayTag(v)); } // putByteArray
    public void m_128385_(String key, int[] v) { tags.put(key, new IntArrayTag(v)); } // putIntArray
    public void m_128388_(String key, long[] v) { tags.put(key, new LongArrayTag(v)); } // putLongArray
    public void m_128379_(String key, boolean v) { m_128344_(key, (byte) (v ? 1 : 0)); } // putBoolean
    public void m_128362_(String key, UUID id) { tags.put(key, NbtUtils.m_129226_(id)); } // putUUID

    public Tag m_128423_(String key) { return tags.get(key); } // get

    public byte m_128435_(String key) { // getTagType
        Tag tag = tags.get(key);
        return tag == null ? 0 : tag.m_7060_();
    }

    public boolean m_128441_(String key) { return tags.containsKey(key); } // contains

    /** contains(key, type): present with that type id (99 = any number). */
    public boolean m_128425_(String key, int type) {
        int id = m_128435_(key);
        if (id == type) return true;
        return type == TAG_ANY_NUMERIC && id >= TAG_BYTE && id <= TAG_DOUBLE;
    }

    public boolean m_128403_(String key) { // hasUUID
        return tags.get(key) instanceof IntArrayTag a && a.m_128648_().length == 4;
    }

    public UUID m_128342_(String key) { return NbtUtils.m_129233_(tags.get(key)); } // getUUID

    private NumericTag number(String key) { return tags.get(key) instanceof NumericTag n ? n : null; }

    public byte m_128445_(String key) { NumericTag n = number(key); return n == null ? 0 : n.m_8103_().byteValue(); } // getByte
    public int m_128451_(String key) { NumericTag n = number(key); return n == null ? 0 : n.m_7047_(); } // getInt
    public long m_128454_(String key) { NumericTag n = number(key); return n == null ? 0L : n.m_7046_(); } // getLong
    public float m_128457_(String key) { NumericTag n = number(key); return n == null ? 0.0F : n.m_7057_(); } // getFloat
    public double m_128459_(String key) { NumericTag n = number(key); return n == null ? 0.0 : n.m_7061_(); } // getDouble
    public boolean m_128471_(String key) { return m_128445_(key) != 0; } // getBoolean

    public String m_128461_(String key) { // getString
        return tags.get(key) instanceof StringTag s ? s.m_7916_() : "";
    }

    public byte[] m_128463_(String key) { return tags.get(key) instanceof ByteArrayTag a ? a.m_128227_() : new byte[0]; } // getByteArray
    public int[] m_128465_(String key) { return tags.get(key) instanceof IntArrayTag a ? a.m_128648_() : new int[0]; } // getIntArray
    public long[] m_128467_(String key) { return tags.get(key) instanceof LongArrayTag a ? a.m_128851_() : new long[0]; } // getLongArray

    /** getCompound: the entry, or a new empty compound (not stored) when absent. */
    public CompoundTag m_128469_(String key) {
        return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    /** getList(key, elementType): the list if its elements have that type (or it is empty), else a new empty list. */
    public ListTag m_128437_(String key, int type) {
        if (tags.get(key) instanceof ListTag list && (list.isEmpty() || list.m_7264_() == type)) return list;
        return new ListTag();
    }

    public void m_128473_(String key) { tags.remove(key); } // remove

    /** merge: copies the other's entries in, merging nested compounds. */
    public CompoundTag m_128391_(CompoundTag other) {
        for (Map.Entry<String, Tag> e : other.tags.entrySet()) {
            if (e.getValue() instanceof CompoundTag c && tags.get(e.getKey()) instanceof CompoundTag mine) {
                mine.m_128391_(c);
            } else {
                tags.put(e.getKey(), e.getValue().m_6426_());
            }
        }
        return this;
    }

    @Override
    public CompoundTag m_6426_() { // copy (deep)
        Map<String, Tag> copy = new LinkedHashMap<>();
        tags.forEach((k, v) -> copy.put(k, v.m_6426_()));
        return new CompoundTag(copy);
    }

    @Override
    public String m_7916_() { // getAsString
        StringBuilder out = new StringBuilder("{");
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            if (out.length() > 1) out.append(',');
            String key = e.getKey();
            out.append(TagParser.plainKey(key) ? key : StringTag.quote(key)).append(':').append(TagParser.write(e.getValue()));
        }
        return out.append('}').toString();
    }

    @Override public boolean equals(Object o) { return o == this || o instanceof CompoundTag c && c.tags.equals(tags); }
    @Override public int hashCode() { return tags.hashCode(); }
    @Override public String toString() { return m_7916_(); }
}
