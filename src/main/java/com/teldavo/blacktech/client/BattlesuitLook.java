/*
 * Builds the battlesuit's armour models on the client and chooses, for each worn stack, which
 * model renders and which of its extra parts show. createLayer and createLineLayer define the
 * layers. bake turns the registered layers into four shared HumanoidModel instances and indexes
 * their toggleable parts by name. Rendering asks armour or modelFor for a model, which bakes on
 * first use, and then dress or dressLine rewrites the visibility of every indexed part for the
 * stack about to be drawn. The models are shared static state, so their visibility only holds for
 * the latest dress call.
 */
package com.teldavo.blacktech.client;

import com.teldavo.blacktech.content.BattlesuitArmorItem;
import com.teldavo.blacktech.content.BattlesuitRules;
import com.teldavo.blacktech.content.SuitLineRules;
import com.teldavo.blacktech.content.SuitRules;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidArmorModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.LayerDefinitions;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

/**
 * Client look of the battlesuit. The grade model adds named plates on top of
 * vanilla's outer armour cubes and shows or hides them per grade; the lineage
 * models do the same per line. Leggings use vanilla's inner armour model.
 */
public final class BattlesuitLook {
    private BattlesuitLook() {}

    /**
     * createLayer defines this layer and bake looks up the same location, so the two must stay
     * registered together.
     */
    public static final ModelLayerLocation OUTER = new ModelLayerLocation(
            new ResourceLocation("teldavo_black_tech", "battlesuit"), "outer");
    /** The plates' own sheet — a full armour sheet of the standard dimensions. */
    public static final int SHEET_WIDTH = 64;
    /**
     * createLayer passes both sizes as the sheet size, so every plate's box must fit inside 64×64.
     * For example, back at (48, 40) with a 6×9×2 box spans u 48–64 and v 40–51.
     */
    public static final int SHEET_HEIGHT = 64;

    // The lineage silhouettes share one 128×64 sheet and are dressed by
    // toggling named parts, like the grades.
    /** Lineage layer on vanilla's outer armour deformation. */
    public static final ModelLayerLocation LINE = new ModelLayerLocation(
            new ResourceLocation("teldavo_black_tech", "battlesuit_line"), "outer");
    /** Sleek lineage layer, its base cubes inflated by {@link #SLEEK_FIT}. */
    public static final ModelLayerLocation LINE_SLEEK = new ModelLayerLocation(
            new ResourceLocation("teldavo_black_tech", "battlesuit_line"), "sleek");
    /**
     * LINE and LINE_SLEEK share one resource location and differ only by layer name, and both use
     * these sizes. For example, skirt at (90, 0) with an 11×4×7 box reaches u 126, which needs the
     * double-width sheet.
     */
    public static final int LINE_SHEET_WIDTH = 128;
    public static final int LINE_SHEET_HEIGHT = 64;

    /** Cube deformation of the sleek lineage layer. */
    public static final float SLEEK_FIT = 0.6f;

    /**
     * These stay null until bake runs. outer(), inner() and lineModel call bake when they find
     * their field null, and bake fills all four fields together.
     */
    private static HumanoidModel<LivingEntity> outer;
    private static HumanoidModel<LivingEntity> inner;
    private static HumanoidModel<LivingEntity> line;
    private static HumanoidModel<LivingEntity> lineSleek;
    /**
     * Each array holds one part or a right/left pair, so one key toggles both sides. dress and
     * dressLine change visibility only through these maps, so a part left out of them keeps
     * whatever visibility it last had.
     */
    private static final Map<String, ModelPart[]> LINE_PARTS = new HashMap<>();
    private static final Map<String, ModelPart[]> SLEEK_PARTS = new HashMap<>();
    private static final Map<String, ModelPart[]> PARTS = new HashMap<>();

