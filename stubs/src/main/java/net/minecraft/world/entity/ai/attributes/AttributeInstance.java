// Stand-in for Minecraft's `AttributeInstance` (host): only the members this mod calls.
package net.minecraft.world.entity.ai.attributes;

public class AttributeInstance {
}
