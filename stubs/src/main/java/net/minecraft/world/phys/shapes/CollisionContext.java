// Stand-in for Minecraft's `CollisionContext` (host): only the members this mod calls.
package net.minecraft.world.phys.shapes;

/** Who asks for a block's shape (the stand-in keeps no details). */
public interface CollisionContext {
    CollisionContext EMPTY = new CollisionContext() {
    };

    static CollisionContext m_82749_() { return EMPTY; } // empty
}
