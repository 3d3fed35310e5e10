// Stand-in for Minecraft's `AttributeSupplier` (host): only the members this mod calls.
package net.minecraft.world.entity.ai.attributes;

public class AttributeSupplier {
    public static class Builder<T, U> {
    }
}
