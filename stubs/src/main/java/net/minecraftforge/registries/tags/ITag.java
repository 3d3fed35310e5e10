// Stand-in for Forge's `ITag` (host): the values a tag holds.
package net.minecraftforge.registries.tags;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.tags.TagKey;

public class ITag<V> implements Iterable<V> {
    private final TagKey<V> key;
    private final List<V> values;

    public ITag(TagKey<V> key, Set<V> values) {
        this.key = key;
        this.values = List.copyOf(values);
    }

    public TagKey<V> getKey() {
        return key;
    }

    /**
     * In this stub an empty tag counts as unbound, while in Forge a tag bound to no values is
     * still bound.
     */
    public boolean isBound() {
        return !values.isEmpty();
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    public int size() {
        return values.size();
    }

    public boolean contains(V value) {
        return values.contains(value);
    }

    public Stream<V> stream() {
        return values.stream();
    }

    @Override
    public Iterator<V> iterator() {
        return values.iterator();
    }
}
