// Stand-in for Minecraft's `BakedModel` (host): only the members this mod calls.
package net.minecraft.client.resources.model;

public class BakedModel {
}
