// Stand-in for Minecraft's `ItemEntity` (host): only the members this mod calls.
package net.minecraft.world.entity.item;

public class ItemEntity {
}
