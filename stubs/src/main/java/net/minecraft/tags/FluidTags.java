// Stand-in for Minecraft's `FluidTags` (host): only the members this mod calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;

/** Vanilla Fluid tags the mod reads (their members come from the data the host loads). */
public final class FluidTags {
    public static final TagKey<Fluid> f_13131_ = bind("water"); // WATER
    public static final TagKey<Fluid> f_13132_ = bind("lava"); // LAVA

    private FluidTags() {
    }

    private static TagKey<Fluid> bind(String name) { return create(new ResourceLocation("minecraft", name)); }

    /** Forge: a tag key of this registry. */
    public static TagKey<Fluid> create(ResourceLocation id) { return TagKey.m_203882_(Registries.f_256808_, id); }
}
