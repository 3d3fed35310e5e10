/*
 * Builds and animates the walking drone model (the qilin and xuanwu walkers). createLayer
 * describes the part tree on a 64×64 sheet: a hull carrying a turret with the rail gun, and four
 * legs, each a thigh with a shin below it. The constructor finds the hull, turret, rail and legs
 * in the baked root by those same names. m_6973_ poses them each frame: it first resets every
 * part, then swings the legs in a diagonal gait from the walk cycle, settles the hull and folds
 * the legs while the drone is not awake, and aims the turret and rail with the head's yaw and
 * pitch in every case.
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
 * The walker: a hull on four jointed legs, with a turret on top whose rail gun follows the
 * head's yaw and pitch.
 */
public class WalkerDroneModel<T extends DroneEntity> extends HierarchicalModel<T> {
    /**
     * The constructor expects a part tree with the names createLayer builds, so any layer baked
     * under this location must have that shape.
     */
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            new ResourceLocation("teldavo_black_tech", "walker_drone"), "main");

    /** Part names of the legs, front left first, going round. */
    static final String[] LEGS = {"leg_front_left", "leg_front_right", "leg_back_right", "leg_back_left"};

    /** Hip of each leg on x and z, in pixels from the model's centre line. */
    private static final int[] HIP_X = {6, -6, -6, 6};
    private static final int[] HIP_Z = {-6, -6, 6, 6};

    /**
     * Gait phase of each leg in half turns: diagonal pairs move together, so front left and back
     * right share a phase and the other two are half a cycle behind.
     */
    private static final int[] PHASE = {0, 1, 0, 1};

    /** Walk cycle speed, in hundredths of a radian per unit of limb swing. */
    private static final int STRIDE_HUNDREDTHS = 67;

    /** Greatest leg swing at full walking speed, in degrees. */
    private static final int SWING_DEGREES = 30;

    /** How far the shin bends back at the top of its swing, in degrees. */
    private static final int KNEE_DEGREES = 25;

    /** Hull sway in tenths of a pixel, while walking. */
    private static final int SWAY_TENTHS = 8;

    /** How far a sleeping walker's hull settles, in pixels, and its knees fold, in degrees. */
    private static final int SETTLE_PIXELS = 2;
    private static final int FOLD_DEGREES = 20;

    /** Texture sheet size. */
    static final int SHEET_WIDTH = 64, SHEET_HEIGHT = 64;

    /** thighs and shins are indexed like LEGS. */
    private final ModelPart root, hull, turret, rail, thighs[] = new ModelPart[LEGS.length],
            shins[] = new ModelPart[LEGS.length];

    public WalkerDroneModel(ModelPart root) {
        this.root = root;
        hull = root.m_171324_("hull");
        turret = hull.m_171324_("turret");
        rail = turret.m_171324_("rail");
        // Each shin is reached through its thigh, matching the nesting in createLayer.
        for (int leg = 0; leg < LEGS.length; ++leg) {
            thighs[leg] = root.m_171324_(LEGS[leg]);
            shins[leg] = thighs[leg].m_171324_("shin");
        }
    }

    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();

        // The hull pivot sits 8 pixels down; the ground is at 24, so the hull spans 4 to 11 and
        // the turret sits on it from 0 to 4.
        PartDefinition hull = root.m_171599_("hull", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-7.0F, -4.0F, -8.0F, 14.0F, 7.0F, 16.0F),
                PartPose.m_171419_(0.0F, 8.0F, 0.0F));

        // The turret turns about its own centre on top of the hull.
        PartDefinition turret = hull.m_171599_("turret", CubeListBuilder.m_171558_()
                .m_171514_(0, 23).m_171481_(-4.0F, -4.0F, -4.0F, 8.0F, 4.0F, 8.0F),
                PartPose.m_171419_(0.0F, -4.0F, 0.0F));

        // The rail: two long rails with the coil housing between them, pitching about the front
        // of the turret.
        turret.m_171599_("rail", CubeListBuilder.m_171558_()
                .m_171514_(32, 23).m_171481_(-3.0F, -1.0F, -12.0F, 2.0F, 2.0F, 12.0F)
                .m_171514_(32, 23).m_171481_(1.0F, -1.0F, -12.0F, 2.0F, 2.0F, 12.0F)
                .m_171514_(32, 37).m_171481_(-1.0F, -1.5F, -8.0F, 2.0F, 3.0F, 8.0F),
                PartPose.m_171419_(0.0F, -2.0F, -4.0F));

        // Each leg hangs from a hip under a corner of the hull: the thigh reaches 16, the shin 24.
        for (int leg = 0; leg < LEGS.length; ++leg) {
            PartDefinition thigh = root.m_171599_(LEGS[leg], CubeListBuilder.m_171558_()
                    .m_171514_(0, 37).m_171481_(-2.0F, 0.0F, -2.0F, 4.0F, 6.0F, 4.0F),
                    PartPose.m_171419_(HIP_X[leg], 10.0F, HIP_Z[leg]));
            thigh.m_171599_("shin", CubeListBuilder.m_171558_()
                    .m_171514_(16, 37).m_171481_(-1.5F, 0.0F, -1.5F, 3.0F, 8.0F, 3.0F)
                    .m_171514_(0, 48).m_171481_(-2.5F, 7.0F, -2.5F, 5.0F, 1.0F, 5.0F),
                    PartPose.m_171419_(0.0F, 6.0F, 0.0F));
        }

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

        boolean awake = drone.awake();
        float speed = Math.min(1.0F, limbSwingAmount);
        float cycle = limbSwing * STRIDE_HUNDREDTHS / 100.0F;
        if (awake) {
            for (int leg = 0; leg < LEGS.length; ++leg) {
                // Diagonal pairs swing together; the shin bends back only while its leg swings
                // forward, so the foot lifts on the way forward and plants on the way back.
                float step = Mth.m_14089_(cycle + PHASE[leg] * (float) Math.PI);
                thighs[leg].f_104203_ = step * SWING_DEGREES * speed * 0.017453292F;
                shins[leg].f_104203_ = -Math.max(0.0F, step) * KNEE_DEGREES * speed * 0.017453292F;
            }
            // The hull dips twice a cycle, once for each pair of feet that lands.
            hull.f_104201_ += Math.abs(Mth.m_14031_(cycle)) * SWAY_TENTHS / 10.0F * speed;
        } else {
            // Asleep, the hull settles and the legs splay their knees out under it.
            hull.f_104201_ += SETTLE_PIXELS;
            for (int leg = 0; leg < LEGS.length; ++leg) {
                thighs[leg].f_104205_ = (HIP_X[leg] > 0 ? -1.0F : 1.0F) * FOLD_DEGREES * 0.017453292F;
            }
        }

        // The turret follows yaw; the rail follows pitch, bounded to -45..45 degrees.
        turret.f_104204_ = netHeadYaw * 0.017453292F;
        rail.f_104203_ = Mth.m_14036_(headPitch, -45.0F, 45.0F) * 0.017453292F;
    }
}
