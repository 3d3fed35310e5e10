// Stand-in for Minecraft's `LocalPlayer` (host): only the members this mod calls.
package net.minecraft.client.player;

public class LocalPlayer {
}
