// Stand-in for Minecraft's `Attributes` (host): only the members this mod calls.
package net.minecraft.world.entity.ai.attributes;

public class Attributes {
}
