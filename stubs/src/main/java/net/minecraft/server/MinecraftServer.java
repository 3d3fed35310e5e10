// Stand-in for Minecraft's `MinecraftServer` (host): only the members this mod calls.
package net.minecraft.server;

public class MinecraftServer {
}
