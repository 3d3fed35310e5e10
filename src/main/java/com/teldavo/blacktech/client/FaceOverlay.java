/*
 * Draws a machine's face configuration as coloured quads. The machine is the one whose screen is
 * open or, failing that, the block under the crosshair while a wrench is held. For each of the six
 * faces and each kind the machine handles, a quad covers that kind's quarter of the face, with its
 * colour from FaceRules for what the face does for the kind. Quads sit slightly outside the block
 * and are drawn in one batch in block-local coordinates.
 */
package com.teldavo.blacktech.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.blacktech.content.FaceRules;
import com.teldavo.blacktech.content.MachineBlockEntity;
import com.teldavo.blacktech.content.MachineWindow;
import com.teldavo.blacktech.content.WrenchItem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Shows a machine's face configuration in the world: on every face, each kind the machine
 * handles gets a translucent quad over its quarter of the face, coloured by what the face does
 * for that kind.
 */
@Mod.EventBusSubscriber(modid = "teldavo_black_tech", bus = Mod.EventBusSubscriber.Bus.FORGE,
        value = Dist.CLIENT)
public final class FaceOverlay {

    private FaceOverlay() {
    }

    /**
     * Distance the quads sit off the block surface, so they do not share a plane with the block's
     * own faces.
     */
    private static final float PROUD = 0.002F;

    @SubscribeEvent
    public static void onDrawMachineFaces(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return;
        }
        Minecraft game = Minecraft.m_91087_();
        if (game.f_91073_ == null || game.f_91074_ == null) {
            return;
        }
        BlockPos pos = shown(game);
        // A position that holds no MachineBlockEntity, such as a plain block under the crosshair,
        // draws nothing.
        if (pos == null || !(game.f_91073_.m_7702_(pos) instanceof MachineBlockEntity machine)) {
            return;
        }

        // Only the kinds the machine handles are drawn; nothing at all if it handles none.
        boolean[] handled = new boolean[4];
        boolean any = false;
        for (int kind = 0; kind < 4; kind++) {
            handled[kind] = machine.handles(kind);
            any |= handled[kind];
        }
        if (!any) {
            return;
        }

        PoseStack pose = event.getPoseStack();
        Vec3 camera = event.getCamera().m_90583_();
        pose.m_85836_();
        // The origin moves to the block's minimum corner relative to the camera, so face points
        // can use 0 to 1 block coordinates.
        pose.m_85837_(pos.m_123341_() - camera.f_82479_,
                pos.m_123342_() - camera.f_82480_,
                pos.m_123343_() - camera.f_82481_);
        Matrix4f matrix = pose.m_85850_().m_252922_();
        MultiBufferSource.BufferSource buffers = game.m_91269_().m_110104_();
        VertexConsumer out = buffers.m_6299_(RenderType.m_269166_());

        for (Direction face : Direction.values()) {
            for (int kind = 0; kind < 4; kind++) {
                if (!handled[kind]) {
                    continue;
                }
                // Every face gets a quad for each handled kind, coloured by that face's setting
                // with the alpha value given to FaceRules.argb.
                int colour = FaceRules.argb(machine.faceShows(kind, face), 0x90);
                quarter(out, matrix, face, kind, colour);
            }
        }

        buffers.m_109912_(RenderType.m_269166_());
        pose.m_85849_();
    }

    /**
     * The machine whose faces are shown: the one whose screen is open, otherwise the block
     * looked at while holding a wrench.
     */
    private static BlockPos shown(Minecraft game) {
        // An open machine screen takes priority over the wrench check.
        if (game.f_91080_ instanceof AbstractContainerScreen<?> screen
                && screen.m_6262_() instanceof MachineWindow window) {
            return window.pos();
        }
        LocalPlayer player = game.f_91074_;
        // Only with a wrench in either hand.
        boolean wrench = player.m_21205_().m_41720_() instanceof WrenchItem
                || player.m_21206_().m_41720_() instanceof WrenchItem;
        // Needs a wrench in either hand and a crosshair result of type BLOCK; a miss returns null.
        if (wrench && game.f_91077_ instanceof BlockHitResult hit
                && hit.m_6662_() == HitResult.Type.BLOCK) {
            return hit.m_82425_();
        }
        return null;
    }

    /** One translucent quad over the kind's quarter of the face. */
    private static void quarter(VertexConsumer out, Matrix4f matrix, Direction face,
                                int kind, int argb) {
        int column = FaceRules.column(kind);
        int row = FaceRules.row(kind);
        float u0 = (float) (FaceRules.quarterStart(column) / 16.0);
        // Each quarter spans 0.40625 of the face, 6.5 sixteenths, starting at quarterStart / 16 in
        // both u and v.
        float u1 = u0 + 0.40625F;
        float v0 = (float) (FaceRules.quarterStart(row) / 16.0);
        float v1 = v0 + 0.40625F;
        // The colour comes packed as ARGB and is split into 0 to 255 channels.
        int a = (argb >>> 24) & 0xFF;
        int r = (argb >> 16) & 0xFF;
        int g = (argb >> 8) & 0xFF;
        int b = argb & 0xFF;
        // The corners go round the rectangle u0..u1 by v0..v1 in order, emitted once.
        float[][] corners = {at(face, u0, v0), at(face, u1, v0), at(face, u1, v1), at(face, u0, v1)};
        for (float[] c : corners) {
            out.m_252986_(matrix, c[0], c[1], c[2]).m_6122_(r, g, b, a).m_5752_();
        }
    }

    /** A point on the given face, just outside the block, from coordinates across and down the face. */
    private static float[] at(Direction face, float u, float v) {
        float lo = -PROUD;
        float hi = 1.0F + PROUD;
        // On the side faces, v runs downward (1 - v), and u runs left to right as seen from
        // outside the block: NORTH and EAST flip u for that reason. DOWN flips v along z.
        return switch (face) {
            case UP -> new float[]{u, hi, v};
            case DOWN -> new float[]{u, lo, 1.0F - v};
            case SOUTH -> new float[]{u, 1.0F - v, hi};
            case NORTH -> new float[]{1.0F - u, 1.0F - v, lo};
            case EAST -> new float[]{hi, 1.0F - v, 1.0F - u};
            case WEST -> new float[]{lo, 1.0F - v, u};
        };
    }
}
