// Stand-in for Minecraft's `Tag` (host): only the members this mod calls.
package net.minecraft.nbt;

public class Tag {
}
