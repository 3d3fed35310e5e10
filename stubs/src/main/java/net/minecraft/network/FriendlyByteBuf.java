// Stand-in for Minecraft's `FriendlyByteBuf` (host): only the members this mod calls.
package net.minecraft.network;

public class FriendlyByteBuf {
}
