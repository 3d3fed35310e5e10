// Stand-in for Minecraft's `TooltipFlag` (host): only the members this mod calls.
package net.minecraft.world.item;

public class TooltipFlag {
}
