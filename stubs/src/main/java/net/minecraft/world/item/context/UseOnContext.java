// Stand-in for Minecraft's `UseOnContext` (host): only the members this mod calls.
package net.minecraft.world.item.context;

public class UseOnContext {
}
