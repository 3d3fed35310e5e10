// Stand-in for Minecraft's `ModelPart` (host): only the members this mod calls.
package net.minecraft.client.model.geom;

import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.stream.Stream;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.util.RandomSource;

/** A baked model part: its pose (pivot, rotation, scale), visibility, boxes and children. */
public final class ModelPart {
    public float f_104200_; // x
    public float f_104201_; // y
    public float f_104202_; // z
    public float f_104203_; // xRot
    public float f_104204_; // yRot
    public float f_104205_; // zRot
    public float f_233553_ = 1.0F; // xScale
    public float f_233554_ = 1.0F; // yScale
    public float f_233555_ = 1.0F; // zScale
    public boolean f_104207_ = true; // visible
    public boolean f_233556_; // skipDraw
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;
    private PartPose initialPose = PartPose.f_171404_;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.children = children;
    }

    public PartPose m_233566_() { // getInitialPose
        return initialPose;
    }

    public void m_233573_(PartPose pose) { // setInitialPose
        this.initialPose = pose;
    }

    /** Puts the part back in its initial pose. */
    public void m_233569_() { // resetPose
        m_171322_(initialPose);
    }

    public void m_171322_(PartPose pose) { // loadPose
        this.f_104200_ = pose.f_171405_;
        this.f_104201_ = pose.f_171406_;
        this.f_104202_ = pose.f_171407_;
        this.f_104203_ = pose.f_171408_;
        this.f_104204_ = pose.f_171409_;
        this.f_104205_ = pose.f_171410_;
        this.f_233553_ = 1.0F;
        this.f_233554_ = 1.0F;
        this.f_233555_ = 1.0F;
    }

    public PartPose m_171308_() { // storePose
        return PartPose.m_171423_(f_104200_, f_104201_, f_104202_, f_104203_, f_104204_, f_104205_);
    }

    public void m_104315_(ModelPart other) { // copyFrom
        this.f_233553_ = other.f_233553_;
        this.f_233554_ = other.f_233554_;
        this.f_233555_ = other.f_233555_;
        this.f_104203_ = other.f_104203_;
        this.f_104204_ = other.f_104204_;
        this.f_104205_ = other.f_104205_;
        this.f_104200_ = other.f_104200_;
        this.f_104201_ = other.f_104201_;
        this.f_104202_ = other.f_104202_;
    }

    public void m_104227_(float x, float y, float z) { // setPos
        this.f_104200_ = x;
        this.f_104201_ = y;
        this.f_104202_ = z;
    }

    public void m_171327_(float xRot, float yRot, float zRot) { // setRotation
        this.f_104203_ = xRot;
        this.f_104204_ = yRot;
        this.f_104205_ = zRot;
    }

    public boolean m_171326_() { // isEmpty
        return cubes.isEmpty();
    }

    public boolean m_233562_(String name) { // hasChild
        return children.containsKey(name);
    }

    public ModelPart m_171324_(String name) { // getChild
        ModelPart part = children.get(name);
        if (part == null) throw new NoSuchElementException("Can't find part " + name);
        return part;
    }

    /** This part and every part below it. */
    public Stream<ModelPart> m_171331_() { // getAllParts
        return Stream.concat(Stream.of(this), children.values().stream().flatMap(ModelPart::m_171331_));
    }

    /** One of the part's boxes, picked at random. */
    public Cube m_233558_(RandomSource random) { // getRandomCube
        return cubes.get(random.m_188503_(cubes.size()));
    }

    /** Applies the part's pivot (pixels), rotation (z, y, x) and scale to the pose. */
    public void m_104299_(PoseStack pose) { // translateAndRotate
        pose.m_252880_(f_104200_ / 16.0F, f_104201_ / 16.0F, f_104202_ / 16.0F);
        if (f_104203_ != 0.0F || f_104204_ != 0.0F || f_104205_ != 0.0F) {
            pose.m_252781_(new org.joml.Quaternionf().rotationZYX(f_104205_, f_104204_, f_104203_));
        }
        if (f_233553_ != 1.0F || f_233554_ != 1.0F || f_233555_ != 1.0F) {
            pose.m_85841_(f_233553_, f_233554_, f_233555_);
        }
    }

    public void m_104301_(PoseStack pose, VertexConsumer out, int light, int overlay) { // render
        m_104306_(pose, out, light, overlay, 1.0F, 1.0F, 1.0F, 1.0F);
    }

    /** Walks the visible parts under their poses (nothing is drawn). */
    public void m_104306_(PoseStack pose, VertexConsumer out, int light, int overlay, float red, float green,
            float blue, float alpha) { // render with colour
        if (!f_104207_ || (cubes.isEmpty() && children.isEmpty())) return;
        pose.m_85836_();
        m_104299_(pose);
        for (ModelPart child : children.values()) child.m_104306_(pose, out, light, overlay, red, green, blue, alpha);
        pose.m_85849_();
    }

    /** One box: its bounds in pixels, texture offset and mirror flag. */
    public static class Cube {
        public final float f_104335_; // minX
        public final float f_104336_; // minY
        public final float f_104337_; // minZ
        public final float f_104338_; // maxX
        public final float f_104339_; // maxY
        public final float f_104340_; // maxZ
        private final int texU;
        private final int texV;
        private final boolean mirror;

        public Cube(float minX, float minY, float minZ, float maxX, float maxY, float maxZ, int texU, int texV,
                boolean mirror) {
            this.f_104335_ = minX;
            this.f_104336_ = minY;
            this.f_104337_ = minZ;
            this.f_104338_ = maxX;
            this.f_104339_ = maxY;
            this.f_104340_ = maxZ;
            this.texU = texU;
            this.texV = texV;
            this.mirror = mirror;
        }

        public int texU() { return texU; }

        public int texV() { return texV; }

        public boolean mirror() { return mirror; }
    }
}
