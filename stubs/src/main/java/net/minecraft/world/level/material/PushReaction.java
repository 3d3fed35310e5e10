// Stand-in for Minecraft's `PushReaction` (host): only the members this mod calls.
package net.minecraft.world.level.material;

/** What a piston does to a block. */
public enum PushReaction {
    NORMAL, DESTROY, BLOCK, IGNORE, PUSH_ONLY
}
