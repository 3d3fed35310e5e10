// Stand-in for Minecraft's `Camera` (host): only the members this mod calls.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

/** Where the view is: its position and angles (the host sets them). */
public class Camera {
    private Vec3 position = new Vec3(0.0, 0.0, 0.0);
    private float yRot;
    private float xRot;

    public Vec3 m_90583_() { // getPosition
        return position;
    }

    public float m_90590_() { return yRot; } // getYRot

    public float m_90589_() { return xRot; } // getXRot

    /** Host: places the camera. */
    public void place(Vec3 position, float yRot, float xRot) {
        this.position = position;
        this.yRot = yRot;
        this.xRot = xRot;
    }
}
