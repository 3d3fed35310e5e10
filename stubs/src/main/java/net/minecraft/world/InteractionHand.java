// Stand-in for Minecraft's `InteractionHand` (host): only the members this mod calls.
package net.minecraft.world;

public class InteractionHand {
}
