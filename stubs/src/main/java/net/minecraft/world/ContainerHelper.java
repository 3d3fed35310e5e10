// Stand-in for Minecraft's `ContainerHelper` (host): only the members this mod calls.
package net.minecraft.world;

public class ContainerHelper {
}
