// Stand-in for Minecraft's `StructurePlacementType` (host): only the members this mod calls.
package net.minecraft.world.level.levelgen.structure.placement;

public class StructurePlacementType<T> {
}
