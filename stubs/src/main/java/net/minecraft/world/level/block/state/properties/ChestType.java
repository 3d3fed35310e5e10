// Stand-in for Minecraft's `ChestType` (host): only the members this mod calls.
package net.minecraft.world.level.block.state.properties;

public class ChestType {
}
