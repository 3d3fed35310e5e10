// Stand-in for Forge's `ForgeRegistry` (host): the Forge view over the shared vanilla Registry of a key.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import com.mojang.serialization.Codec;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.tags.ITagManager;

public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final ResourceKey<Registry<V>> key;
    private ITagManager<V> tags;

    @SuppressWarnings("unchecked")
    ForgeRegistry(ResourceKey<? extends Registry<V>> key) {
        this.key = (ResourceKey<Registry<V>>) key;
    }

    /** The shared store behind this view. */
    public Registry<V> vanilla() {
        return RegistryManager.registry(key);
    }

    @Override
    public ResourceKey<Registry<V>> getRegistryKey() {
        return key;
    }

    @Override
    public ResourceLocation getRegistryName() {
        return key.m_135782_();
    }

    @Override
    public void register(String name, V value) {
        // ResourceLocation puts an unprefixed name into the minecraft namespace. Forge's
        // ForgeRegistry gives such a name the active mod's namespace instead.
        register(new ResourceLocation(name), value);
    }

    @Override
    public void register(ResourceLocation name, V value) {
        // This method itself has no lock check. Forge rejects registrations once its registry is
        // locked, while this stub leaves any refusal to the vanilla Registry.register call.
        Registry.m_122965_(vanilla(), name, value);
    }

    @Override
    public boolean containsKey(ResourceLocation name) {
        return vanilla().m_7804_(name);
    }

    @Override
    public boolean containsValue(V value) {
        return vanilla().m_7854_(value).isPresent();
    }

    @Override
    public boolean isEmpty() {
        return vanilla().m_6566_().isEmpty();
    }

    @Override
    public V getValue(ResourceLocation name) {
        return vanilla().m_7745_(name);
    }

    @Override
    public ResourceLocation getKey(V value) {
        return vanilla().m_7981_(value);
    }

    @Override
    public Optional<ResourceKey<V>> getResourceKey(V value) {
        return vanilla().m_7854_(value);
    }

    @Override
    public Set<ResourceLocation> getKeys() {
        return vanilla().m_6566_();
    }

    @Override
    public Collection<V> getValues() {
        List<V> out = new ArrayList<>();
        for (V v : vanilla()) out.add(v);
        return out;
    }

    @Override
    public Set<Map.Entry<ResourceKey<V>, V>> getEntries() {
        Map<ResourceKey<V>, V> out = new LinkedHashMap<>();
        Registry<V> registry = vanilla();
        for (ResourceLocation id : new LinkedHashSet<>(registry.m_6566_())) {
            out.put(ResourceKey.m_135785_(key, id), registry.m_7745_(id));
        }
        return out.entrySet();
    }

    @Override
    public Codec<V> getCodec() {
        return Codec.STRING.xmap(id -> {
            ResourceLocation name = new ResourceLocation(id);
            if (!containsKey(name)) throw new IllegalArgumentException("Unknown registry key in " + getRegistryName() + ": " + id);
            return getValue(name);
        }, value -> {
            ResourceLocation id = getKey(value);
            if (id == null) throw new IllegalArgumentException("Unregistered entry in " + getRegistryName() + ": " + value);
            return id.toString();
        });
    }

    @Override
    public synchronized ITagManager<V> tags() {
        if (tags == null) tags = new ITagManager<>(this);
        return tags;
    }

    @Override
    public Iterator<V> iterator() {
        return vanilla().iterator();
    }

    @Override
    public String toString() {
        return "ForgeRegistry[" + getRegistryName() + "]";
    }

}
