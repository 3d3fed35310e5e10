// Stand-in for Minecraft's `SoundManager` (host): only the members this mod calls.
package net.minecraft.client.sounds;

public class SoundManager {
}
