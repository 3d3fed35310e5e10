// Stand-in for Minecraft's `CubeListBuilder` (host): only the members this mod calls.
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.List;

/** Collects a part's boxes; each box takes the texture offset and mirror flag current when it is added. */
public class CubeListBuilder {
    private final List<CubeDefinition> cubes = new ArrayList<>();
    private int xTexOffs;
    private int yTexOffs;
    private boolean mirror;

    public static CubeListBuilder m_171558_() { // create
        return new CubeListBuilder();
    }

    public CubeListBuilder m_171514_(int u, int v) { // texOffs
        this.xTexOffs = u;
        this.yTexOffs = v;
        return this;
    }

    public CubeListBuilder m_171480_() { // mirror
        return m_171555_(true);
    }

    public CubeListBuilder m_171555_(boolean mirror) { // mirror(boolean)
        this.mirror = mirror;
        return this;
    }

    public CubeListBuilder m_171481_(float x, float y, float z, float width, float height, float depth) { // addBox
        return m_171488_(x, y, z, width, height, depth, CubeDeformation.f_171458_);
    }

    public CubeListBuilder m_171488_(float x, float y, float z, float width, float height, float depth,
            CubeDeformation grow) { // addBox with deformation
        cubes.add(new CubeDefinition(x, y, z, width, height, depth, grow, xTexOffs, yTexOffs, mirror));
        return this;
    }

    /** The boxes added so far. */
    public List<CubeDefinition> m_171557_() { // getCubes
        return List.copyOf(cubes);
    }
}
