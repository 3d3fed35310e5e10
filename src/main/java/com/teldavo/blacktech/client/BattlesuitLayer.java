/*
 * Draws a full-bright glow over a player's battlesuit, then optional wings and a halo. The
 * chestplate, piece 1, is the single source of the charge level, the powered state, the line and
 * the grade, so boots, legs and helmet glow with whatever charge the chestplate reports, or not at
 * all without one. Each armour slot is drawn only when its stack is a battlesuit piece matching
 * that slot. Wing spread is eased across frames in the static SPREAD map keyed by entity id; that
 * map is shared by all layer instances and is touched only from the render calls.
 */
package com.teldavo.blacktech.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.teldavo.blacktech.config.SuitLookConfig;
import com.teldavo.blacktech.content.ArtifactSpiritRules;
import com.teldavo.blacktech.content.BattlesuitArmorItem;
import com.teldavo.blacktech.content.BattlesuitRules;
import com.teldavo.blacktech.content.EnergyLineRules;
import com.teldavo.blacktech.content.SuitLineRules;
import com.teldavo.blacktech.content.SuitRules;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * 玩家身上的战装发光层：每件战装的能量线光、胸甲带翼线时背后的翼，以及头顶的光环。
 */
public class BattlesuitLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    private static final EquipmentSlot[] SLOTS =
            {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

    public BattlesuitLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player,
                       float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                       float netHeadYaw, float headPitch) {
        if (player.m_5833_() || player.m_20145_()) return;
        ItemStack frame = player.m_6844_(EquipmentSlot.CHEST);
        // These values are computed once from the chestplate and reused for every slot.
        boolean powered = powered(frame);
        long time = player.m_9236_().m_46467_();
        int share = charge(frame);

        for (EquipmentSlot slot : SLOTS) {
            ItemStack stack = player.m_6844_(slot);
            int grade = BattlesuitArmorItem.gradeOf(stack);
            // A negative grade means the stack is not a battlesuit piece. The piece index must
            // equal the slot's position in SLOTS (HEAD 0, CHEST 1, LEGS 2, FEET 3), so a piece
            // worn in the wrong slot is skipped.
            if (grade < 0 || BattlesuitArmorItem.pieceOf(stack) != piece(slot)) continue;

            float glow = EnergyLineRules.glow(share, time, partialTick, piece(slot), player.m_19879_());
            // A glow at or below zero means the line is dark, so that piece is skipped.
            if (glow <= 0F) continue;

            HumanoidModel<LivingEntity> model = BattlesuitLook.modelFor(stack, slot);
            // The parent model's pose is copied first so the overlay follows the player's current
            // animation.
            copyPose(model);
            show(model, slot);
            // 自发光，满亮度绘制。
            VertexConsumer consumer = buffers.m_6299_(RenderType.m_110488_(BattlesuitLook.glowOf(stack, slot)));
            // Glow scales red, green and blue equally while alpha stays 1, so a weaker charge dims
            // the overlay instead of fading it out.
            model.m_7695_(pose, consumer, 0xF000F0, OverlayTexture.f_118083_, glow, glow, glow, 1F);
        }

        // 只有胸甲才带线型；带翼的线型且器灵在运行时画翼，否则丢掉展开记录。
        int lineNumber = BattlesuitArmorItem.pieceOf(frame) == 1 ? BattlesuitArmorItem.lineOf(frame) : -1;
        if (SuitLineRules.winged(lineNumber) && ArtifactSpiritRules.runs(2, frame.m_41783_())) {
            wings(pose, buffers, player, lineNumber, share, time, partialTick);
        } else {
            // Dropping the entry means a later return starts folded with zero elapsed time, rather
            // than easing across a long gap from a stale timestamp.
            SPREAD.remove(player.m_19879_());
        }
        int grade = BattlesuitArmorItem.pieceOf(frame) == 1 ? BattlesuitArmorItem.gradeOf(frame) : -1;
        if (grade >= 0 && SuitRules.haloShows(powered, SuitLookConfig.showHalo())) {
            halo(pose, buffers, grade, time, partialTick);
        }
    }

    /** 胸甲是否处于供电状态。 */
    static boolean powered(ItemStack frame) {
        // Without a chestplate this is always false. The stored energy passed on is the larger of
        // se and carry.
        if (BattlesuitArmorItem.pieceOf(frame) != 1) return false;
        CompoundTag tag = frame.m_41783_();
        return BattlesuitRules.poweredSuit(BattlesuitRules.reactorCapacity(tag),
                BattlesuitRules.processorRuns(tag),
                Math.max(BattlesuitRules.se(tag), BattlesuitRules.carry(tag)));
    }

    // 渲染层是单例，翼的展开进度和上次更新时间按实体 id 记录；记录过多时整体清空。
    private static final Map<Integer, double[]> SPREAD = new HashMap<>();
    /**
     * When a new entity arrives with this many already stored, every entry is dropped, so the
     * other players' wings restart folded and ease out again.
     */
    private static final int MOST_REMEMBERED = 200;
    private static final float WING_LENGTH = 1.1F;
    private static final float WING_HEIGHT = 0.7F;

    /**
     * 背后的一对翼：展开进度按经过的时间朝目标缓动，两侧各画一块双面的发光薄板。
     */
    private void wings(PoseStack pose, MultiBufferSource buffers, AbstractClientPlayer player,
                       int lineNumber, int share, long time, float partialTick) {
        // Worked in double, so the partial tick survives however long the world has run.
        double now = time + (double) partialTick;
        double[] memory = SPREAD.get(player.m_19879_());
        if (memory == null) {
            if (SPREAD.size() >= MOST_REMEMBERED) SPREAD.clear();
            // A new entry starts folded, with the current time as its last update, so the first
            // ease sees an elapsed time of 0.
            memory = new double[] {0D, now};
            SPREAD.put(player.m_19879_(), memory);
        }
        // Easing receives the ticks elapsed since this entity's last frame, partial ticks
        // included; for example, frames at 100.25 and 100.75 pass 0.5.
        memory[0] = SuitLineRules.easeWings((float) memory[0], SuitLineRules.wingsTarget(share),
                (float) (now - memory[1]));
        memory[1] = now;
        float spread = (float) memory[0];
        float glow = EnergyLineRules.glow(share, time, partialTick, 1, player.m_19879_());
        // Memory is updated before this check, so the spread keeps easing even on frames where
        // nothing is drawn.
        if (glow <= 0F || spread <= 0F) return;

        VertexConsumer consumer = buffers.m_6299_(RenderType.m_110488_(BattlesuitLook.wing(lineNumber)));
        float sweep = SuitLineRules.wingsSweep(spread);
        // Side takes the values -1 then 1, which mirrors the offset, the sweep, the roll and the
        // reach between the two wings.
        for (int side = -1; side <= 1; side += 2) {
            pose.m_85836_();
            // 翼跟着身体的姿态走。
            m_117386_().f_102810_.m_104299_(pose);
            // 翼根贴在肩后。
            pose.m_252880_(side * 2F / 16, 3F / 16, 5F / 16);
            pose.m_252781_(Axis.f_252436_.m_252977_(-side * sweep));
            pose.m_252781_(Axis.f_252403_.m_252977_(SuitLineRules.wingsRoll(side, spread)));
            PoseStack.Pose pair = pose.m_85850_();
            Matrix4f matrix = pair.m_252922_();
            Matrix3f normal = pair.m_252943_();
            float reach = side * WING_LENGTH;
            float half = WING_HEIGHT / 2F;
            float u0 = SuitLineRules.wingU(side, false);
            float u1 = SuitLineRules.wingU(side, true);
            // Each wing is spanned twice: the first four corners face +z and the last four repeat
            // them in reverse order facing -z, so the wing shows from both sides. With WING_HEIGHT
            // 0.7 the plate runs from y -0.35 to 0.35, and from x 0 to ±1.1.
            wingCorner(consumer, matrix, normal, 0F, -half, u0, 0F, glow, 1F);
            wingCorner(consumer, matrix, normal, 0F, half, u0, 1F, glow, 1F);
            wingCorner(consumer, matrix, normal, reach, half, u1, 1F, glow, 1F);
            wingCorner(consumer, matrix, normal, reach, -half, u1, 0F, glow, 1F);
            wingCorner(consumer, matrix, normal, reach, -half, u1, 0F, glow, -1F);
            wingCorner(consumer, matrix, normal, reach, half, u1, 1F, glow, -1F);
            wingCorner(consumer, matrix, normal, 0F, half, u0, 1F, glow, -1F);
            wingCorner(consumer, matrix, normal, 0F, -half, u0, 0F, glow, -1F);
            pose.m_85849_();
        }
    }

    private static void wingCorner(VertexConsumer consumer, Matrix4f matrix,
                                   Matrix3f normal, float x, float y, float u, float v,
                                   float glow, float faceSign) {
        consumer.m_252986_(matrix, x, y, 0F).m_85950_(glow, glow, glow, 1F).m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(0xF000F0)
                .m_252939_(normal, 0F, 0F, faceSign).m_5752_();
    }

    /**
     * 胸甲储能对应的能量线档位；档位算出为零但反应堆有容量且还携带电量时按 1 算。
     */
    static int charge(ItemStack frame) {
        if (BattlesuitArmorItem.pieceOf(frame) != 1) return 0;
        CompoundTag tag = frame.m_41783_();
        long capacity = BattlesuitRules.reactorCapacity(tag);
        int share = EnergyLineRules.share(BattlesuitRules.se(tag), capacity);
        // This keeps the line faintly lit instead of dark when a small charge rounds down; for
        // example, a share of 0 with capacity above 0 and a positive carry returns 1.
        if (share == 0 && capacity > 0 && BattlesuitRules.carry(tag) > 0L) return 1;
        return share;
    }

    private static int piece(EquipmentSlot slot) {
        // The result is -1 for any slot not listed in SLOTS.
        for (int i = 0; i < SLOTS.length; i++) if (SLOTS[i] == slot) return i;
        return -1;
    }

    /**
     * A raw cast is needed because the parent model is typed for AbstractClientPlayer, while the
     * target model is typed for LivingEntity.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private void copyPose(HumanoidModel<LivingEntity> model) {
        ((HumanoidModel) m_117386_()).m_102872_(model);
    }

    /** 四件都是整身模型，只露出本部位的那几块。 */
    private static void show(HumanoidModel<LivingEntity> model, EquipmentSlot slot) {
        // Every part is hidden first and then only this slot's parts are shown. CHEST and LEGS
        // both show f_102810_, and LEGS and FEET both show f_102813_ and f_102814_.
        model.m_8009_(false);
        switch (slot) {
            case HEAD -> { model.f_102808_.f_104207_ = true; model.f_102809_.f_104207_ = true; }
            case CHEST -> { model.f_102810_.f_104207_ = true; model.f_102811_.f_104207_ = true; model.f_102812_.f_104207_ = true; }
            case LEGS -> { model.f_102810_.f_104207_ = true; model.f_102813_.f_104207_ = true; model.f_102814_.f_104207_ = true; }
            case FEET -> { model.f_102813_.f_104207_ = true; model.f_102814_.f_104207_ = true; }
            default -> {}
        }
    }

    /**
     * 头顶后方旋转的光环；等级够时再加一圈反向旋转的内环。
     */
    private void halo(PoseStack pose, MultiBufferSource buffers, int grade, long time, float partialTick) {
        float angle = SuitRules.haloAngle(time, partialTick);
        float size = SuitRules.haloSize(grade);
        VertexConsumer consumer = buffers.m_6299_(RenderType.m_110488_(BattlesuitLook.halo(grade)));
        pose.m_85836_();
        m_117386_().f_102808_.m_104299_(pose);
        // The halo is placed relative to the head's transform, so it turns and tilts with the
        // head.
        pose.m_252880_(0F, -0.3F, 0.3F);
        ring(pose, consumer, size, angle);
        // The inner ring is 60% of the outer size and spins the other way at twice the angle; for
        // example, size 1.0 at 30° gives 0.6 at -60°.
        if (SuitRules.innerRing(grade)) ring(pose, consumer, size * 60F / 100F, -angle * 2F);
        pose.m_85849_();
    }

    private static void ring(PoseStack pose, VertexConsumer consumer, float size, float angle) {
        pose.m_85836_();
        pose.m_252781_(Axis.f_252403_.m_252977_(angle));
        PoseStack.Pose pair = pose.m_85850_();
        Matrix4f matrix = pair.m_252922_();
        Matrix3f normal = pair.m_252943_();
        // The square is centred on the origin with UVs running 0 to 1, and it is drawn as two
        // faces in the same way as the wings.
        float half = size / 2F;
        corner(consumer, matrix, normal, -half, -half, 0F, 0F, 1F);
        corner(consumer, matrix, normal, -half, half, 0F, 1F, 1F);
        corner(consumer, matrix, normal, half, half, 1F, 1F, 1F);
        corner(consumer, matrix, normal, half, -half, 1F, 0F, 1F);
        corner(consumer, matrix, normal, half, -half, 1F, 0F, -1F);
        corner(consumer, matrix, normal, half, half, 1F, 1F, -1F);
        corner(consumer, matrix, normal, -half, half, 0F, 1F, -1F);
        corner(consumer, matrix, normal, -half, -half, 0F, 0F, -1F);
        pose.m_85849_();
    }

    private static void corner(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal,
                               float x, float y, float u, float v, float facing) {
        // Colour is fixed at full white, unlike the wings, so the halo never dims with charge.
        consumer.m_252986_(matrix, x, y, 0F).m_85950_(1F, 1F, 1F, 1F).m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(0xF000F0)
                .m_252939_(normal, 0F, 0F, facing).m_5752_();
    }
}
