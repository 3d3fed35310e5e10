// Stand-in for Minecraft's `ModelLayerLocation` (host): only the members this mod calls.
package net.minecraft.client.model.geom;

public class ModelLayerLocation {
}
