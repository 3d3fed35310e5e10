// Stand-in for Forge's `ITagManager` (host): the tags of one registry (contents come from the Registry's tag bindings).
package net.minecraftforge.registries.tags;

import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraftforge.registries.ForgeRegistry;

public class ITagManager<V> {
    private final ForgeRegistry<V> registry;

    public ITagManager(ForgeRegistry<V> registry) {
        this.registry = registry;
    }

    public ITag<V> getTag(TagKey<V> name) {
        return new ITag<>(name, registry.vanilla().tagged(name));
    }

    public TagKey<V> createTagKey(ResourceLocation location) {
        return TagKey.m_203882_(registry.getRegistryKey(), location);
    }

    public boolean isKnownTagName(TagKey<V> name) {
        return !registry.vanilla().tagged(name).isEmpty();
    }

    /** The tags a value is in. */
    public Optional<Stream<TagKey<V>>> getReverseTag(V value) {
        return registry.containsValue(value) ? Optional.of(registry.vanilla().tagsOf(value)) : Optional.empty();
    }
}
