// Stand-in for Minecraft's `EquipmentSlot` (host): only the members this mod calls.
package net.minecraft.world.entity;

public class EquipmentSlot {
}
