// Stand-in for Minecraft's `FlyingMoveControl` (host): only the members this mod calls.
package net.minecraft.world.entity.ai.control;

public class FlyingMoveControl {
}
