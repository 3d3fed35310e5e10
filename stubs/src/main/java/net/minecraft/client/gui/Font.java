// Stand-in for Minecraft's `Font` (host): only the members this mod calls.
package net.minecraft.client.gui;

public class Font {
    public static class DisplayMode {
    }
}
