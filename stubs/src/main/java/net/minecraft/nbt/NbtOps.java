// Stand-in for Minecraft's `NbtOps` (host): only the members this mod calls.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

/** Codecs' access to tags: numbers, strings, lists and compounds. */
public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps f_128958_ = new NbtOps(); // INSTANCE

    protected NbtOps() {
    }

    @Override public Tag empty() { return EndTag.f_128534_; }

    @Override
    public Tag createNumeric(Number value) {
        // The boxed type picks the tag here; the game's NbtOps makes a DoubleTag for any number
        // passed to this method.
        if (value instanceof Byte b) return ByteTag.m_128266_(b);
        if (value instanceof Short s) return ShortTag.m_129258_(s);
        if (value instanceof Integer i) return IntTag.m_128679_(i);
        if (value instanceof Long l) return LongTag.m_128882_(l);
        if (value instanceof Float f) return FloatTag.m_128566_(f);
        return DoubleTag.m_128500_(value.doubleValue());
    }

    @Override public Tag createString(String value) { return StringTag.m_129297_(value); }

    @Override
    public Tag createList(Stream<Tag> values) {
        // Ints stay a ListTag of IntTags here; the game's NbtOps builds an IntArrayTag from them,
        // and likewise for bytes and longs.
        ListTag list = new ListTag();
        values.forEach(list::add);
        return list;
    }

    @Override
    public Tag createMap(Map<String, Tag> map) {
        CompoundTag tag = new CompoundTag();
        map.forEach(tag::m_128365_);
        return tag;
    }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag n ? DataResult.success(n.m_8103_()) : DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag s ? DataResult.success(s.m_7916_()) : DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public DataResult<List<Tag>> getList(Tag input) {
        return input instanceof ListTag l ? DataResult.success(new ArrayList<>(l)) : DataResult.error(() -> "Not a list: " + input);
    }

    @Override
    public DataResult<Map<String, Tag>> getMap(Tag input) {
        if (!(input instanceof CompoundTag c)) return DataResult.error(() -> "Not a map: " + input);
        Map<String, Tag> out = new LinkedHashMap<>();
        for (String key : c.m_128431_()) out.put(key, c.m_128423_(key));
        return DataResult.success(out);
    }
}
