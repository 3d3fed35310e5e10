// Stand-in for Minecraft's `EntityRenderers` (host): only the members this mod calls.
package net.minecraft.client.renderer.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/** The renderer provider registered for each entity type, and the renderers built from them. */
public final class EntityRenderers {
    private static final Map<EntityType<?>, EntityRendererProvider<?>> PROVIDERS = new LinkedHashMap<>();
    private static final Map<EntityType<?>, EntityRenderer<?>> BUILT = new LinkedHashMap<>();

    private EntityRenderers() {
    }

    public static <T extends Entity> void m_174036_(EntityType<? extends T> type, EntityRendererProvider<T> provider) { // register
        PROVIDERS.put(type, provider);
        BUILT.remove(type);
    }

    /** Every type with a registered provider. */
    public static Map<EntityType<?>, EntityRendererProvider<?>> registered() {
        return java.util.Collections.unmodifiableMap(PROVIDERS);
    }

    /** Builds (once) and returns the renderer for the type, or null if none is registered. */
    @SuppressWarnings("unchecked")
    public static <T extends Entity> EntityRenderer<T> renderer(EntityType<?> type, EntityRendererProvider.Context context) {
        EntityRendererProvider<T> provider = (EntityRendererProvider<T>) PROVIDERS.get(type);
        if (provider == null) return null;
        return (EntityRenderer<T>) BUILT.computeIfAbsent(type, t -> provider.m_174009_(context));
    }
}
