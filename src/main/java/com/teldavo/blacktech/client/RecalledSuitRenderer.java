/*
 * Draws a recalled suit entity as the battlesuit pieces it carries, posed like the bay's standing
 * suit and turned toward its direction of travel. Each frame the heading comes from the change in
 * horizontal position since the last tick. Each battlesuit piece then gets a model and the bay's
 * standing pose, is drawn as its skin, then its extra leaves and limbs from BattlesuitBayRenderer,
 * then a full-bright glow layer. Each piece's transforms are pushed and popped on their own, so
 * pieces never inherit each other's rotation or flip.
 */
package com.teldavo.blacktech.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.teldavo.blacktech.config.SuitLookConfig;
import com.teldavo.blacktech.content.BattlesuitArmorItem;
import com.teldavo.blacktech.content.RecalledSuitEntity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/**
 * A recalled suit: its worn battlesuit pieces drawn standing, the way the bay renderer poses them,
 * turned to face the way the entity moves.
 */
public class RecalledSuitRenderer extends EntityRenderer<RecalledSuitEntity> {

    /**
     * Index i here is the slot for suit.piece(i), so the order head, chest, legs, feet must match
     * the order the entity stores its pieces in.
     */
    private static final EquipmentSlot[] SLOTS = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};
    /**
     * Only returned as the entity's texture; the pieces are drawn with their own skins from
     * getArmorTexture.
     */
    private static final ResourceLocation NONE = new ResourceLocation(
            "teldavo_black_tech", "textures/models/armor/battlesuit_low_layer_1.png");

    public RecalledSuitRenderer(EntityRendererProvider.Context context) { super(context); }

    @Override
    public void m_7392_(RecalledSuitEntity suit, float yaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int packedLight) {
        super.m_7392_(suit, yaw, partialTick, pose, buffers, packedLight);
        double dx = suit.m_20185_() - suit.f_19854_;
        double dz = suit.m_20189_() - suit.f_19856_;
        // Heading in degrees from atan2(dz, dx) minus 90: moving along +x gives -90, along +z
        // gives 0. With no horizontal movement since last tick it falls back to 0 rather than
        // taking atan2 of zero.
        float facing = dx * dx + dz * dz > 0
                ? (float) (Mth.m_14136_(dz, dx) * (float) (180.0 / Math.PI)) - 90f : 0f;
        for (int i = 0; i < SLOTS.length; i++) {
            ItemStack stack = suit.piece(i);
            // Empty stacks and non-battlesuit items are skipped, so a suit missing pieces draws
            // only what it has.
            if (!(stack.m_41720_() instanceof BattlesuitArmorItem)) continue;
            EquipmentSlot slot = SLOTS[i];
            HumanoidModel<LivingEntity> model = BattlesuitLook.modelFor(stack, slot);
            BattlesuitBayRenderer.standing(model, slot);
            // These four rotations are set after standing(...), so that call cannot overwrite
            // them. The first pair of parts gets the full configured angle in opposite directions,
            // the second pair half of it, e.g. 20 degrees gives ±0.349 and ±0.175 radians.
            float arms = (float) Math.toRadians(SuitLookConfig.bayArmsDegrees());
            model.f_102811_.f_104205_ = arms;
            model.f_102812_.f_104205_ = -arms;
            model.f_102813_.f_104205_ = arms / 2f;
            model.f_102814_.f_104205_ = -arms / 2f;

            pose.m_85836_();
            pose.m_252781_(Axis.f_252436_.m_252977_(-facing));
            // Mirrors x and y. Because y is flipped, the following -1.501 shift moves the model
            // 1.501 up in the entity's space.
            pose.m_85841_(-1f, -1f, 1f);
            pose.m_252880_(0, -1.501f, 0);

            ResourceLocation skin = new ResourceLocation(
                    ((BattlesuitArmorItem) stack.m_41720_()).getArmorTexture(stack, null, slot, null));
            // Base skin layer, lit by the entity's packed light.
            model.m_7695_(pose, buffers.m_6299_(RenderType.m_110431_(skin)),
                    packedLight, OverlayTexture.f_118083_, 1f, 1f, 1f, 1f);
            // Chooses the line sheet when the stack has a line index of 0 or more.
            boolean lineSheet = BattlesuitArmorItem.lineOf(stack) >= 0;
            if (slot == EquipmentSlot.CHEST) {
                BattlesuitBayRenderer.leaves(pose, buffers, packedLight, skin, lineSheet, 1f);
            }
            BattlesuitBayRenderer.limbs(pose, buffers, packedLight, skin, lineSheet, model, slot, 1f);
            // The glow layer uses packed light 0xF000F0, the brightest block and sky light, so it
            // stays lit in the dark.
            model.m_7695_(pose, buffers.m_6299_(RenderType.m_110488_(BattlesuitLook.glowOf(stack, slot))),
                    0xF000F0, OverlayTexture.f_118083_, 1f, 1f, 1f, 1f);
            pose.m_85849_();
        }
    }

    @Override
    public ResourceLocation m_5478_(RecalledSuitEntity suit) { return NONE; }
}
