// Stand-in for Minecraft's `ItemDisplayContext` (host): only the members this mod calls.
package net.minecraft.world.item;

public class ItemDisplayContext {
}
