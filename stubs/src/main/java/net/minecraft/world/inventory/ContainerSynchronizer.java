// Stand-in for Minecraft's `ContainerSynchronizer` (host): only the members this mod calls.
package net.minecraft.world.inventory;

public interface ContainerSynchronizer {
}
