// Stand-in for Minecraft's `SoundBufferLibrary` (host): only the members this mod calls.
package net.minecraft.client.sounds;

public class SoundBufferLibrary {
}
