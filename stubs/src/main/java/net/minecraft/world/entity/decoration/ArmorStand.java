// Stand-in for Minecraft's `ArmorStand` (host): only the members this mod calls.
package net.minecraft.world.entity.decoration;

public class ArmorStand {
}
