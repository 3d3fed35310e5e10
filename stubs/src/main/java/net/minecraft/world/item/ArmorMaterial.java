// Stand-in for Minecraft's `ArmorMaterial` (host): only the members this mod calls.
package net.minecraft.world.item;

public interface ArmorMaterial {
}
