// Stand-in for Minecraft's `ThrownItemRenderer` (host): only the members this mod calls.
package net.minecraft.client.renderer.entity;

public class ThrownItemRenderer {
}
