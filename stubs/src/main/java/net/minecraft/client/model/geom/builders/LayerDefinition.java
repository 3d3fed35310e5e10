// Stand-in for Minecraft's `LayerDefinition` (host): only the members this mod calls.
package net.minecraft.client.model.geom.builders;

public class LayerDefinition {
}
