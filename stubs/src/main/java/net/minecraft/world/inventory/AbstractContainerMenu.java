// Stand-in for Minecraft's `AbstractContainerMenu` (host): only the members this mod calls.
package net.minecraft.world.inventory;

public class AbstractContainerMenu {
}
