// Stand-in for Minecraft's `ServerPlayer` (host): only the members this mod calls.
package net.minecraft.server.level;

public class ServerPlayer {
}
