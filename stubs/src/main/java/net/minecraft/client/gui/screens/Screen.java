// Stand-in for Minecraft's `Screen` (host): only the members this mod calls.
package net.minecraft.client.gui.screens;

public class Screen {
}
