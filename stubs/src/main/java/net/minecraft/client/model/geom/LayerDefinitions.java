// Stand-in for Minecraft's `LayerDefinitions` (host): only the members this mod calls.
package net.minecraft.client.model.geom;

public class LayerDefinitions {
}
