// Stand-in for Minecraft's `SimpleContainerData` (host): only the members this mod calls.
package net.minecraft.world.inventory;

public class SimpleContainerData {
}
