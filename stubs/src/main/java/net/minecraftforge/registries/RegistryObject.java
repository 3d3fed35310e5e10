// Stand-in for Forge's `RegistryObject` (host): a registry entry by id, filled when its RegisterEvent runs.
package net.minecraftforge.registries;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * While no entry is held, each call asks RegistryManager for the registry by name and keeps the
 * first entry found, never dropping it. In Forge, the value is refreshed from the registry on each
 * update and can become null again.
 */
public final class RegistryObject<T> implements Supplier<T> {
    private final ResourceLocation name;
    private final ResourceKey<? extends Registry<?>> registryKey;
    private final ResourceKey<T> key;
    private T value;

    @SuppressWarnings({"unchecked", "rawtypes"})
    private RegistryObject(ResourceLocation name, ResourceKey<? extends Registry<?>> registryKey) {
        this.name = name;
        this.registryKey = registryKey;
        this.key = (ResourceKey<T>) ResourceKey.m_135785_((ResourceKey) registryKey, name);
    }

    public static <T, U extends T> RegistryObject<U> create(ResourceLocation name, IForgeRegistry<T> registry) {
        return new RegistryObject<>(name, registry.getRegistryKey());
    }

    public static <T, U extends T> RegistryObject<U> create(ResourceLocation name, ResourceKey<? extends Registry<T>> registryKey, String modid) {
        return new RegistryObject<>(name, registryKey);
    }

    public static <T, U extends T> RegistryObject<U> create(ResourceLocation name, ResourceLocation registryName, String modid) {
        return new RegistryObject<>(name, ResourceKey.m_135788_(registryName));
    }

    /** The entry; NullPointerException when it is not registered (yet). */
    @Override
    public T get() {
        T now = lookup();
        Objects.requireNonNull(now, () -> "Registry Object not present: " + name);
        return now;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private T lookup() {
        if (value == null) {
            Registry registry = RegistryManager.byName(registryKey.m_135782_());
            if (registry != null) value = (T) registry.m_6612_(name).orElse(null);
        }
        return value;
    }

    /** Called by DeferredRegister once the entry is made. */
    void updateReference(T made) {
        value = made;
    }

    public ResourceLocation getId() {
        return name;
    }

    public ResourceKey<T> getKey() {
        return key;
    }

    public boolean isPresent() {
        return lookup() != null;
    }

    public void ifPresent(Consumer<? super T> consumer) {
        T now = lookup();
        if (now != null) consumer.accept(now);
    }

    public Optional<T> asOptional() {
        return Optional.ofNullable(lookup());
    }

    public T orElse(T other) {
        T now = lookup();
        return now != null ? now : other;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RegistryObject<?> r && r.name.equals(name) && r.registryKey.equals(registryKey);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return "RegistryObject[" + registryKey.m_135782_() + " / " + name + "]";
    }
}
