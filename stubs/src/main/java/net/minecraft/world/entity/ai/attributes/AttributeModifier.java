// Stand-in for Minecraft's `AttributeModifier` (host): only the members this mod calls.
package net.minecraft.world.entity.ai.attributes;

public class AttributeModifier {
    public static class Operation {
    }
}
