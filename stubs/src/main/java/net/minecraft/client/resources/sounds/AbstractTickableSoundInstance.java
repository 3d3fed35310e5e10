// Stand-in for Minecraft's `AbstractTickableSoundInstance` (host): only the members this mod calls.
package net.minecraft.client.resources.sounds;

public class AbstractTickableSoundInstance {
}
