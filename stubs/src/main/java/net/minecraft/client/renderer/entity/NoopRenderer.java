// Stand-in for Minecraft's `NoopRenderer` (host): only the members this mod calls.
package net.minecraft.client.renderer.entity;

public class NoopRenderer {
}
