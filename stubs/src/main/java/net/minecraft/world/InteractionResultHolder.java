// Stand-in for Minecraft's `InteractionResultHolder` (host): only the members this mod calls.
package net.minecraft.world;

public class InteractionResultHolder<T> {
}
