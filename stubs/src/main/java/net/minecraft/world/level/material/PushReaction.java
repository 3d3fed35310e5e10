// Stand-in for Minecraft's `PushReaction` (host): only the members this mod calls.
package net.minecraft.world.level.material;

public class PushReaction {
}
