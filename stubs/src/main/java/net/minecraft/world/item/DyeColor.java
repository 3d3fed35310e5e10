// Stand-in for Minecraft's `DyeColor` (host): only the members this mod calls.
package net.minecraft.world.item;

public class DyeColor {
}
