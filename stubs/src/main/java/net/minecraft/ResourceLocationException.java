// Stand-in for Minecraft's `ResourceLocationException` (host): only the members this mod calls.
package net.minecraft;

public class ResourceLocationException {
}
