// Stand-in for Minecraft's `SoundSource` (host): only the members this mod calls.
package net.minecraft.sounds;

public class SoundSource {
}
