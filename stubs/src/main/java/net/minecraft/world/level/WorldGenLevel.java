// Stand-in for Minecraft's `WorldGenLevel` (host): only the members this mod calls.
package net.minecraft.world.level;

/** A world under generation (here: any server level). */
public interface WorldGenLevel extends ServerLevelAccessor {
}
