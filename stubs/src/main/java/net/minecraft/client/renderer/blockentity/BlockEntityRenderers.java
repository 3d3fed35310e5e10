// Stand-in for Minecraft's `BlockEntityRenderers` (host): only the members this mod calls.
package net.minecraft.client.renderer.blockentity;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

/** The renderer provider registered for each block entity type, and the renderers built from them. */
public final class BlockEntityRenderers {
    private static final Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> PROVIDERS = new LinkedHashMap<>();
    private static final Map<BlockEntityType<?>, BlockEntityRenderer<?>> BUILT = new LinkedHashMap<>();

    private BlockEntityRenderers() {
    }

    public static <T extends BlockEntity> void m_173590_(BlockEntityType<? extends T> type,
            BlockEntityRendererProvider<T> provider) { // register
        PROVIDERS.put(type, provider);
        BUILT.remove(type);
    }

    /** Every type with a registered provider. */
    public static Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> registered() {
        return java.util.Collections.unmodifiableMap(PROVIDERS);
    }

    /** Builds (once) and returns the renderer for the type, or null if none is registered. */
    @SuppressWarnings("unchecked")
    public static <T extends BlockEntity> BlockEntityRenderer<T> renderer(BlockEntityType<?> type,
            BlockEntityRendererProvider.Context context) {
        BlockEntityRendererProvider<T> provider = (BlockEntityRendererProvider<T>) PROVIDERS.get(type);
        if (provider == null) return null;
        return (BlockEntityRenderer<T>) BUILT.computeIfAbsent(type, t -> provider.m_173570_(context));
    }
}
