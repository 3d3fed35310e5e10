// Stand-in for Minecraft's `ContainerData` (host): only the members this mod calls.
package net.minecraft.world.inventory;

public interface ContainerData {
}
