// Stand-in for Minecraft's `CreativeModeTab` (host): only the members this mod calls.
package net.minecraft.world.item;

public class CreativeModeTab {
    public static class TabVisibility {
    }
}
