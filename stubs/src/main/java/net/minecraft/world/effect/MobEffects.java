// Stand-in for Minecraft's `MobEffects` (host): only the members this mod calls.
package net.minecraft.world.effect;

public class MobEffects {
}
