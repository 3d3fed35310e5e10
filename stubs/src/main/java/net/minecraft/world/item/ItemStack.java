// Stand-in for Minecraft's `ItemStack` (host): only the members this mod calls.
package net.minecraft.world.item;

public class ItemStack {
}
