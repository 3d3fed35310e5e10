// Stand-in for Minecraft's `ContainerLevelAccess` (host): only the members this mod calls.
package net.minecraft.world.inventory;

public class ContainerLevelAccess {
}
