// Stand-in for Minecraft's `CubeDeformation` (host): only the members this mod calls.
package net.minecraft.client.model.geom.builders;

/** How far a cube is grown on each axis beyond its box. */
public class CubeDeformation {
    public static final CubeDeformation f_171458_ = new CubeDeformation(0.0F); // NONE

    final float growX;
    final float growY;
    final float growZ;

    public CubeDeformation(float growX, float growY, float growZ) {
        this.growX = growX;
        this.growY = growY;
        this.growZ = growZ;
    }

    public CubeDeformation(float grow) {
        this(grow, grow, grow);
    }

    public CubeDeformation m_171469_(float more) { // extend
        return new CubeDeformation(growX + more, growY + more, growZ + more);
    }

    public float growX() { return growX; }

    public float growY() { return growY; }

    public float growZ() { return growZ; }
}
