// Stand-in for Minecraft's `ListTag` (host): only the members this mod calls.
package net.minecraft.nbt;

public class ListTag {
}
