// Stand-in for Minecraft's `SoundEvent` (host): only the members this mod calls.
package net.minecraft.sounds;

public class SoundEvent {
}
