// Stand-in for Minecraft's `NbtUtils` (host): only the members this mod calls.
package net.minecraft.nbt;

public class NbtUtils {
}
