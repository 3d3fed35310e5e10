// Stand-in for Minecraft's `MobEffect` (host): only the members this mod calls.
package net.minecraft.world.effect;

public class MobEffect {
}
