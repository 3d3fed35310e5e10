// Stand-in for Minecraft's `ModelResourceLocation` (host): only the members this mod calls.
package net.minecraft.client.resources.model;

public class ModelResourceLocation {
}
