/*
 * Builds and animates a drone model. createLayer describes the part tree on a 64×64 sheet, and the
 * constructor finds the body, the gun and the four rotors in the baked root by those same names.
 * m_6973_ poses them each frame: it first resets every part, then either spins or parks the rotors
 * depending on DroneEntity.awake(). Bob and tilt apply only to an awake drone, and the gun is
 * aimed in every case.
 */
package com.teldavo.blacktech.client;

import com.teldavo.blacktech.content.DroneEntity;

import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * The drone: a body with four arms, each carrying a motor and a rotor, and a
 * gun underneath that follows the head's yaw and pitch.
 */
public class AvionicDroneModel<T extends DroneEntity> extends HierarchicalModel<T> {
    /**
     * The constructor expects a part tree with the names createLayer builds, so any layer baked
     * under this location must have that shape.
     */
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            new ResourceLocation("teldavo_black_tech", "avionic_drone"), "main");

    /** Part names of the arms, in the order of {@link #ARM_DEGREES}. */
    static final String[] ARMS = {"arm_front_left", "arm_front_right", "arm_back_right", "arm_back_left"};

    /** Yaw of each arm around the body, in degrees. */
    private static final int[] ARM_DEGREES = {-50, 50, 130, 230};

    /** Rotor spin in degrees per tick. */
    private static final int ROTOR_DEGREES = 50;

    /** Bob height in tenths of a pixel. */
    private static final int BOB_TENTHS = 10;

    /** Bob speed in degrees per tick. */
    private static final int BOB_DEGREES = 10;

    /** Greatest forward tilt while moving, in degrees. */
    private static final int TILT_DEGREES = 20;

    /** Texture sheet size. */
    static final int SHEET_WIDTH = 64, SHEET_HEIGHT = 64;

    /**
     * rotors is indexed like ARMS and ARM_DEGREES. Only these parts are kept, since they, the body
     * and the gun are the only ones posed.
     */
    private final ModelPart root, body, gun, rotors[] = new ModelPart[ARMS.length];

    public AvionicDroneModel(ModelPart root) {
        this.root = root;
        body = root.m_171324_("body");
        gun = body.m_171324_("gun");
        // Each rotor is reached through its arm and then its motor, matching the nesting in
        // createLayer, so renaming a part there breaks this lookup.
        for (int arm = 0; arm < ARMS.length; ++arm)
            rotors[arm] = body.m_171324_(ARMS[arm]).m_171324_("motor").m_171324_("rotor");
    }

    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();

        // The body pivot sits 16 pixels down. Arms, motors, rotors and gun are all placed relative
        // to it, so posing the body carries them along.
        PartDefinition body = root.m_171599_("body", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-4.0F, -2.0F, -5.0F, 8.0F, 4.0F, 10.0F)
                .m_171514_(0, 14).m_171481_(-3.0F, -4.0F, -3.0F, 6.0F, 2.0F, 6.0F)
                .m_171514_(24, 14).m_171481_(-3.0F, 2.0F, -4.0F, 6.0F, 1.0F, 8.0F)
                .m_171514_(0, 56).m_171481_(-1.0F, -1.0F, -6.0F, 2.0F, 2.0F, 1.0F)
                .m_171514_(8, 56).m_171481_(-1.0F, -1.0F, 5.0F, 2.0F, 1.0F, 1.0F),
                PartPose.m_171419_(0.0F, 16.0F, 0.0F));

        // Each arm is the same shape turned to its own yaw, with a motor at its tip.
        for (int arm = 0; arm < ARMS.length; ++arm) {
            // The arm cube runs from x 3 to 8 in its own frame, and the yaw turns that frame
            // around the body. For example, arm 0 at -50 degrees becomes -0.873 radians.
            PartDefinition limb = body.m_171599_(ARMS[arm],
                    CubeListBuilder.m_171558_().m_171514_(36, 0).m_171481_(3.0F, -1.0F, -1.0F, 5.0F, 2.0F, 2.0F),
                    PartPose.m_171423_(0.0F, -1.0F, 0.0F, 0.0F, ARM_DEGREES[arm] * 0.017453292F, 0.0F));
            // The motor pivots at x 8, the outer end of the arm cube, so it follows its arm's yaw.
            PartDefinition motor = limb.m_171599_("motor",
                    CubeListBuilder.m_171558_().m_171514_(36, 4).m_171481_(-2.0F, -2.0F, -2.0F, 4.0F, 3.0F, 4.0F)
                            .m_171514_(16, 56).m_171481_(-1.0F, 1.0F, -1.0F, 2.0F, 1.0F, 2.0F),
                    PartPose.m_171419_(8.0F, 0.0F, 0.0F));
            // The rotor is a hub and two crossed flat blades.
            motor.m_171599_("rotor",
                    CubeListBuilder.m_171558_().m_171514_(28, 24).m_171481_(-1.0F, -1.0F, -1.0F, 2.0F, 1.0F, 2.0F)
                            .m_171514_(0, 24).m_171481_(-5.0F, 0.0F, -1.0F, 10.0F, 0.0F, 2.0F)
                            .m_171514_(0, 26).m_171481_(-1.0F, 0.0F, -5.0F, 2.0F, 0.0F, 10.0F),
                    PartPose.m_171419_(0.0F, -3.0F, 0.0F));
        }

        // The gun: a housing and two barrels with tips.
        body.m_171599_("gun", CubeListBuilder.m_171558_()
                .m_171514_(0, 40).m_171481_(-2.0F, 0.0F, -3.0F, 4.0F, 2.0F, 5.0F)
                .m_171514_(20, 40).m_171481_(-2.0F, 1.0F, -7.0F, 1.0F, 1.0F, 4.0F)
                .m_171514_(20, 40).m_171481_(1.0F, 1.0F, -7.0F, 1.0F, 1.0F, 4.0F)
                .m_171514_(24, 56).m_171481_(-2.0F, 1.0F, -8.0F, 1.0F, 1.0F, 1.0F)
                .m_171514_(24, 56).m_171481_(1.0F, 1.0F, -8.0F, 1.0F, 1.0F, 1.0F),
                PartPose.m_171419_(0.0F, 3.0F, -1.0F));

        // All texture offsets used above must fit inside this 64×64 sheet.
        return LayerDefinition.m_171565_(mesh, SHEET_WIDTH, SHEET_HEIGHT);
    }

    @Override
    public ModelPart m_142109_() {
        return root;
    }

    @Override
    public void m_6973_(T drone, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // Reset every part to its initial pose before posing it again.
        root.m_171331_().forEach(ModelPart::m_233569_);

        // Read once per frame. Awake, at ageInTicks 2, arm 0 spins to 100 degrees and arm 1 to
        // -100. Asleep, the rotors rest at 0, 90, 180 and 270 degrees.
        boolean awake = drone.awake();
        // Neighbouring rotors turn opposite ways; idle rotors rest at fixed angles.
        for (int arm = 0; arm < rotors.length; ++arm)
            rotors[arm].f_104204_ = awake ? (arm % 2 == 0 ? 1.0F : -1.0F)
                    * ageInTicks * ROTOR_DEGREES * 0.017453292F : arm * 1.5707964F;

        // Asleep, the body keeps its reset pose. Awake, limbSwingAmount 0.5 tilts it 10 degrees,
        // and any amount from 1 up is capped at 20.
        if (awake) {
            // Added to the reset y rather than assigned, so the bob is an offset from the 16-pixel
            // pivot. The scale BOB_TENTHS / 10.0 comes to 1.0 here.
            body.f_104201_ += Mth.m_14031_(ageInTicks * BOB_TENTHS * 0.017453292F) * BOB_TENTHS / 10.0F;
            // Tilt forward with movement speed.
            body.f_104203_ = Math.min(1.0F, limbSwingAmount) * TILT_DEGREES * 0.017453292F;
        }

        // The gun follows yaw and pitch only.
        gun.f_104204_ = netHeadYaw * 0.017453292F;
        // Yaw is applied as given, while pitch is bounded to -90..90 degrees before conversion.
        // Both are set whether or not the drone is awake.
        gun.f_104203_ = Mth.m_14036_(headPitch, -90.0F, 90.0F) * 0.017453292F;
    }
}
