// Stand-in for Minecraft's `HumanoidModel` (host): only the members this mod calls.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

/** A head, hat, body, two arms and two legs, each taken from the root part by name. */
public class HumanoidModel<T extends LivingEntity> extends EntityModel<T> {
    public final ModelPart f_102808_; // head
    public final ModelPart f_102809_; // hat
    public final ModelPart f_102810_; // body
    public final ModelPart f_102811_; // rightArm
    public final ModelPart f_102812_; // leftArm
    public final ModelPart f_102813_; // rightLeg
    public final ModelPart f_102814_; // leftLeg
    public boolean f_102817_; // crouching
    public float f_102818_; // swimAmount

    public HumanoidModel(ModelPart root) {
        this.f_102808_ = root.m_171324_("head");
        this.f_102809_ = root.m_171324_("hat");
        this.f_102810_ = root.m_171324_("body");
        this.f_102811_ = root.m_171324_("right_arm");
        this.f_102812_ = root.m_171324_("left_arm");
        this.f_102813_ = root.m_171324_("right_leg");
        this.f_102814_ = root.m_171324_("left_leg");
    }

    private ModelPart[] parts() {
        return new ModelPart[] {f_102808_, f_102809_, f_102810_, f_102811_, f_102812_, f_102813_, f_102814_};
    }

    /** Poses the limbs: legs and arms swing with the walk, the head follows the look. */
    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw,
            float headPitch) { // setupAnim
        f_102808_.f_104204_ = netHeadYaw * ((float) Math.PI / 180F);
        f_102808_.f_104203_ = headPitch * ((float) Math.PI / 180F);
        float swing = (float) Math.cos(limbSwing * 0.6662F);
        f_102811_.f_104203_ = (float) Math.cos(limbSwing * 0.6662F + (float) Math.PI) * 2.0F * limbSwingAmount * 0.5F;
        f_102812_.f_104203_ = swing * 2.0F * limbSwingAmount * 0.5F;
        f_102813_.f_104203_ = swing * 1.4F * limbSwingAmount;
        f_102814_.f_104203_ = (float) Math.cos(limbSwing * 0.6662F + (float) Math.PI) * 1.4F * limbSwingAmount;
        f_102809_.m_104315_(f_102808_);
    }

    /** Copies the pose flags and every part's pose to the other model. */
    public void m_102872_(HumanoidModel<T> other) { // copyPropertiesTo
        super.m_102624_(other);
        other.f_102817_ = this.f_102817_;
        other.f_102818_ = this.f_102818_;
        other.f_102808_.m_104315_(this.f_102808_);
        other.f_102809_.m_104315_(this.f_102809_);
        other.f_102810_.m_104315_(this.f_102810_);
        other.f_102811_.m_104315_(this.f_102811_);
        other.f_102812_.m_104315_(this.f_102812_);
        other.f_102813_.m_104315_(this.f_102813_);
        other.f_102814_.m_104315_(this.f_102814_);
    }

    public void m_8009_(boolean visible) { // setAllVisible
        for (ModelPart part : parts()) part.f_104207_ = visible;
    }

    @Override
    public void m_7695_(PoseStack pose, VertexConsumer out, int light, int overlay, float red, float green, float blue,
            float alpha) { // renderToBuffer
        for (ModelPart part : parts()) part.m_104306_(pose, out, light, overlay, red, green, blue, alpha);
    }
}
