// Stand-in for Minecraft's `Fluids` (host): only the members this mod calls.
package net.minecraft.world.level.material;

public class Fluids {
}
