// Stand-in for Minecraft's `Sound` (host): only the members this mod calls.
package net.minecraft.client.resources.sounds;

public class Sound {
}
