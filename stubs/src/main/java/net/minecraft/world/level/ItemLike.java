// Stand-in for Minecraft's `ItemLike` (host): only the members this mod calls.
package net.minecraft.world.level;

public class ItemLike {
}
