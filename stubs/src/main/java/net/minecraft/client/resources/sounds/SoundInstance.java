// Stand-in for Minecraft's `SoundInstance` (host): only the members this mod calls.
package net.minecraft.client.resources.sounds;

public interface SoundInstance {
    public static class Attenuation {
    }
}
