// Stand-in for Minecraft's `ModelLayers` (host): only the members this mod calls.
package net.minecraft.client.model.geom;

public class ModelLayers {
}
