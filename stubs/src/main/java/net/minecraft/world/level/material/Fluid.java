// Stand-in for Minecraft's `Fluid` (host): only the members this mod calls.
package net.minecraft.world.level.material;

public class Fluid {
}
