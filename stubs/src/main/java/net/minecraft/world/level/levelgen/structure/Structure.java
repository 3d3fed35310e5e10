// Stand-in for Minecraft's `Structure` (host): only the members this mod calls.
package net.minecraft.world.level.levelgen.structure;

/** A kind of generated structure (none generate here). */
public abstract class Structure {
}
