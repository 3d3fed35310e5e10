// Stand-in for Minecraft's `TagParser` (host): only the members this mod calls.
package net.minecraft.nbt;

public class TagParser {
}
