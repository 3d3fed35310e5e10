// Stand-in for Minecraft's `DamageSource` (host): only the members this mod calls.
package net.minecraft.world.damagesource;

public class DamageSource {
}
