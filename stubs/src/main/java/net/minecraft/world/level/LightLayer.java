// Stand-in for Minecraft's `LightLayer` (host): only the members this mod calls.
package net.minecraft.world.level;

/** The two kinds of light. */
public enum LightLayer {
    SKY, BLOCK
}
