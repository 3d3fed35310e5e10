// Stand-in for Minecraft's `StructurePlacementType` (host): only the members this mod calls.
package net.minecraft.world.level.levelgen.structure.placement;

import com.mojang.serialization.Codec;

/** A kind of structure placement: its codec. */
@FunctionalInterface
public interface StructurePlacementType<P extends StructurePlacement> {
    Codec<P> m_205012_(); // codec
}
