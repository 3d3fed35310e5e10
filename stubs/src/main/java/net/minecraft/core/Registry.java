// Stand-in for Minecraft's `Registry` (host): only the members this mod calls.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/**
 * Entries by id, in registration order (the order gives the numeric ids), with tag membership.
 * The host side (Forge's registries, the start) fills it through {@link #m_122965_} and {@link #bindTag}.
 */
public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();
    private final List<T> byIndex = new ArrayList<>();
    private final Map<TagKey<T>, Set<T>> tags = new HashMap<>();
    /** A defaulted registry's fallback id (air, the empty fluid): get and getKey answer it for what is unknown. */
    private final ResourceLocation defaultKey;

    public Registry(ResourceKey<? extends Registry<T>> key) { this(key, null); }

    public Registry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultKey) {
        this.key = key;
        this.defaultKey = defaultKey;
    }

    /** register: adds an entry under an id (a second entry under the same id replaces the first). */
    public static <V, T extends V> T m_122965_(Registry<V> registry, ResourceLocation id, T value) {
        registry.add(id, value);
        return value;
    }

    private synchronized void add(ResourceLocation id, T value) {
        T old = byId.put(id, value);
        if (old != null) {
            byValue.remove(old);
            byIndex.set(byIndex.indexOf(old), value);
        } else {
            byIndex.add(value);
        }
        byValue.put(value, id);
    }

    public ResourceKey<? extends Registry<T>> m_123023_() { return key; } // key

    public ResourceLocation m_7981_(T value) { return byValue.getOrDefault(value, defaultKey); } // getKey: null when absent and not defaulted

    public T m_7745_(ResourceLocation id) { // get: the default entry when absent in a defaulted registry
        T value = id == null ? null : byId.get(id);
        return value == null && defaultKey != null ? byId.get(defaultKey) : value;
    }

    public Optional<T> m_6612_(ResourceLocation id) { return Optional.ofNullable(byId.get(id)); } // getOptional

    public boolean m_7804_(ResourceLocation id) { return byId.containsKey(id); } // containsKey

    public int m_7447_(T value) { return byIndex.indexOf(value); } // getId: -1 when absent

    public T m_7942_(int index) { return index >= 0 && index < byIndex.size() ? byIndex.get(index) : null; } // byId

    public Set<ResourceLocation> m_6566_() { return Collections.unmodifiableSet(byId.keySet()); } // keySet

    public Optional<ResourceKey<T>> m_7854_(T value) { // getResourceKey
        ResourceLocation id = byValue.get(value);
        return id == null ? Optional.empty() : Optional.of(ResourceKey.m_135785_(key, id));
    }



    /** wrapAsHolder: the entry with its key. */
    public Holder<T> m_263177_(T value) {
        ResourceLocation id = byValue.get(value);
        return new Holder.Reference<>(this, id == null ? null : ResourceKey.m_135785_(key, id), value);
    }

    /** asLookup: looks entries up by key. */
    public HolderGetter<T> m_255303_() {
        return k -> {
            T value = byId.get(k.m_135782_());
            return value == null ? Optional.empty() : Optional.of(new Holder.Reference<>(this, k, value));
        };
    }

    /** Host side: sets the entries a tag holds (replacing earlier contents). */
    public synchronized void bindTag(TagKey<T> tag, Collection<T> values) {
        tags.put(tag, new LinkedHashSet<>(values));
    }

    /** Host side: the entries a tag holds (empty when unknown). */
    public synchronized Set<T> tagged(TagKey<T> tag) {
        Set<T> held = tags.get(tag);
        return held == null ? Set.of() : Collections.unmodifiableSet(held);
    }

    /** Host side: the tags an entry is in. */
    public synchronized Stream<TagKey<T>> tagsOf(T value) {
        List<TagKey<T>> out = new ArrayList<>();
        tags.forEach((tag, held) -> {
            if (held.contains(value)) out.add(tag);
        });
        return out.stream();
    }

    @Override
    public Iterator<T> iterator() { return Collections.unmodifiableList(byIndex).iterator(); }

    @Override
    public String toString() { return "Registry[" + key.m_135782_() + "]"; }
}
