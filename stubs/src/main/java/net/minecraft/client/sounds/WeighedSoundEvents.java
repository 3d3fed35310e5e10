// Stand-in for Minecraft's `WeighedSoundEvents` (host): only the members this mod calls.
package net.minecraft.client.sounds;

public class WeighedSoundEvents {
}
