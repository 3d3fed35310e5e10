// Stand-in for Forge's `RegistryManager` (host): the one Registry instance per registry key, shared by Forge's
// registries and BuiltInRegistries. A registry that BuiltInRegistries already holds in a static field is used as
// is; any other is made on first use.
package net.minecraftforge.registries;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class RegistryManager {
    private static final Map<ResourceLocation, Registry<?>> REGISTRIES = new LinkedHashMap<>();
    private static final Map<ResourceLocation, ForgeRegistry<?>> FORGE = new LinkedHashMap<>();

    private RegistryManager() {
    }

    /** The registry of this key (one instance per key). */
    @SuppressWarnings("unchecked")
    public static synchronized <T> Registry<T> registry(ResourceKey<? extends Registry<T>> key) {
        ResourceLocation name = key.m_135782_();
        Registry<?> held = REGISTRIES.get(name);
        if (held == null) {
            held = builtIn(name);
            if (held == null) held = new Registry<>(key);
            REGISTRIES.put(name, held);
        }
        return (Registry<T>) held;
    }

    /** Host side: makes an existing Registry the one for its key (before anything asked for it). */
    public static synchronized void adopt(Registry<?> registry) {
        Registry<?> held = REGISTRIES.putIfAbsent(registry.m_123023_().m_135782_(), registry);
        if (held != null && held != registry) {
            throw new IllegalStateException("Registry " + registry.m_123023_().m_135782_() + " already exists");
        }
    }

    /** The Forge view of this key's registry. */
    @SuppressWarnings("unchecked")
    public static synchronized <T> ForgeRegistry<T> forge(ResourceKey<? extends Registry<T>> key) {
        return (ForgeRegistry<T>) FORGE.computeIfAbsent(key.m_135782_(), n -> new ForgeRegistry<>(key));
    }

    /** The registry named so, or null when none was made. */
    public static synchronized Registry<?> byName(ResourceLocation name) {
        return REGISTRIES.get(name);
    }

    public static synchronized List<ResourceLocation> names() {
        return new ArrayList<>(REGISTRIES.keySet());
    }

    /** A Registry held in a static field of BuiltInRegistries under this name, if any. */
    private static Registry<?> builtIn(ResourceLocation name) {
        for (Field field : BuiltInRegistries.class.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers()) || !Registry.class.isAssignableFrom(field.getType())) continue;
            try {
                field.setAccessible(true);
                Object value = field.get(null);
                if (value instanceof Registry<?> r && name.equals(r.m_123023_().m_135782_())) return r;
            } catch (IllegalAccessException | RuntimeException ignored) {
                // not readable: skipped
            }
        }
        return null;
    }
}
