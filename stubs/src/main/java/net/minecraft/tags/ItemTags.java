// Stand-in for Minecraft's `ItemTags` (host): only the members this mod calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

/** Vanilla Item tags the mod reads (their members come from the data the host loads). */
public final class ItemTags {
    public static final TagKey<Item> f_13160_ = bind("coals"); // COALS
    public static final TagKey<Item> f_13180_ = bind("saplings"); // SAPLINGS
    public static final TagKey<Item> f_271360_ = bind("pickaxes"); // a vanilla tool tag (stand-in id)

    private ItemTags() {
    }

    private static TagKey<Item> bind(String name) { return create(new ResourceLocation("minecraft", name)); }

    /** Forge: a tag key of this registry. */
    public static TagKey<Item> create(ResourceLocation id) { return TagKey.m_203882_(Registries.f_256913_, id); }
}
