// Stand-in for Minecraft's `Resource` (host): only the members this mod calls.
package net.minecraft.server.packs.resources;

public class Resource {
}
