// Stand-in for Minecraft's `ModelPart` (host): only the members this mod calls.
package net.minecraft.client.model.geom;

public class ModelPart {
}
