// Stand-in for Minecraft's `CollisionContext` (host): only the members this mod calls.
package net.minecraft.world.phys.shapes;

public class CollisionContext {
}
