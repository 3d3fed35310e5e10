// Stand-in for Minecraft's `MenuScreens` (host): only the members this mod calls.
package net.minecraft.client.gui.screens;

public class MenuScreens {
    public static class ScreenConstructor<T, U> {
    }
}
