// Stand-in for Minecraft's `SimpleSoundInstance` (host): only the members this mod calls.
package net.minecraft.client.resources.sounds;

public class SimpleSoundInstance {
}
