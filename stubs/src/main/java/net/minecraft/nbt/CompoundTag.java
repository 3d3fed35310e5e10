// Stand-in for Minecraft's `CompoundTag` (host): only the members this mod calls.
package net.minecraft.nbt;

public class CompoundTag {
}
