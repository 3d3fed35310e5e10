// Stand-in for Minecraft's `Tooltip` (host): only the members this mod calls.
package net.minecraft.client.gui.components;

public class Tooltip {
}
