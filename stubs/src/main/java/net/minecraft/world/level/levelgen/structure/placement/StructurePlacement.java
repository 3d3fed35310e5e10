// Stand-in for Minecraft's `StructurePlacement` (host): only the members this mod calls.
package net.minecraft.world.level.levelgen.structure.placement;

public class StructurePlacement {
    public static class FrequencyReductionMethod {
    }
}
