// Stand-in for Minecraft's `Holder` (host): only the members this mod calls.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/** A registry entry's value together with its key (when it has one). */
public interface Holder<T> {
    T m_203334_(); // value

    Optional<ResourceKey<T>> m_203543_(); // unwrapKey

    /** is(tag): whether the entry carries the tag. */
    boolean m_203656_(TagKey<T> tag);



    /** A holder backed by a registry entry. */
    class Reference<T> implements Holder<T> {
        private final Registry<T> registry;
        private final ResourceKey<T> key;
        private final T value;

        public Reference(Registry<T> registry, ResourceKey<T> key, T value) {
            this.registry = registry;
            this.key = key;
            this.value = value;
        }

        @Override public T m_203334_() { return value; }
        @Override public Optional<ResourceKey<T>> m_203543_() { return Optional.ofNullable(key); }


        @Override
        public boolean m_203656_(TagKey<T> tag) { return registry != null && registry.tagged(tag).contains(value); }

        @Override
        public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}
