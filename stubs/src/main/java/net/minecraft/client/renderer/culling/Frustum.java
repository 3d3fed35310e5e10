// Stand-in for Minecraft's `Frustum` (host): only the members this mod calls.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

/** The view volume; the stand-in sees everything. */
public class Frustum {
    public boolean m_113029_(AABB box) { // isVisible
        return true;
    }
}
