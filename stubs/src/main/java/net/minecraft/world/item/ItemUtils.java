// Stand-in for Minecraft's `ItemUtils` (host): only the members this mod calls.
package net.minecraft.world.item;

public class ItemUtils {
}
