// Stand-in for Minecraft's `ResourceManager` (host): only the members this mod calls.
package net.minecraft.server.packs.resources;

public class ResourceManager {
}
