// Stand-in for Minecraft's `StructureStart` (host): only the members this mod calls.
package net.minecraft.world.level.levelgen.structure;

public class StructureStart {
}