    /**
     * Starts from the armour mesh at the outer deformation so the base head, body, arm and leg
     * cubes stay, then hangs the grade plates on those bones as named children. The child names
     * here must match the lookups in bake exactly.
     */
    public static LayerDefinition createLayer() {
        MeshDefinition mesh = HumanoidArmorModel.m_269566_(LayerDefinitions.f_171106_);
        PartDefinition root = mesh.m_171576_();
        PartDefinition head = root.m_171597_("head");
        PartDefinition body = root.m_171597_("body");
        PartDefinition rightArm = root.m_171597_("right_arm");
        PartDefinition leftArm = root.m_171597_("left_arm");
        PartDefinition rightLeg = root.m_171597_("right_leg");
        PartDefinition leftLeg = root.m_171597_("left_leg");

        // Crests and horns are children of the head, so they follow its rotation. The two horns
        // differ only in the sign of their x offset and z tilt, which makes them a symmetric pair.
        head.m_171599_("crest_a", CubeListBuilder.m_171558_()
                        .m_171514_(0, 32).m_171481_(-0.5f, -12f, -4f, 1, 3, 9),
                PartPose.f_171404_);
        head.m_171599_("crest_b", CubeListBuilder.m_171558_()
                        .m_171514_(20, 32).m_171481_(-0.5f, -15f, 0f, 1, 3, 5),
                PartPose.f_171404_);
        head.m_171599_("horn_right", CubeListBuilder.m_171558_()
                        .m_171514_(32, 32).m_171481_(-0.5f, -5f, -0.5f, 1, 5, 1),
                PartPose.m_171423_(-5f, -6f, -1f, -0.35f, 0f, -0.45f));
        head.m_171599_("horn_left", CubeListBuilder.m_171558_()
                        .m_171514_(32, 32).m_171480_()
                        .m_171481_(-0.5f, -5f, -0.5f, 1, 5, 1),
                PartPose.m_171423_(5f, -6f, -1f, -0.35f, 0f, 0.45f));

        body.m_171599_("core", CubeListBuilder.m_171558_()
                        .m_171514_(36, 32).m_171481_(-2f, 3f, -4f, 4, 4, 1),
                PartPose.f_171404_);
        body.m_171599_("core_frame", CubeListBuilder.m_171558_()
                        .m_171514_(46, 32).m_171481_(-3f, 2f, -3.5f, 6, 6, 1),
                PartPose.f_171404_);
        body.m_171599_("back", CubeListBuilder.m_171558_()
                        .m_171514_(48, 40).m_171481_(-3f, 1f, 3f, 6, 9, 2),
                PartPose.f_171404_);

        // out is the outward sign: −1 builds the right arm's parts and 1 builds the left arm's
        // mirrored copies.
        arm(rightArm, -1, "right", false);
        arm(leftArm, 1, "left", true);

        rightLeg.m_171599_("heel_right", CubeListBuilder.m_171558_()
                        .m_171514_(0, 54).m_171481_(-1.5f, 9f, 2.5f, 3, 2, 2),
                PartPose.f_171404_);
        leftLeg.m_171599_("heel_left", CubeListBuilder.m_171558_()
                        .m_171514_(0, 54).m_171480_()
                        .m_171481_(-1.5f, 9f, 2.5f, 3, 2, 2),
                PartPose.f_171404_);

        return LayerDefinition.m_171565_(mesh, SHEET_WIDTH, SHEET_HEIGHT);
    }

    /**
     * Adds a pauldron and three fins to one arm, with x as a 2-unit offset toward the outside. For
     * the right arm (out −1, x −2) the pauldron starts at −2.5 + (−1) = −3.5 and spans to 1.5, and
     * fin_a pivots at −2 − 1.5 = −3.5 with tilt −0.3. The left arm (out 1, x 2) gets −1.5 to 3.5,
     * 3.5 and 0.3, the mirror image.
     */
    private static void arm(PartDefinition arm, float out, String side, boolean mirror) {
        float x = out < 0 ? -2f : 2f;
        arm.m_171599_("pauldron_" + side, CubeListBuilder.m_171558_()
                        .m_171514_(0, 44).m_171555_(mirror)
                        .m_171481_(-2.5f + x * 0.5f, -3.8f, -3.5f, 5, 2, 7),
                PartPose.f_171404_);
        // The three fins share a pivot height but differ in length, depth and tilt. fin_c splays
        // least (out × 0.15), then fin_a (out × 0.3), then fin_b (out × 0.55), so they fan
        // outward.
        arm.m_171599_("fin_a_" + side, CubeListBuilder.m_171558_()
                        .m_171514_(24, 44).m_171555_(mirror)
                        .m_171481_(-0.5f, -6f, -1.5f, 1, 6, 3),
                PartPose.m_171423_(x + out * 1.5f, -3.5f, 0f, 0f, 0f, out * 0.3f));
        arm.m_171599_("fin_b_" + side, CubeListBuilder.m_171558_()
                        .m_171514_(32, 44).m_171555_(mirror)
                        .m_171481_(-0.5f, -5f, -1.5f, 1, 5, 3),
                PartPose.m_171423_(x + out * 1.5f, -3.5f, 1.5f, -0.45f, 0f, out * 0.55f));
        arm.m_171599_("fin_c_" + side, CubeListBuilder.m_171558_()
                        .m_171514_(40, 44).m_171555_(mirror)
                        .m_171481_(-0.5f, -7f, -1.5f, 1, 7, 3),
                PartPose.m_171423_(x + out * 1.0f, -3.5f, -1.5f, 0.3f, 0f, out * 0.15f));
    }

