// Stand-in for Minecraft's `AbstractClientPlayer` (host): only the members this mod calls.
package net.minecraft.client.player;

public class AbstractClientPlayer {
}
