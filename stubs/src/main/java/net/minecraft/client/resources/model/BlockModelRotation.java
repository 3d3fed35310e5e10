// Stand-in for Minecraft's `BlockModelRotation` (host): only the members this mod calls.
package net.minecraft.client.resources.model;

public class BlockModelRotation {
}
