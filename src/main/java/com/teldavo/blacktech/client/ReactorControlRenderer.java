/*
 * Draws three centred lines on the front face of a reactor control block. It looks up the block
 * entity at the controller's heart() only when level.m_46749_ accepts that position. It then takes
 * title, phase and size text from a FusionCoreBlockEntity or a StoneDumpBlockEntity, or a single
 * fallback line when neither is found. The pose is moved to the block centre, turned by FACING,
 * pushed just past the face and scaled so one font pixel is 1/64 block.
 */
package com.teldavo.blacktech.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.teldavo.blacktech.content.FusionCoreBlockEntity;
import com.teldavo.blacktech.content.FusionRules;
import com.teldavo.blacktech.content.ReactorControlBlock;
import com.teldavo.blacktech.content.ReactorControlBlockEntity;
import com.teldavo.blacktech.content.StoneDumpBlockEntity;
import com.teldavo.blacktech.content.SunRules;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * 反应堆控制器正面的三行文字：所连反应堆的种类、状态与直径。
 */
public class ReactorControlRenderer implements BlockEntityRenderer<ReactorControlBlockEntity> {
    /**
     * The face spans 64 font units, so row offsets -16, -4 and 8 sit around its centre.
     */
    private static final float SCALE = 1.0F / 64.0F;
    private static final int GOLD = 0xE2BA54;
    private static final int JADE = 0x82F0C8;
    private static final int EMBER = 0xFF9A40;
    private static final int DIM = 0x8C9A96;

    private final Font font;

    public ReactorControlRenderer(BlockEntityRendererProvider.Context context) {
        this.font = context.m_173586_();
    }

    @Override
    public void m_6922_(ReactorControlBlockEntity entity, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int packedLight, int packedOverlay) {
        Level level = entity.m_58904_();
        BlockState state = entity.m_58900_();
        // Nothing is drawn without a level, or when the state has no FACING to orient the text.
        if (level == null || !state.m_61138_(ReactorControlBlock.FACING)) {
            return;
        }
        BlockPos heart = entity.heart();
        // A null heart, or one rejected by m_46749_, yields no entity and falls through to the
        // fallback text.
        BlockEntity found =
                heart == null || !level.m_46749_(heart) ? null : level.m_7702_(heart);
        Component title;
        Component phase;
        int phaseColor;
        Component throttle;
        if (found instanceof FusionCoreBlockEntity core) {
            title = words("fusion");
            int state2 = core.state();
            // State 2 is gold, 5 is ember and anything else is jade. State 5 replaces the state
            // word with the igniting line and the shown heat.
            phaseColor = state2 == 2 ? GOLD : state2 == 5 ? EMBER : JADE;
            // Other states index FusionRules.STATES clamped to its bounds, so an out-of-range
            // number shows the first or last word instead of throwing.
            phase = state2 == 5 ? words("face.igniting", core.heatShown())
                    : words("state." + FusionRules.STATES.get(
                    Math.max(0, Math.min(FusionRules.STATES.size() - 1, state2))));
            // The size line shows the diameter 2r + 1, so a radius of 3 shows 7.
            throttle = words("face.across", 2 * core.radius() + 1);
        } else if (found instanceof StoneDumpBlockEntity dump) {
            title = words("sun");
            int state2 = dump.state();
            // For this kind, gold follows SunRules.lit rather than one fixed state number.
            phaseColor = SunRules.lit(state2) ? GOLD : state2 == 5 ? EMBER : JADE;
            phase = state2 == 5 ? words("face.igniting", dump.heatShown())
                    : words("state." + SunRules.STATES.get(
                    Math.max(0, Math.min(SunRules.STATES.size() - 1, state2))));
            // The diameter uses nearest() with the same 2n + 1 rule.
            throttle = words("face.across", 2 * dump.nearest() + 1);
        } else {
            title = words("face.no_ball");
            phase = Component.m_237119_();
            throttle = Component.m_237119_();
            phaseColor = DIM;
        }

        Direction facing = state.m_61143_(ReactorControlBlock.FACING);
        pose.m_85836_();
        pose.m_252880_(0.5F, 0.5F, 0.5F);
        // The default case applies no turn. Every other facing rotates about the block centre,
        // which the translation above has made the origin.
        switch (facing) {
            case NORTH -> pose.m_252781_(Axis.f_252436_.m_252977_(180.0F));
            case EAST -> pose.m_252781_(Axis.f_252436_.m_252977_(90.0F));
            case WEST -> pose.m_252781_(Axis.f_252436_.m_252977_(-90.0F));
            case UP -> pose.m_252781_(Axis.f_252529_.m_252977_(-90.0F));
            case DOWN -> pose.m_252781_(Axis.f_252529_.m_252977_(90.0F));
            default -> {
            }
        }
        // 0.502 places the text just beyond the face at 0.5, so the block surface does not cover
        // it.
        pose.m_252880_(0.0F, 0.0F, 0.502F);
        // Negative Y flips the text upright, because font Y grows downward.
        pose.m_85841_(SCALE, -SCALE, SCALE);
        line(pose, buffers, title, -16, GOLD);
        line(pose, buffers, phase, -4, phaseColor);
        line(pose, buffers, throttle, 8, DIM);
        pose.m_85849_();
    }

    private void line(PoseStack pose, MultiBufferSource buffers, Component text, int y, int color) {
        // Each line is shifted left by half its width, so it centres on x 0.
        float x = -font.m_92852_(text) / 2.0F;
        // 15728880：满亮度
        font.m_272077_(text, x, (float) y, color, false, pose.m_85850_().m_252922_(),
                buffers, Font.DisplayMode.POLYGON_OFFSET, 0, 15728880);
    }

    private static Component words(String key, Object... args) {
        return Component.m_237110_("screen.teldavo_black_tech.reactor_control." + key, args);
    }
}
