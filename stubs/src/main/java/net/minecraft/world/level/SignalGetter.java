// Stand-in for Minecraft's `SignalGetter` (host): only the members this mod calls.
package net.minecraft.world.level;

public class SignalGetter {
}
