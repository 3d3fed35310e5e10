// Stand-in for Minecraft's `Structure` (host): only the members this mod calls.
package net.minecraft.world.level.levelgen.structure;

public class Structure {
}
