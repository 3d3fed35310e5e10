// Stand-in for Minecraft's `InteractionResult` (host): only the members this mod calls.
package net.minecraft.world;

public class InteractionResult {
}
