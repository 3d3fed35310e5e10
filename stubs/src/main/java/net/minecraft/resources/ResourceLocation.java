// Stand-in for Minecraft's `ResourceLocation` (host): only the members this mod calls.
package net.minecraft.resources;

public class ResourceLocation {
}
