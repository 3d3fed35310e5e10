// Stand-in for Minecraft's `Input` (host): only the members this mod calls.
package net.minecraft.client.player;

public class Input {
}
