// Stand-in for Minecraft's `IntArrayTag` (host): only the members this mod calls.
package net.minecraft.nbt;

public class IntArrayTag {
}
