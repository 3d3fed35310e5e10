// Stand-in for Minecraft's `TickableSoundInstance` (host): only the members this mod calls.
package net.minecraft.client.resources.sounds;

public class TickableSoundInstance {
}
