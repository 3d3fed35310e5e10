// Stand-in for Minecraft's `StringTag` (host): only the members this mod calls.
package net.minecraft.nbt;

public class StringTag {
}
