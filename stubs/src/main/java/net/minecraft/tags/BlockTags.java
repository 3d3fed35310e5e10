// Stand-in for Minecraft's `BlockTags` (host): only the members this mod calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

/** Vanilla Block tags the mod reads (their members come from the data the host loads). */
public final class BlockTags {
    public static final TagKey<Block> f_13076_ = bind("fire"); // FIRE
    public static final TagKey<Block> f_13104_ = bind("logs"); // LOGS
    public static final TagKey<Block> f_13106_ = bind("leaves"); // LEAVES
    public static final TagKey<Block> f_144274_ = bind("dirt"); // DIRT

    private BlockTags() {
    }

    private static TagKey<Block> bind(String name) { return create(new ResourceLocation("minecraft", name)); }

    /** Forge: a tag key of this registry. */
    public static TagKey<Block> create(ResourceLocation id) { return TagKey.m_203882_(Registries.f_256747_, id); }
}
