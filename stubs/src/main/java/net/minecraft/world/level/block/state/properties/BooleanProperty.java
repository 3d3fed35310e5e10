// Stand-in for Minecraft's `BooleanProperty` (host): only the members this mod calls.
package net.minecraft.world.level.block.state.properties;

public class BooleanProperty {
}
