// Stand-in for Minecraft's `RandomSpreadType` (host): only the members this mod calls.
package net.minecraft.world.level.levelgen.structure.placement;

public class RandomSpreadType {
}
