// Stand-in for Minecraft's `DamageTypeTags` (host): only the members this mod calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

/** Vanilla DamageType tags the mod reads (their members come from the data the host loads). */
public final class DamageTypeTags {
    public static final TagKey<DamageType> f_268738_ = bind("bypasses_shield"); // a vanilla damage tag (stand-in id)

    private DamageTypeTags() {
    }

    private static TagKey<DamageType> bind(String name) { return create(new ResourceLocation("minecraft", name)); }

    private static TagKey<DamageType> create(ResourceLocation id) { return TagKey.m_203882_(Registries.f_268580_, id); }
}
