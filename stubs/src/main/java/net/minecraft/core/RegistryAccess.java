// Stand-in for Minecraft's `RegistryAccess` (host): only the members this mod calls.
package net.minecraft.core;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

/** A set of registries: the static ones plus, made empty on first ask, the data-driven ones. */
public class RegistryAccess {
    public static final RegistryAccess f_243945_ = new RegistryAccess(); // EMPTY (here: the static registries)

    private final Map<ResourceKey<?>, Registry<?>> registries = new ConcurrentHashMap<>();

    public RegistryAccess() {
        add(BuiltInRegistries.f_256975_);
        add(BuiltInRegistries.f_257033_);
        add(BuiltInRegistries.f_257020_);
        add(BuiltInRegistries.f_256818_);
    }

    private void add(Registry<?> registry) { registries.put(registry.m_123023_(), registry); }

    /** registryOrThrow: the registry under that key (a data-driven one starts empty). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <E> Registry<E> m_175515_(ResourceKey<? extends Registry<? extends E>> key) {
        return (Registry<E>) registries.computeIfAbsent(key, k -> new Registry((ResourceKey) k));
    }
}