    /**
     * The lineage sheet: vanilla's armour cubes plus every lineage part as a
     * named child. {@code sleek} inflates the base cubes by {@link #SLEEK_FIT}.
     */
    public static LayerDefinition createLineLayer(boolean sleek) {
        // sleek swaps the base deformation for SLEEK_FIT. Only the base cubes change, because
        // every child below is built without deformation, so the lineage parts keep one size on
        // either base.
        MeshDefinition mesh = HumanoidArmorModel.m_269566_(
                sleek ? new CubeDeformation(SLEEK_FIT)
                        : LayerDefinitions.f_171106_);
        PartDefinition root = mesh.m_171576_();
        PartDefinition head = root.m_171597_("head");
        PartDefinition body = root.m_171597_("body");

        // Every lineage part of every line is built into both layers. Which line shows which part
        // is decided later, by dressLine through SuitLineRules.wears.
        head.m_171599_("visor", CubeListBuilder.m_171558_()
                        .m_171514_(64, 21).m_171481_(-4.5f, -5.5f, -5.6f, 9, 2, 1),
                PartPose.f_171404_);
        head.m_171599_("antenna", CubeListBuilder.m_171558_()
                        .m_171514_(118, 17).m_171481_(-0.5f, -6f, -0.5f, 1, 6, 1),
                PartPose.m_171423_(4.6f, -7f, 0.5f, -0.25f, 0f, 0.3f));
        head.m_171599_("headpiece", CubeListBuilder.m_171558_()
                        .m_171514_(108, 11).m_171481_(-4f, -11f, -3f, 8, 3, 2),
                PartPose.f_171404_);
        head.m_171599_("tiara", CubeListBuilder.m_171558_()
                        .m_171514_(64, 24).m_171481_(-2.5f, -10f, -5.4f, 5, 3, 1),
                PartPose.f_171404_);
        head.m_171599_("crest_wing_right", CubeListBuilder.m_171558_()
                        .m_171514_(28, 32).m_171481_(-0.5f, -4f, 0f, 1, 4, 4),
                PartPose.m_171423_(-5.2f, -5f, -1f, -0.35f, 0f, -0.45f));
        head.m_171599_("crest_wing_left", CubeListBuilder.m_171558_()
                        .m_171514_(28, 32).m_171480_()
                        .m_171481_(-0.5f, -4f, 0f, 1, 4, 4),
                PartPose.m_171423_(5.2f, -5f, -1f, -0.35f, 0f, 0.45f));
        head.m_171599_("bevor", CubeListBuilder.m_171558_()
                        .m_171514_(86, 11).m_171481_(-4.5f, -3.5f, -5.9f, 9, 4, 2),
                PartPose.f_171404_);
        head.m_171599_("guan", CubeListBuilder.m_171558_()
                        .m_171514_(76, 24).m_171481_(-1f, -12f, -0.5f, 2, 3, 3),
                PartPose.f_171404_);

        body.m_171599_("apron", CubeListBuilder.m_171558_()
                        .m_171514_(86, 17).m_171481_(-3.5f, 11f, -3.7f, 7, 7, 1),
                PartPose.f_171404_);
        body.m_171599_("skirt", CubeListBuilder.m_171558_()
                        .m_171514_(90, 0).m_171481_(-5.5f, 10f, -3.5f, 11, 4, 7),
                PartPose.f_171404_);
        body.m_171599_("siege_plate", CubeListBuilder.m_171558_()
                        .m_171514_(64, 11).m_171481_(-4.5f, 1f, -4.4f, 9, 8, 2),
                PartPose.f_171404_);
        body.m_171599_("scabbard", CubeListBuilder.m_171558_()
                        .m_171514_(38, 32).m_171481_(-1f, -7f, 0f, 2, 14, 1),
                PartPose.m_171423_(0f, 6f, 3.2f, 0f, 0f, 0.6f));
        body.m_171599_("wing_mount", CubeListBuilder.m_171558_()
                        .m_171514_(102, 17).m_171481_(-3f, 1f, 3f, 6, 4, 2),
                PartPose.f_171404_);

        // Arm and leg pairs mirror their right copy across the limb. For example,
        // bracer_blade_right starts at x −5 and bracer_blade_left starts at 4, each 1 wide.
        var rightArm = root.m_171597_("right_arm");
        var leftArm = root.m_171597_("left_arm");
        rightArm.m_171599_("cuff_right", CubeListBuilder.m_171558_()
                        .m_171514_(0, 32).m_171481_(-4.5f, 7f, -3.5f, 7, 2, 7),
                PartPose.f_171404_);
        leftArm.m_171599_("cuff_left", CubeListBuilder.m_171558_()
                        .m_171514_(0, 32).m_171480_()
                        .m_171481_(-2.5f, 7f, -3.5f, 7, 2, 7),
                PartPose.f_171404_);
        rightArm.m_171599_("siege_pauldron_right", CubeListBuilder.m_171558_()
                        .m_171514_(64, 0).m_171481_(-4.8f, -4f, -3.5f, 6, 4, 7),
                PartPose.f_171404_);
        leftArm.m_171599_("siege_pauldron_left", CubeListBuilder.m_171558_()
                        .m_171514_(64, 0).m_171480_()
                        .m_171481_(-1.2f, -4f, -3.5f, 6, 4, 7),
                PartPose.f_171404_);
        rightArm.m_171599_("bracer_blade_right", CubeListBuilder.m_171558_()
                        .m_171514_(44, 32).m_171481_(-5f, 3f, -1.5f, 1, 6, 3),
                PartPose.f_171404_);
        leftArm.m_171599_("bracer_blade_left", CubeListBuilder.m_171558_()
                        .m_171514_(44, 32).m_171480_()
                        .m_171481_(4f, 3f, -1.5f, 1, 6, 3),
                PartPose.f_171404_);

        var rightLeg = root.m_171597_("right_leg");
        var leftLeg = root.m_171597_("left_leg");
        rightLeg.m_171599_("greave_right", CubeListBuilder.m_171558_()
                        .m_171514_(110, 24).m_171481_(-2.5f, 3f, -3.6f, 5, 4, 1),
                PartPose.f_171404_);
        leftLeg.m_171599_("greave_left", CubeListBuilder.m_171558_()
                        .m_171514_(110, 24).m_171480_()
                        .m_171481_(-2.5f, 3f, -3.6f, 5, 4, 1),
                PartPose.f_171404_);
        rightLeg.m_171599_("leg_fin_right", CubeListBuilder.m_171558_()
                        .m_171514_(102, 23).m_171481_(-3.6f, 7f, -1.5f, 1, 4, 3),
                PartPose.f_171404_);
        leftLeg.m_171599_("leg_fin_left", CubeListBuilder.m_171558_()
                        .m_171514_(102, 23).m_171480_()
                        .m_171481_(2.6f, 7f, -1.5f, 1, 4, 3),
                PartPose.f_171404_);

        return LayerDefinition.m_171565_(mesh, LINE_SHEET_WIDTH, LINE_SHEET_HEIGHT);
    }

