// Stand-in for Minecraft's `AbstractContainerScreen` (host): only the members this mod calls.
package net.minecraft.client.gui.screens.inventory;

public class AbstractContainerScreen<T> {
}
