// Stand-in for Minecraft's `EntityRenderer` (host): only the members this mod calls.
package net.minecraft.client.renderer.entity;

public class EntityRenderer<T> {
}
