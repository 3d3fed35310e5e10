// Stand-in for Minecraft's `ArmorItem` (host): only the members this mod calls.
package net.minecraft.world.item;

public class ArmorItem {
}