    /** Name → the part, or the mirrored pair of parts, it toggles together. */
    private static void lineParts(ModelPart root, Map<String, ModelPart[]> parts) {
        // Clearing first means a rebake replaces every entry with parts of the new root and keeps
        // none from a discarded model.
        parts.clear();
        ModelPart head = root.m_171324_("head");
        ModelPart body = root.m_171324_("body");
        ModelPart rightArm = root.m_171324_("right_arm");
        ModelPart leftArm = root.m_171324_("left_arm");
        ModelPart rightLeg = root.m_171324_("right_leg");
        ModelPart leftLeg = root.m_171324_("left_leg");
        // Single parts are keyed by their own name. Paired parts drop the _right/_left suffix, so
        // the keys passed to SuitLineRules.wears are stems such as crest_wing, cuff, greave and
        // leg_fin.
        for (String n : new String[]{"visor", "antenna", "headpiece", "tiara", "bevor", "guan"}) {
            parts.put(n, new ModelPart[]{head.m_171324_(n)});
        }
        parts.put("crest_wing", new ModelPart[]{
                head.m_171324_("crest_wing_right"), head.m_171324_("crest_wing_left")});
        for (String n : new String[]{"apron", "skirt", "siege_plate", "scabbard", "wing_mount"}) {
            parts.put(n, new ModelPart[]{body.m_171324_(n)});
        }
        for (String n : new String[]{"cuff", "siege_pauldron", "bracer_blade"}) {
            parts.put(n, new ModelPart[]{
                    rightArm.m_171324_(n + "_right"), leftArm.m_171324_(n + "_left")});
        }
        for (String n : new String[]{"greave", "leg_fin"}) {
            parts.put(n, new ModelPart[]{
                    rightLeg.m_171324_(n + "_right"), leftLeg.m_171324_(n + "_left")});
        }
    }

