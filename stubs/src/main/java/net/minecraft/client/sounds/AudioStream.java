// Stand-in for Minecraft's `AudioStream` (host): only the members this mod calls.
package net.minecraft.client.sounds;

public class AudioStream {
}
