// Stand-in for Minecraft's `Biome` (host): only the members this mod calls.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** A biome (one plains-like biome covers every level here). */
public class Biome {
    /** The one biome, held under the key minecraft:plains. */
    public static final Holder<Biome> PLAINS = new Holder.Reference<>(null,
            ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation("minecraft", "plains")), new Biome());
}
