// Stand-in for Minecraft's `HumanoidArmorModel` (host): only the members this mod calls.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.world.entity.LivingEntity;

/** The armour model: a humanoid grown by a deformation. */
public class HumanoidArmorModel<T extends LivingEntity> extends HumanoidModel<T> {
    public HumanoidArmorModel(ModelPart root) {
        super(root);
    }

    /** The humanoid parts (head, hat, body, arms, legs) with boxes grown by the deformation. */
    public static MeshDefinition m_269566_(CubeDeformation grow) { // createBodyLayer
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        root.m_171599_("head", CubeListBuilder.m_171558_().m_171514_(0, 0)
                .m_171488_(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F, grow), PartPose.m_171419_(0.0F, 0.0F, 0.0F));
        root.m_171599_("hat", CubeListBuilder.m_171558_().m_171514_(32, 0)
                .m_171488_(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F, grow.m_171469_(0.5F)), PartPose.m_171419_(0.0F, 0.0F, 0.0F));
        root.m_171599_("body", CubeListBuilder.m_171558_().m_171514_(16, 16)
                .m_171488_(-4.0F, 0.0F, -2.0F, 8.0F, 12.0F, 4.0F, grow), PartPose.m_171419_(0.0F, 0.0F, 0.0F));
        root.m_171599_("right_arm", CubeListBuilder.m_171558_().m_171514_(40, 16)
                .m_171488_(-3.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F, grow), PartPose.m_171419_(-5.0F, 2.0F, 0.0F));
        root.m_171599_("left_arm", CubeListBuilder.m_171558_().m_171514_(40, 16).m_171480_()
                .m_171488_(-1.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F, grow), PartPose.m_171419_(5.0F, 2.0F, 0.0F));
        root.m_171599_("right_leg", CubeListBuilder.m_171558_().m_171514_(0, 16)
                .m_171488_(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, grow.m_171469_(-0.1F)), PartPose.m_171419_(-1.9F, 12.0F, 0.0F));
        root.m_171599_("left_leg", CubeListBuilder.m_171558_().m_171514_(0, 16).m_171480_()
                .m_171488_(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, grow.m_171469_(-0.1F)), PartPose.m_171419_(1.9F, 12.0F, 0.0F));
        return mesh;
    }
}
