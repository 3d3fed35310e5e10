// Stand-in for Minecraft's `Connection` (host): only the members this mod calls.
package net.minecraft.network;

/** A network connection (there is none here; the type is passed to Forge hooks). */
public class Connection {
}
