// Stand-in for Minecraft's `MobRenderer` (host): only the members this mod calls.
package net.minecraft.client.renderer.entity;

public class MobRenderer<T, U> {
}
