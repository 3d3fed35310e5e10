/*
 * Draws a battlesuit bay's moving parts each frame, from the block entity of the bay's lower half
 * only. The render method reads the machine state, grade and game time, and asks BayOpeningRules
 * to turn the open and shut times into four stage fractions: glass, lift, slide and plates. Those
 * fractions go to helpers that emit lamps, clamps, rails, the carriage, the suit on its mannequin,
 * and the glass leaves. All geometry is given in block pixels and turned to the bay's facing once,
 * so every helper draws as if the bay faced one way. Every helper ends in box, quad and vertex,
 * which write lit, textured quads into the buffers.
 */
package com.teldavo.blacktech.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.teldavo.blacktech.config.SuitLookConfig;
import com.teldavo.blacktech.content.BattlesuitArmorItem;
import com.teldavo.blacktech.content.BattlesuitBayBlock;
import com.teldavo.blacktech.content.BattlesuitBayBlockEntity;
import com.teldavo.blacktech.content.BayOpeningRules;
import com.teldavo.blacktech.content.EnergyLineRules;
import com.teldavo.blacktech.content.MachineBlock;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Draws the battlesuit bay from its lower block: the frame lights, the edge
 * clamps, the side rails, the carriage with the stored suit, and the glass doors.
 */
public class BattlesuitBayRenderer
        implements net.minecraft.client.renderer.blockentity.BlockEntityRenderer<BattlesuitBayBlockEntity> {

    /**
     * Takes nothing from the context; each frame reads everything it needs from the block entity
     * and SuitLookConfig.
     */
    public BattlesuitBayRenderer(net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider.Context c) {
    }

    /** Scale the suits are drawn at. */
    private static final float MANNEQUIN = 0.70F;

    /** Height of the plinth the suits stand on, in blocks. */
    private static final float PLINTH = 0.25F;

    /** Lights on the chase. */
    private static final int LIGHTS = 6;
    /** Ticks for one pass of the chase. */
    private static final int CHASE_TICKS = 20;

    /** Floor of a light's brightness — dim but never out. */
    private static final float DIM = 0.20F;

    /** Heights of the edge clamps, in pixels. */
    private static final float[] CLAMP_Y = { 17.0F, 8.0F };
    /** How far a clamp reaches in, in pixels, when released and when shut. */
    private static final float OPEN_REACH = 1.0F;
    /**
     * clamps() blends between the two reaches by the shut fraction: 1 pixel at zero, 3.5 pixels
     * fully shut.
     */
    private static final float SHUT_REACH = 3.5F;

    /** Mannequin slots, in the order the mannequin holds them. */
    private static final EquipmentSlot[] SLOTS = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET
    };

    /** Texture name prefixes per machine grade, base grade first. */
    private static final String[] GRADE_WORDS = { "", "mid_", "high_", "supreme_", "immortal_" };

    /** The light's place in the frame's own texture, in pixels. */
    private static final float LAMP_U = 7.5F,
            LAMP_V = 1.5F;

    /** Hinge line on each side and leaf size, in pixels. */
    private static final float GLASS_HINGE_WEST = 2.0F,
            GLASS_HINGE_EAST = 14.0F;
    /**
     * Each leaf runs from its hinge toward the middle, the west one from 2 to 8 pixels and the
     * east one from 14 back to 8, so shut they meet on the centre line.
     */
    private static final float GLASS_LEAF = 6.0F;
    /** The leaf's vertical extent, in pixels. */
    private static final float GLASS_BOTTOM = 3.0F;
    /**
     * The leaf spans 3 to 29 pixels, past the lower block into the upper one; glass() splits it at
     * 16 so each half maps onto a whole tile.
     */
    private static final float GLASS_TOP = 29.0F;
    /**
     * GLASS_Z is how far the hinges sit in from the front and GLASS_HALF is half the pane's
     * thickness; the two faces are drawn that far either side of the hinge plane.
     */
    private static final float GLASS_Z = 0.75F,
            GLASS_HALF = 0.25F;

    /** Rail heights, in pixels; the rails draw back as the glass opens. */
    private static final float[] RAIL_Y = { 8.0F, 22.0F };
    /**
     * A rail runs along z from RAIL_FRONT to RAIL_BACK; rail() moves only its front end back, so
     * at full draw-back its length reaches zero and it is skipped.
     */
    private static final float RAIL_FRONT = 2.0F,
            RAIL_BACK = 14.0F;
    /**
     * The cradle is an 8 by 8 pixel slab, from 4 to 12 on x and z and one pixel thick, with its
     * bottom 3 pixels up before any lift.
     */
    private static final float CRADLE_FROM = 4.0F,
            CRADLE_TO = 12.0F,
            CRADLE_BOTTOM = 3.0F;
    /** Bottom of the arm that carries the suit and slides it out. */
    private static final float ARM_BOTTOM = 2.0F;

    /**
     * Applied after the mannequin scale and flip, so at full open the helmet rises 3 × 0.70 = 2.1
     * block pixels, and halfway through the plates stage it rises half that.
     */
    private static final float HELM_LIFT = 3.0F;

    /** Chest leaves opening angle, in degrees, at {@code open == 1}. */
    private static final float LEAVES_SWING = 70.0F;
    /** Where the chest leaves live in the skin texture, in texels. */
    private static final float CHEST_U = 20.0F,
            CHEST_V = 20.0F;
    private static final float CHEST_FRONT = 3.05F;
    /** Door swing on the arms and legs, in degrees at {@code open == 1}. */
    private static final float LIMB_SWING = 80.0F;
    /** Where the arm and leg panels start in the skin texture, in texels. */
    private static final float ARM_U = 40.0F,
            LEG_U = 0.0F,
            LIMB_V = 16.0F;
    /** Limb panel width and length, in pixels. */
    private static final float LIMB_SIDE = 4.0F,
            LIMB_LENGTH = 12.0F;

    /**
     * Draws the whole bay for one frame. The lower-half check comes first, so the upper block
     * draws nothing and the bay is never drawn twice. It then works out the grade, the clamp shut
     * fraction and the stage fractions, and turns the pose to the bay's facing. The helpers are
     * called so that only the cradle and suit sit inside the carriage's own pose, while the lamps,
     * clamps, rails and glass stay fixed to the frame.
     */
    @Override
    public void m_6922_(BattlesuitBayBlockEntity be, float partialTick,
                        PoseStack pose, MultiBufferSource buffers,
                        int light, int overlay) {
        BlockState state = be.m_58900_();
        // Only the lower half of the bay draws.
        if (!(state.m_60734_() instanceof BattlesuitBayBlock) || !BattlesuitBayBlock.lower(state))
            return;
        // working drives both the lamp chase and how far the clamps shut.
        boolean working = MachineBlock.working(state);
        // With no level attached the time is 0, so the chase and glow sit at their tick-0 state
        // instead of failing.
        long gametime = be.m_58904_() == null ? 0L : be.m_58904_().m_46467_();

        // The frame and glass art follow the grade fitted to the machine.
        int grade = Math.max(0, Math.min(GRADE_WORDS.length - 1, be.machineGrade()));
        // The grade is clamped to the range of GRADE_WORDS: a machineGrade of 7 uses the last
        // prefix and -1 the base art, so sprite() never indexes out of range.
        TextureAtlasSprite bodySprite = sprite(grade, "battlesuit_bay_upper");
        TextureAtlasSprite glassSprite = sprite(grade, "battlesuit_bay_front");

        // How far the clamps are shut.
        float open = be.clamps(working);

        // Where the opening sequence has got to, split into its glass, lift,
        // slide and plates stages.
        int glassTicks = SuitLookConfig.bayGlassTicks();
        int liftTicks = SuitLookConfig.bayLiftTicks();
        int slideTicks = SuitLookConfig.baySlideTicks();
        int platesTicks = SuitLookConfig.bayPlatesTicks();
        // offered turns the open flag, the open and shut times and the current time into how far
        // the sequence has run, given the total of all four stage lengths.
        double elapsed = BayOpeningRules.offered(be.isOpen(), be.openAt(), be.shutAt(), gametime,
                partialTick, BayOpeningRules.total(glassTicks, liftTicks, slideTicks, platesTicks));
        // stage[0] swings the glass and draws the rails back, stage[1] lifts the carriage and
        // retracts the clamps, stage[2] slides the carriage out, and stage[3] opens the suit's
        // panels.
        float[] stage = BayOpeningRules.stages(elapsed, glassTicks, liftTicks, slideTicks, platesTicks);

        // offerSide picks the slide direction through stepX and stepZ, and which rails draw back.
        int side = be.offerSide();
        // Carriage lift and slide, in pixels.
        float liftOut = stage[1] * SuitLookConfig.bayLift() * 16.0F / 100.0F;
        // The config values are in hundredths of a block: a stage fraction of 0.5 with a config
        // value of 50 gives 0.5 × 50 × 16 / 100 = 4 pixels.
        float slideOut = stage[2] * SuitLookConfig.baySlide() * 16.0F / 100.0F;

        // Turned about the block centre to the bay's facing; everything inside is drawn against that.
        pose.m_85836_();
        // Moving to the block centre before the turn and back after it makes the turn happen about
        // the bay's vertical centre line rather than its corner.
        pose.m_252880_(0.5F, 0.0F, 0.5F);
        Direction facing = state.m_61143_(BattlesuitBayBlock.FACING);
        // The angle is the facing's own angle plus 180, kept under 360 and negated; everything
        // drawn after this is in the bay's frame, with its front at low z.
        pose.m_252781_(Axis.f_252436_.m_252977_(-((facing.m_122435_() + 180.0F) % 360)));
        pose.m_252880_(-0.5F, 0.0F, -0.5F);

        // One buffer shared by every frame-textured box: clamps, rails, carriage and cradle.
        VertexConsumer cut = buffers.m_6299_(Sheets.m_110790_());

        // The lamps take the raw buffers because they use their own render type and a fixed light.
        lights(be, pose, buffers, working, gametime, partialTick);
        // The clamps shrink as stage[1] runs, so they let go as the carriage starts to lift.
        clamps(pose, cut, bodySprite, light, open, stage[1]);
        // A rail draws back with the glass only on the sides that railsDrawBack names for this
        // offer side; any other rail keeps its full length, with back 0.
        rails(pose, cut, bodySprite, light, BayOpeningRules.railsDrawBack(side, 1) ? stage[0] : 0.0F,
                BayOpeningRules.railsDrawBack(side, 2) ? stage[0] : 0.0F);
        // One carriage under the suit, reaching out to where the suit is offered.
        arm(pose, cut, bodySprite, light, side, liftOut, slideOut);

        // A second pose level, so the carriage offset applies only to the cradle and suit and is
        // undone before the glass is drawn.
        pose.m_85836_();
        // The cradle and the suit ride along with the carriage.
        pose.m_252880_(BayOpeningRules.stepX(side) * slideOut / 16.0F, liftOut / 16.0F,
                BayOpeningRules.stepZ(side) * slideOut / 16.0F);
        // The cradle is drawn at its rest place inside the offset pose, so it moves with the
        // carriage.
        box(pose, cut, bodySprite, light, CRADLE_FROM, CRADLE_BOTTOM, CRADLE_FROM, CRADLE_TO, CRADLE_BOTTOM + 1, CRADLE_TO);
        // stage[3] opens the suit's plates, and bayArmsDegrees is how far its arms spread at full
        // open.
        suit(be, pose, buffers, light, gametime, partialTick, stage[3], SuitLookConfig.bayArmsDegrees());
        pose.m_85849_();
        // Outside the carriage's pose so the doors stay put.
        glass(pose, buffers, light, glassSprite, stage[0] * SuitLookConfig.bayGlassDegrees());
        // Closes the facing turn opened at the start, leaving the pose as the caller gave it.
        pose.m_85849_();
    }

    @Override
    public boolean m_5932_(BattlesuitBayBlockEntity be) {
        return true;
    }

    /** A named sprite out of the block atlas. */
    private static TextureAtlasSprite sprite(int grade, String base) {
        // Looks up block/<grade prefix><base> in the mod's namespace on the block atlas; grade 2
        // with battlesuit_bay_front gives block/high_battlesuit_bay_front. The caller must clamp
        // the grade first.
        return Minecraft.m_91087_().m_91258_(InventoryMenu.f_39692_)
                .apply(new ResourceLocation("teldavo_black_tech", "block/" + GRADE_WORDS[grade] + base));
    }

    /**
     * Draws the suit pieces held by the mannequin, their panels swung open by
     * {@code open}, with the energy glow on top.
     */
    private static void suit(BattlesuitBayBlockEntity be, PoseStack pose,
                             MultiBufferSource buffers, int light,
                             long gametime, float partialTick, float open, int armsDegrees) {
        // shownCharge and the position-based seed feed EnergyLineRules.glow, so each piece's glow
        // depends on charge, time, slot index and which bay it is.
        int share = be.shownCharge();
        int seed = (int) be.m_58899_().m_121878_();
        // One spread angle serves all pieces: armsDegrees 30 at open 1 gives about 0.52 radians
        // for the arms and half that for the legs.
        float arm = (float) Math.toRadians(armsDegrees * open);
        // The index i selects both the mannequin slot and the SLOTS entry, so the two must stay in
        // the same order.
        for (int i = 0; i < SLOTS.length; i++) {
            float glow = EnergyLineRules.glow(share, gametime, partialTick, i, seed);

            ItemStack suit = be.mannequin().getStackInSlot(i);
            int tier = BattlesuitArmorItem.gradeOf(suit);
            // A negative grade, or an item that is not battlesuit armour, draws nothing and emits
            // no glow.
            if (tier < 0 || !(suit.m_41720_() instanceof BattlesuitArmorItem item)) continue;
            EquipmentSlot slot = SLOTS[i];
            HumanoidModel<LivingEntity> model = BattlesuitLook.modelFor(suit, slot);
            // standing resets rotations and visibility before every piece, so nothing from an
            // earlier slot carries into this one.
            standing(model, slot);
            // Arms and legs spread out as the bay opens.
            model.f_102811_.f_104205_ = arm;
            // The members of each pair turn opposite ways, so the arms and legs spread out
            // symmetrically.
            model.f_102812_.f_104205_ = -arm;
            model.f_102813_.f_104205_ = arm / 2;
            model.f_102814_.f_104205_ = -arm / 2;

            // Each piece gets its own pose level, so the mannequin transforms and the helmet lift
            // don't build up across the four slots.
            pose.m_85836_();
            // Stand the suit on the plinth, scaled down to fit the bay.
            pose.m_252880_(0.5F, PLINTH, 0.5F);
            pose.m_85841_(MANNEQUIN, MANNEQUIN, MANNEQUIN);
            // Model space is upside down; flip it upright.
            pose.m_85841_(-1.0F, -1.0F, 1.0F);
            // Lift the model so its feet rest on the plinth.
            pose.m_252880_(0.0F, -1.501F, 0.0F);
            // Head only: lift the helmet clear while the bay opens.
            if (slot == EquipmentSlot.HEAD && open > 0)
                pose.m_252880_(0.0F, -HELM_LIFT * open / 16.0F, 0.0F);

            // The armour texture comes from the item itself, called with a null entity and a null
            // type.
            ResourceLocation armour = new ResourceLocation(item.getArmorTexture(suit, null, slot, null));
            // The base armour is drawn with the block's light and no tint; the leaves and plates
            // below reuse the same texture and pose, so they line up with it.
            model.m_7695_(pose, buffers.m_6299_(RenderType.m_110431_(armour)),
                    light, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
            // The chest's front leaves swing open.
            if (slot == EquipmentSlot.CHEST && open > 0)
                leaves(pose, buffers, light, armour, BattlesuitArmorItem.lineOf(suit) >= 0, open);
            // One plate per arm and leg swings open.
            if (open > 0)
                limbs(pose, buffers, light, armour, BattlesuitArmorItem.lineOf(suit) >= 0, model, slot, open);
            // The glow is a second pass of the same model with the glow texture, at the same fixed
            // light the lamps use, tinted grey by glow; a glow of 0 skips it and 1 draws it at
            // full strength.
            if (glow > 0F) {
                model.m_7695_(pose, buffers.m_6299_(RenderType.m_110488_(BattlesuitLook.glowOf(suit, slot))),
                        15728880, OverlayTexture.f_118083_, glow, glow, glow, 1.0F);
            }
            pose.m_85849_();
        }
    }

    /**
     * The chest's front leaves over a dark backing, split in two and swung
     * open by {@code open}.
     *
     * @param lined the skin is the wider 128-texel sheet; otherwise it is 64 a side.
     */
    static void leaves(PoseStack pose, MultiBufferSource buffers, int light,
                       ResourceLocation armour, boolean lined, float open) {
        // Texture coordinates are divided by the sheet width: on a 64-wide sheet the chest cell
        // runs from u 20/64 to 28/64, which is 0.3125 to 0.4375, and on a 128-wide sheet it is
        // half that.
        float atlasW = lined ? 128.0F : 64.0F;
        float atlasH = lined ? 64.0F : 64.0F;
        VertexConsumer vc = buffers.m_6299_(RenderType.m_110431_(armour));
        Matrix4f pm = pose.m_85850_().m_252922_();
        Matrix3f pn = pose.m_85850_().m_252943_();
        // A whisker proud of the layer, so neither face can flicker through it
        float zf = -0.190625F;
        float u0 = CHEST_U / atlasW,
                u1 = (CHEST_U + 8) / atlasW;
        float v0 = CHEST_V / atlasH,
                v1 = (CHEST_V + 12) / atlasH;
        // The backing is drawn at 0.12 brightness with the chest cell's texture, so the gap behind
        // the swung leaves reads as dark rather than empty.
        float shade = 0.12F;
        // The backing spans the chest front's 8 by 12 pixels, x ±0.25 and y 0 to 0.75 in model
        // units, at zf.
        vertex(vc, pm, pn, -0.25F, 0.0F, zf, u0, v0, shade, shade, shade, light, 0, 0, -1);
        vertex(vc, pm, pn, -0.25F, 0.75F, zf, u0, v1, shade, shade, shade, light, 0, 0, -1);
        vertex(vc, pm, pn, 0.25F, 0.75F, zf, u1, v1, shade, shade, shade, light, 0, 0, -1);
        vertex(vc, pm, pn, 0.25F, 0.0F, zf, u1, v0, shade, shade, shade, light, 0, 0, -1);
        // Two half-leaves, hinged at the outer edges and meeting in the middle
        for (int side = -1; side <= 1; side += 2) {
            // For side -1 the hinge moves to x -0.25 and the leaf reaches back +0.25 to the
            // middle; side +1 mirrors that, and the swing angle flips sign so both halves open
            // outward.
            pose.m_85836_();
            // -0.19375 puts the leaves a little further along -z than the backing at -0.190625, so
            // shut they sit just in front of it.
            pose.m_252880_(side * 4.0F / 16.0F, 0.0F, -0.19375F);
            pose.m_252781_(Axis.f_252436_.m_252977_(-side * LEAVES_SWING * open));
            Matrix4f lm = pose.m_85850_().m_252922_();
            Matrix3f ln = pose.m_85850_().m_252943_();
            float inner = -side * 4.0F / 16.0F;
            // The hinge edge takes the cell's outer u and the inner edge its midpoint, so the two
            // halves together show the whole chest cell.
            float uOuter = side < 0 ? u0 : u1;
            float uInner = (u0 + u1) / 2F;
            vertex(vc, lm, ln, 0.0F, 0.0F, 0.0F, uOuter, v0, 1, 1, 1, light, 0, 0, -1);
            vertex(vc, lm, ln, 0.0F, 0.75F, 0.0F, uOuter, v1, 1, 1, 1, light, 0, 0, -1);
            vertex(vc, lm, ln, inner, 0.75F, 0.0F, uInner, v1, 1, 1, 1, light, 0, 0, -1);
            vertex(vc, lm, ln, inner, 0.0F, 0.0F, uInner, v0, 1, 1, 1, light, 0, 0, -1);
            pose.m_85849_();
        }
    }

    /** Picks a limb's cube. Render-thread only, so static is safe. */
    private static final net.minecraft.util.RandomSource BOX = net.minecraft.util.RandomSource.m_216335_(0L);

    /** One plate per arm or leg, read off the posed model so it follows the limb. */
    static void limbs(PoseStack pose, MultiBufferSource buffers, int light,
                      ResourceLocation armour, boolean lined,
                      HumanoidModel<?> second, EquipmentSlot slot, float open) {
        // Only chest and leg pieces get limb plates; head and feet draw none. The limbs are read
        // after suit has set their spread, so the plates follow the pose.
        if (slot == EquipmentSlot.CHEST) {
            plate(pose, buffers, light, armour, lined, second.f_102811_, ARM_U, false, open);
            plate(pose, buffers, light, armour, lined, second.f_102812_, ARM_U, true, open);
        } else if (slot == EquipmentSlot.LEGS) {
            plate(pose, buffers, light, armour, lined, second.f_102813_, LEG_U, false, open);
            plate(pose, buffers, light, armour, lined, second.f_102814_, LEG_U, true, open);
        }
    }

    /**
     * Draws one limb's front plate: a dark backing just off the limb's front face and a lit plate
     * over it, swung about its outer edge by open.
     */
    private static void plate(PoseStack pose, MultiBufferSource buffers, int light,
                              ResourceLocation armour, boolean lined,
                              ModelPart limb, float cellU, boolean leftSide, float open) {
        // Parts left hidden by standing draw no plate.
        if (!limb.f_104207_ || limb.m_171326_()) return;
        float atlasW = lined ? 128.0F : 64.0F;
        float atlasH = lined ? 64.0F : 64.0F;
        // The bounds below come from the part's own cube, so the plate matches the limb's size.
        net.minecraft.client.model.geom.ModelPart.Cube cube = limb.m_233558_(BOX);
        VertexConsumer vc = buffers.m_6299_(RenderType.m_110431_(armour));
        pose.m_85836_();
        // The limb's own transform is applied first, so the cube's local bounds line up with the
        // swung limb.
        limb.m_104299_(pose);
        // The cube's bounds, in blocks.
        float x0 = cube.f_104335_ / 16.0F,
                x1 = cube.f_104338_ / 16.0F;
        float y0 = cube.f_104336_ / 16.0F,
                y1 = cube.f_104339_ / 16.0F;
        // The dark backing just in front of the cube's front face, the plate a little further out.
        float z = (cube.f_104337_ - 0.02F) / 16.0F;
        // The plate sits 0.05 pixel in front of the cube face and the backing 0.02, so the shut
        // plate covers the backing without the two sharing a depth.
        float zGone = (cube.f_104337_ - 0.05F) / 16.0F;
        // The limb's front face in the skin texture.
        float u0 = (cellU + 4) / atlasW,
                u1 = (cellU + 8) / atlasW;
        // u from cellU+4 to cellU+8 and v from 20 to 32 select the limb cell's 4 by 12 front face;
        // for arms, at 40 on a 64-wide sheet, u runs from 0.6875 to 0.75.
        float v0 = 20.0F / atlasH,
                v1 = 32.0F / atlasH;
        // On the left limb the u ends are swapped, so its texture is mirrored against the right
        // one.
        float na = leftSide ? u1 : u0,
                nz = leftSide ? u0 : u1;
        Matrix4f pm = pose.m_85850_().m_252922_();
        Matrix3f pn = pose.m_85850_().m_252943_();
        float shade = 0.12F;
        vertex(vc, pm, pn, x0, y0, z, na, v0, shade, shade, shade, light, 0, 0, -1);
        vertex(vc, pm, pn, x0, y1, z, na, v1, shade, shade, shade, light, 0, 0, -1);
        vertex(vc, pm, pn, x1, y1, z, nz, v1, shade, shade, shade, light, 0, 0, -1);
        vertex(vc, pm, pn, x1, y0, z, nz, v0, shade, shade, shade, light, 0, 0, -1);
        // The plate swings about its outer edge.
        float hinge = leftSide ? x1 : x0;
        // Moving to the hinge, turning and moving back turns the plate about the vertical line
        // through its outer edge; left and right plates turn opposite ways, so both open outward.
        pose.m_252880_(hinge, 0.0F, zGone);
        pose.m_252781_(Axis.f_252436_.m_252977_((leftSide ? -1 : 1) * LIMB_SWING * open));
        pose.m_252880_(-hinge, 0.0F, -zGone);
        Matrix4f lm = pose.m_85850_().m_252922_();
        Matrix3f ln = pose.m_85850_().m_252943_();
        vertex(vc, lm, ln, x0, y0, zGone, na, v0, 1, 1, 1, light, 0, 0, -1);
        vertex(vc, lm, ln, x0, y1, zGone, na, v1, 1, 1, 1, light, 0, 0, -1);
        vertex(vc, lm, ln, x1, y1, zGone, nz, v1, 1, 1, 1, light, 0, 0, -1);
        vertex(vc, lm, ln, x1, y0, zGone, nz, v0, 1, 1, 1, light, 0, 0, -1);
        pose.m_85849_();
    }

    /**
     * The two glass leaves, each hinged at its own side and swung open by
     * {@code angle} degrees, glass from both faces.
     */
    private static void glass(PoseStack pose, MultiBufferSource buffers, int light,
                              TextureAtlasSprite front, float angle) {
        // One buffer on the block atlas serves both leaves; the glass sprite supplies the texture
        // coordinates.
        VertexConsumer pane = buffers.m_6299_(RenderType.m_110473_(InventoryMenu.f_39692_));
        for (int side = 0; side < 2; side++) {
            // Each leaf swings about its own hinge.
            float hinge = side == 0 ? GLASS_HINGE_WEST : GLASS_HINGE_EAST;
            // The west leaf reaches +6 pixels and the east leaf -6, so each leaf spans from its
            // hinge to the centre at 8.
            float out = (side == 0 ? GLASS_LEAF : -GLASS_LEAF) / 16.0F;
            pose.m_85836_();
            // The pose moves to the hinge first so that the turn below happens about it; the two
            // leaves turn opposite ways, so they open outward together.
            pose.m_252880_(hinge / 16.0F, 0.0F, GLASS_Z / 16.0F);
            pose.m_252781_(Axis.f_252436_.m_252977_(side == 0 ? angle : -angle));
            Matrix4f pm = pose.m_85850_().m_252922_();
            Matrix3f pn = pose.m_85850_().m_252943_();
            // u runs from the hinge pixel to pixel 8, from 2 to 8 on the west leaf and 14 to 8 on
            // the east, so across both leaves the sprite runs from 2 to 14 in step with x.
            float uHinge = front.m_118367_(hinge);
            float uOut = front.m_118367_(8.0F);
            float z = GLASS_HALF / 16.0F;
            // Drawn as two halves, each mapped onto its own 16-pixel tile.
            for (int half = 0; half < 2; half++) {
                // Half 0 covers 3 to 16 pixels up and half 1 covers 16 to 29. v counts down from
                // the tile top: the lower half uses v(0) to v(13) and the upper half v(3) to
                // v(16), so each half keeps its part of the tile upright.
                float base = half * 16.0F;
                float bottom = half == 0 ? GLASS_BOTTOM : 16.0F;
                float top = half == 0 ? 16.0F : GLASS_TOP;
                float vTop = front.m_118393_(16.0F - (top - base));
                float vBottom = front.m_118393_(16.0F - (bottom - base));
                float y0 = bottom / 16.0F;
                float y1 = top / 16.0F;
                // front
                vertex(pane, pm, pn, 0.0F, y0, -z, uHinge, vBottom, 1, 1, 1, light, 0, 0, -1);
                vertex(pane, pm, pn, 0.0F, y1, -z, uHinge, vTop, 1, 1, 1, light, 0, 0, -1);
                vertex(pane, pm, pn, out, y1, -z, uOut, vTop, 1, 1, 1, light, 0, 0, -1);
                vertex(pane, pm, pn, out, y0, -z, uOut, vBottom, 1, 1, 1, light, 0, 0, -1);
                // back :wound the other way so the leaf is glass from both sides
                vertex(pane, pm, pn, out, y0, z, uOut, vBottom, 1, 1, 1, light, 0, 0, 1);
                vertex(pane, pm, pn, out, y1, z, uOut, vTop, 1, 1, 1, light, 0, 0, 1);
                vertex(pane, pm, pn, 0.0F, y1, z, uHinge, vTop, 1, 1, 1, light, 0, 0, 1);
                vertex(pane, pm, pn, 0.0F, y0, z, uHinge, vBottom, 1, 1, 1, light, 0, 0, 1);
            }
            pose.m_85849_();
        }
    }

    /** The side rails, drawn back toward the rear by {@code backWest} and {@code backEast}. */
    private static void rails(PoseStack pose, VertexConsumer vc, TextureAtlasSprite spr, int light,
                              float backWest, float backEast) {
        // Each of the two heights gets a west rail at x 0 and an east rail at x 15, each 1 pixel
        // square.
        for (float y : RAIL_Y) {
            rail(pose, vc, spr, light, 0.0F, y, backWest);
            rail(pose, vc, spr, light, 15.0F, y, backEast);
        }
    }

    private static void rail(PoseStack pose, VertexConsumer vc, TextureAtlasSprite spr, int light,
                             float x0, float y0, float back) {
        // back 0 starts the rail at 2, 0.5 starts it at 8, and 1 starts it at 14, where its length
        // is zero and nothing is drawn.
        float z0 = RAIL_FRONT + (RAIL_BACK - RAIL_FRONT) * back;
        if (z0 >= RAIL_BACK) return;
        box(pose, vc, spr, light, x0, y0, z0, x0 + 1, y0 + 1, RAIL_BACK);
    }

    /**
     * The carriage under the suit, lifted and then reaching out.
     *
     * @param side the side the suit is offered on.
     */
    private static void arm(PoseStack pose, VertexConsumer vc, TextureAtlasSprite spr, int light,
                            int side, float liftOut, float slideOut) {
        // Nothing shows until the lift or slide stage has started, so a shut bay has no carriage.
        if (liftOut <= 0.0F && slideOut <= 0.0F) return;
        float bottom = ARM_BOTTOM + liftOut;
        float thick = 1.0F;
        // The spine is 2 pixels wide and 1 thick, runs from the centre back to the rail ends, and
        // rises with liftOut.
        box(pose, vc, spr, light, 7.0F, bottom, 8.0F, 9.0F, bottom + thick, RAIL_BACK);
        // Before the slide there is only the spine.
        if (slideOut <= 0.0F) return;
        // The reach toward the side the suit is offered on.
        int sx = BayOpeningRules.stepX(side), sz = BayOpeningRules.stepZ(side);
        // The reach grows from the centre toward the offer side by slideOut pixels: to x 8 -
        // slideOut for a negative x step, to x 8 + slideOut for a positive one, or to z 8 -
        // slideOut for a negative z step.
        if (sx < 0) {
            box(pose, vc, spr, light, 8.0F - slideOut, bottom, 7.0F, 8.0F, bottom + thick, 9.0F);
        } else if (sx > 0) {
            box(pose, vc, spr, light, 8.0F, bottom, 7.0F, 8.0F + slideOut, bottom + thick, 9.0F);
        } else if (sz < 0) {
            box(pose, vc, spr, light, 7.0F, bottom, 8.0F - slideOut, 9.0F, bottom + thick, 8.0F);
        }
    }

    /** Resets the model to a neutral standing pose and shows only the parts for the slot. */
    static void standing(HumanoidModel<LivingEntity> model, EquipmentSlot slot) {
        for (ModelPart part : new ModelPart[] {
                model.f_102808_, model.f_102809_, model.f_102810_,
                model.f_102811_, model.f_102812_, model.f_102813_, model.f_102814_ }) {
            // All seven parts lose any rotation, so the spread in suit and the limb plates start
            // from the same stance every frame.
            part.f_104203_ = 0.0F;
            part.f_104204_ = 0.0F;
            part.f_104205_ = 0.0F;
        }
        // The model's remaining pose fields are cleared to false and 0 as well.
        model.f_102817_ = false; model.f_102609_ = false; model.f_102610_ = false; model.f_102608_ = 0.0F;
        // This call comes before the switch, and the switch then turns on only the parts for this
        // slot: two for HEAD, three for CHEST and LEGS, and two for FEET.
        model.m_8009_(false);
        switch (slot) {
            case HEAD -> {
                model.f_102808_.f_104207_ = true;
                model.f_102809_.f_104207_ = true;
            }
            case CHEST -> {
                model.f_102810_.f_104207_ = true;
                model.f_102811_.f_104207_ = true;
                model.f_102812_.f_104207_ = true;
            }
            case LEGS -> {
                // LEGS shows the same body part that CHEST shows, so both pieces cover the middle.
                model.f_102810_.f_104207_ = true;
                model.f_102813_.f_104207_ = true;
                model.f_102814_.f_104207_ = true;
            }
            case FEET -> {
                model.f_102813_.f_104207_ = true;
                model.f_102814_.f_104207_ = true;
            }
            default -> {
            }
        }
    }

    /**
     * Edge clamps reaching in from the west and east walls. {@code open} is how
     * far they are shut; they retract as {@code warehouse}, the lift stage, runs.
     */
    private static void clamps(PoseStack pose, VertexConsumer vc, TextureAtlasSprite sprite,
                               int light, float open, float warehouse) {
        // The length is the blend of the two reaches by open, then cut by the lift: open 1 with
        // warehouse 0 gives 3.5 pixels, warehouse 0.6 gives 1.4, and warehouse 1 gives 0.
        float len = (OPEN_REACH + (SHUT_REACH - OPEN_REACH) * open) * (1.0F - warehouse);
        // A length below a hundredth of a pixel is skipped rather than drawn as a flat sliver.
        if (len <= 0.01F) return;

        // Each clamp is 2 pixels tall and 3 deep, from z 6.5 to 9.5, reaching inward from x 2 on
        // the west and x 14 on the east.
        for (float y : CLAMP_Y) {
            // From the west wall.
            box(pose, vc, sprite, light, 2.0F, y, 6.5F, 2.0F + len, y + 2, 9.5F);
            // From the east.
            box(pose, vc, sprite, light, 14.0F - len, y, 6.5F, 14.0F, y + 2, 9.5F);
        }
    }

    /**
     * Draws the six chase lamps along the bay's front. When working, a bright spot runs along them
     * once every CHASE_TICKS ticks and fades over the two lamps behind it; when idle, every lamp
     * stays at 0.2.
     */
    private static void lights(BattlesuitBayBlockEntity be, PoseStack pose, MultiBufferSource buffers,
                               boolean working, long time, float partial) {
        // The lamps belong to the frame, so they follow the grade fitted to it.
        int grade = Math.max(0, Math.min(GRADE_WORDS.length - 1, be.machineGrade()));
        // Uses the sprite with no suffix, unlike the body and the glass, and samples a single
        // texel of it for every lamp.
        TextureAtlasSprite sprite = sprite(grade, "battlesuit_bay");
        VertexConsumer vc = buffers.m_6299_(RenderType.m_110488_(InventoryMenu.f_39692_));
        int rgb = BayLook.colour(be.machineGrade());
        // The grade colour is split into channels from 0 to 1 and then scaled by each lamp's
        // brightness k.
        float cr = ((rgb >> 16) & 0xFF) / 255f, cg = ((rgb >> 8) & 0xFF) / 255f, cb = (rgb & 0xFF) / 255f;
        // chase runs from 0 to just under 6 over each 20 ticks, with partial for smooth motion: at
        // tick 25 with partial 0.5 it is (5 + 0.5) / 20 × 6 = 1.65.
        float chase = ((time % CHASE_TICKS) + partial) / CHASE_TICKS * LIGHTS;
        Matrix4f pm = pose.m_85850_().m_252922_();
        Matrix3f pn = pose.m_85850_().m_252943_();
        float u = sprite.m_118367_(LAMP_U);
        float v = sprite.m_118393_(LAMP_V);
        for (int i = 0; i < LIGHTS; i++) {
            float k = 0.2F;
            if (working) {
                // behind is how far the spot has passed lamp i, wrapped into 0 to 6. At chase
                // 1.65, lamp 1 is 0.65 behind and gets k = 1 - 0.325 = 0.675, while lamp 0 is 1.65
                // behind and lamp 2 is 5.65 behind, so both stay at the 0.2 floor.
                float behind = (chase - i + LIGHTS) % LIGHTS;
                k = Math.max(0.2F, 1.0F - behind / 2.0F);
            }
            // The lamps are one pixel square, at x 3, 5 and so on up to 13, and y 1 to 2, with z
            // just below 0 so they stand in front of the frame face.
            float x0 = (3 + i * 2) / 16.0F, x1 = x0 + 1 / 16.0F;
            float y0 = 1 / 16.0F, y1 = 2 / 16.0F;
            float z = -0.002F;
            lamp(vc, pm, pn, x0, y0, x1, y1, z, u, v, cr * k, cg * k, cb * k);
        }
    }

    /** A fullbright patch standing just off the front, so it reads in the dark. */
    private static void lamp(VertexConsumer vc, Matrix4f pm, Matrix3f pn,
                             float x0, float y0, float x1, float y1, float z,
                             float tu, float tv, float r, float g, float b) {
        // Every corner takes the same texel, so the patch is a flat colour set by the tint, and
        // the fixed light value keeps the block's own light from dimming it.
        vertex(vc, pm, pn, x0, y0, z, tu, tv, r, g, b, 15728880, 0, 0, -1);
        vertex(vc, pm, pn, x0, y1, z, tu, tv, r, g, b, 15728880, 0, 0, -1);
        vertex(vc, pm, pn, x1, y1, z, tu, tv, r, g, b, 15728880, 0, 0, -1);
        vertex(vc, pm, pn, x1, y0, z, tu, tv, r, g, b, 15728880, 0, 0, -1);
    }

    /** A box in block-local pixels, every face mapped onto the same patch of the sprite. */
    private static void box(PoseStack pose, VertexConsumer vc, TextureAtlasSprite sprite, int light,
                            float x0, float y0, float z0, float x1, float y1, float z1) {
        Matrix4f pm = pose.m_85850_().m_252922_();
        Matrix3f pn = pose.m_85850_().m_252943_();
        // Pixels to blocks.
        float ax = x0 / 16F, ay = y0 / 16F, az = z0 / 16F;
        float bx = x1 / 16F, by = y1 / 16F, bz = z1 / 16F;
        // u wraps into the tile; v is counted down from the top so the texture stands upright.
        float across = x0 % 16.0F;
        if (across < 0) across += 16.0F;
        float u0 = sprite.m_118367_(across);
        float u1 = sprite.m_118367_(Math.min(16.0F, across + (x1 - x0)));
        // v starts at 16 - (y1 mod 16) and spans the height: for y 17 to 19, y1 mod 16 is 3, so v
        // runs from 13 to 15; a box taller than the rest of the tile is capped at 16.
        float v0 = sprite.m_118393_(16.0F - y1 % 16.0F);
        float v1 = sprite.m_118393_(Math.min(16.0F, (16.0F - y1 % 16.0F) + (y1 - y0)));
        // The faces are front (-z), back (+z), west, east, top and bottom, each with its outward
        // normal and the same texture patch. Passing u0, v1 then u1, v0 makes quad give the bottom
        // corners the patch's lower texel row, keeping the texture upright.
        quad(vc, pm, pn, light, ax, ay, az, ax, by, az, bx, by, az, bx, ay, az, u0, v1, u1, v0, 0, 0, -1);
        quad(vc, pm, pn, light, bx, ay, bz, bx, by, bz, ax, by, bz, ax, ay, bz, u0, v1, u1, v0, 0, 0, 1);
        quad(vc, pm, pn, light, ax, ay, bz, ax, by, bz, ax, by, az, ax, ay, az, u0, v1, u1, v0, -1, 0, 0);
        quad(vc, pm, pn, light, bx, ay, az, bx, by, az, bx, by, bz, bx, ay, bz, u0, v1, u1, v0, 1, 0, 0);
        quad(vc, pm, pn, light, ax, by, az, ax, by, bz, bx, by, bz, bx, by, az, u0, v1, u1, v0, 0, 1, 0);
        quad(vc, pm, pn, light, ax, ay, bz, ax, ay, az, bx, ay, az, bx, ay, bz, u0, v1, u1, v0, 0, -1, 0);
    }

    /**
     * Writes one face from four corners in order: a and b take u0, c and d take u1, b and c take
     * v1, and a and d take v0.
     */
    private static void quad(VertexConsumer vc, Matrix4f pm, Matrix3f pn, int light,
                             float ax, float ay, float az, float bx, float by, float bz,
                             float cx, float cy, float cz, float dx, float dy, float dz,
                             float u0, float v0, float u1, float v1, float nx, float ny, float nz) {
        vertex(vc, pm, pn, ax, ay, az, u0, v0, 1, 1, 1, light, nx, ny, nz);
        vertex(vc, pm, pn, bx, by, bz, u0, v1, 1, 1, 1, light, nx, ny, nz);
        vertex(vc, pm, pn, cx, cy, cz, u1, v1, 1, 1, 1, light, nx, ny, nz);
        vertex(vc, pm, pn, dx, dy, dz, u1, v0, 1, 1, 1, light, nx, ny, nz);
    }

    private static void vertex(VertexConsumer vc, Matrix4f pm, Matrix3f pn,
                               float x, float y, float z, float u, float v,
                               float r, float g, float b, int light, float nx, float ny, float nz) {
        // Every vertex gets alpha 1 and the same overlay constant, and its position and normal are
        // pushed through the given pose matrices, so callers give coordinates in their local
        // frame.
        vc.m_252986_(pm, x, y, z)
                .m_85950_(r, g, b, 1.0F)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(light)
                .m_252939_(pn, nx, ny, nz)
                .m_5752_();
    }

    /** Lamp colour per machine grade. */
    static final class BayLook {

        /**
         * Five colours, in the same grade order as GRADE_WORDS.
         */
        private static final int[] GRADE_RGB = { 0x9BC9A8, 0x5BA8E8, 0xC080F0, 0xFFE680, 0xE07028 };

        private BayLook() {
        }

        static int colour(int grade) {
            // Clamped like the sprite grades: grade 9 gives the last colour and a negative grade
            // the first.
            return GRADE_RGB[Math.max(0, Math.min(GRADE_RGB.length - 1, grade))];
        }
    }
}
