// Stand-in for Minecraft's `MobEffectInstance` (host): only the members this mod calls.
package net.minecraft.world.effect;

public class MobEffectInstance {
}
