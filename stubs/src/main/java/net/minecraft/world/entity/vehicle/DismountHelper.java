// Stand-in for Minecraft's `DismountHelper` (host): only the members this mod calls.
package net.minecraft.world.entity.vehicle;

public class DismountHelper {
}
