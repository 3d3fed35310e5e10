// Stand-in for Minecraft's `ClientLevel` (host): only the members this mod calls.
package net.minecraft.client.multiplayer;

public class ClientLevel {
}
