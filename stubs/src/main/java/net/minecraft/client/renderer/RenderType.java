// Stand-in for Minecraft's `RenderType` (host): only the members this mod calls.
package net.minecraft.client.renderer;

public class RenderType {
}
