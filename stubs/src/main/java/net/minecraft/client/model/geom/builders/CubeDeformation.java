// Stand-in for Minecraft's `CubeDeformation` (host): only the members this mod calls.
package net.minecraft.client.model.geom.builders;

public class CubeDeformation {
}