    /**
     * Bakes the three suit layers and the vanilla inner armour layer into new models and rebuilds
     * all three part indexes. Calling it again replaces every model, so a model handed out earlier
     * stops matching the identity checks in dress and dressLine.
     */
    public static void bake(EntityModelSet models) {
        ModelPart root = models.m_171103_(OUTER);
        outer = new HumanoidModel<>(root);
        inner = new HumanoidModel<>(models.m_171103_(ModelLayers.f_171164_));
        PARTS.clear();
        ModelPart head = root.m_171324_("head");
        ModelPart body = root.m_171324_("body");
        ModelPart rightArm = root.m_171324_("right_arm");
        ModelPart leftArm = root.m_171324_("left_arm");
        // The keys follow the plate names from createLayer, with each pair keyed by its shared
        // stem (horn, pauldron, fin_a, heel). These are the names SuitRules.wears is asked about.
        PARTS.put("crest_a", new ModelPart[]{head.m_171324_("crest_a")});
        PARTS.put("crest_b", new ModelPart[]{head.m_171324_("crest_b")});
        PARTS.put("horn", new ModelPart[]{
                head.m_171324_("horn_right"), head.m_171324_("horn_left")});
        PARTS.put("core", new ModelPart[]{body.m_171324_("core")});
        PARTS.put("core_frame", new ModelPart[]{body.m_171324_("core_frame")});
        PARTS.put("back", new ModelPart[]{body.m_171324_("back")});
        PARTS.put("pauldron", new ModelPart[]{
                rightArm.m_171324_("pauldron_right"), leftArm.m_171324_("pauldron_left")});
        for (String fin : new String[]{"fin_a", "fin_b", "fin_c"}) {
            PARTS.put(fin, new ModelPart[]{
                    rightArm.m_171324_(fin + "_right"), leftArm.m_171324_(fin + "_left")});
        }
        PARTS.put("heel", new ModelPart[]{
                root.m_171324_("right_leg").m_171324_("heel_right"),
                root.m_171324_("left_leg").m_171324_("heel_left")});
        ModelPart lineRoot = models.m_171103_(LINE);
        line = new HumanoidModel<>(lineRoot);
        lineParts(lineRoot, LINE_PARTS);
        ModelPart sleekRoot = models.m_171103_(LINE_SLEEK);
        lineSleek = new HumanoidModel<>(sleekRoot);
        lineParts(sleekRoot, SLEEK_PARTS);
    }

    /** The lineage model a line uses: the sleek one or the regular one. */
    public static HumanoidModel<LivingEntity> lineModel(int line) {
        // Only the line field is checked, but bake sets the sleek model in the same call.
        if (BattlesuitLook.line == null) bake(Minecraft.m_91087_().m_167973_());
        return SuitLineRules.sleek(line) ? lineSleek : BattlesuitLook.line;
    }

    /** Shows the parts the line wears, hides the rest. */
    public static void dressLine(HumanoidModel<LivingEntity> model, int line) {
        // The model is matched by identity, so a model from an earlier bake, or any other model,
        // is left unchanged.
        var parts = model == lineSleek ? SLEEK_PARTS : model == BattlesuitLook.line ? LINE_PARTS : null;
        if (parts == null) return;
        for (var e : parts.entrySet()) {
            // Every indexed part is rewritten on each call, so nothing shown for the previous
            // stack's line stays visible.
            boolean worn = SuitLineRules.wears(line, e.getKey());
            for (ModelPart p : e.getValue()) p.f_104207_ = worn;
        }
    }

