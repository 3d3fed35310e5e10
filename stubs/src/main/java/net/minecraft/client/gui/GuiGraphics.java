// Stand-in for Minecraft's `GuiGraphics` (host): only the members this mod calls.
package net.minecraft.client.gui;

public class GuiGraphics {
}
