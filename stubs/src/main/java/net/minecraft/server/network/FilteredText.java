// Stand-in for Minecraft's `FilteredText` (host): only the members this mod calls.
package net.minecraft.server.network;

public class FilteredText {
}