    /** The look to render for a piece — the lineage model for a lined piece, else the grade model. */
    public static HumanoidModel<LivingEntity> modelFor(ItemStack stack, EquipmentSlot slot) {
        // Leggings always get the shared inner model, undressed, whatever their line or grade.
        if (slot == EquipmentSlot.LEGS) return inner();
        // A line, when present (≥ 0), takes priority over the grade.
        int line = BattlesuitArmorItem.lineOf(stack);
        if (line >= 0) {
            HumanoidModel<LivingEntity> model = lineModel(line);
            dressLine(model, line);
            return model;
        }
        HumanoidModel<LivingEntity> model = outer();
        // A negative grade is drawn as grade 0: gradeOf −1 gives max(0, −1) = 0.
        dress(model, Math.max(0, BattlesuitArmorItem.gradeOf(stack)));
        return model;
    }

    public static HumanoidModel<LivingEntity> outer() {
        if (outer == null) bake(Minecraft.m_91087_().m_167973_());
        return outer;
    }

    public static HumanoidModel<LivingEntity> inner() {
        if (inner == null) bake(Minecraft.m_91087_().m_167973_());
        return inner;
    }

    /** Shows the plates the worn grade has, hides the rest. */
    public static void dress(HumanoidModel<LivingEntity> model, int grade) {
        // Only the currently baked grade model has its parts indexed in PARTS, so any other model
        // is returned untouched.
        if (model != outer) return;
        for (var e : PARTS.entrySet()) {
            boolean worn = SuitRules.wears(grade, e.getKey());
            for (ModelPart p : e.getValue()) p.f_104207_ = worn;
        }
    }

    /**
     * Every call to the armour model hook goes to armour, so the rules there decide whether the
     * suit model replaces the original.
     */
    public static final IClientItemExtensions EXTENSIONS = new IClientItemExtensions() {
        @Override
        public HumanoidModel<?> getHumanoidArmorModel(LivingEntity entity,
                ItemStack stack, EquipmentSlot slot, HumanoidModel<?> original) {
            return BattlesuitLook.armour(entity, stack, slot, original);
        }
    };

    /** The suit's own model for graded non-leg pieces, otherwise the original. */
    public static HumanoidModel<?> armour(LivingEntity entity, ItemStack stack, EquipmentSlot slot,
            HumanoidModel<?> original) {
        // A negative grade or the legs slot falls back to the original, so through this path
        // leggings never reach the inner model that modelFor would give them. A graded piece with
        // a line still reaches the lineage branch.
        int grade = BattlesuitArmorItem.gradeOf(stack);
        if (grade >= 0 && slot != EquipmentSlot.LEGS) {
            return modelFor(stack, slot);
        }
        return original;
    }

    /** Glow overlay of a grade for a slot. */
    public static ResourceLocation glow(int grade, EquipmentSlot slot) {
        // The grade is clamped before it indexes GRADES. The legs slot picks the layer 2 glow and
        // every other slot picks layer 1.
        return new ResourceLocation("teldavo_black_tech", "textures/models/armor/battlesuit_"
                + BattlesuitRules.GRADES[BattlesuitRules.clampGrade(grade)]
                + (slot == EquipmentSlot.LEGS ? "_layer_2_glow.png" : "_layer_1_glow.png"));
    }

    /**
     * The glow the suit's overlay layer should carry — lineage glow for a
     * piece with a line, grade glow otherwise.
     */
    public static ResourceLocation glowOf(ItemStack stack, EquipmentSlot slot) {
        int line = BattlesuitArmorItem.lineOf(stack);
        // Without a line this matches glow for the grade. With a line, the line must be a valid
        // index into LINES, because it is used unclamped.
        if (line < 0) return glow(BattlesuitArmorItem.gradeOf(stack), slot);
        return new ResourceLocation("teldavo_black_tech",
                "textures/models/armor/battlesuit_" + SuitLineRules.LINES[line]
                        + (slot == EquipmentSlot.LEGS ? "_layer_2_glow.png" : "_layer_1_glow.png"));
    }

    /** The wing texture of a line. */
    public static ResourceLocation wing(int line) {
        // line must be a valid index into LINES. Unlike the grade helpers, it is not clamped.
        return new ResourceLocation("teldavo_black_tech",
                "textures/models/armor/battlesuit_" + SuitLineRules.LINES[line] + "_wing.png");
    }

    /** The halo texture of a grade. */
    public static ResourceLocation halo(int grade) {
        // The grade is clamped before indexing, and one halo texture serves every slot.
        return new ResourceLocation("teldavo_black_tech", "textures/models/armor/battlesuit_"
                + BattlesuitRules.GRADES[BattlesuitRules.clampGrade(grade)] + "_halo.png");
    }
}
