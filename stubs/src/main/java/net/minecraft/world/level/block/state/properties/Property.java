// Stand-in for Minecraft's `Property` (host): only the members this mod calls.
package net.minecraft.world.level.block.state.properties;

public class Property<T> {
}
