// Stand-in for Minecraft's `SoundEvents` (host): only the members this mod calls.
package net.minecraft.sounds;

public class SoundEvents {
}
