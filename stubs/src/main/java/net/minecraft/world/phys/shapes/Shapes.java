// Stand-in for Minecraft's `Shapes` (host): only the members this mod calls.
package net.minecraft.world.phys.shapes;

public class Shapes {
}
