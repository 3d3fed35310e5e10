/*
 * Draws a wire sphere of an emitter's reach while that emitter's screen is open. The sphere is
 * rebuilt each frame from the screen's current reach, so changes show at once. The pose is moved
 * to the emitter block's centre relative to the camera. Nine parallels and ten full great circles
 * are then drawn as 60-segment polylines into the lines buffer, and the buffer is drawn before the
 * handler returns.
 */
package com.teldavo.blacktech.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * While a power emitter's screen is open, draws a wire sphere of its reach around it: parallels
 * and meridians centred on the emitter, redrawn from the radius the screen currently shows.
 */
@Mod.EventBusSubscriber(modid = "teldavo_black_tech", bus = Mod.EventBusSubscriber.Bus.FORGE,
        value = Dist.CLIENT)
public final class EmitterOutline {

    private EmitterOutline() {
    }

    // Line colour of the sphere.
    private static final float RED = 0.20F;
    private static final float GREEN = 0.59F;
    private static final float BLUE = 0.42F;

    @SubscribeEvent
    public static void onRenderEmitterReach(RenderLevelStageEvent event) {
        // Runs once per frame, at the stage after translucent blocks.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return;
        }
        Minecraft game = Minecraft.m_91087_();
        // Nothing is drawn unless the open screen is a PowerEmitterScreen and a level is loaded.
        if (!(game.f_91080_ instanceof PowerEmitterScreen window) || game.f_91073_ == null) {
            return;
        }
        BlockPos at = window.emitter().pos();
        double radius = window.reach();
        Vec3 eye = event.getCamera().m_90583_();
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = game.m_91269_().m_110104_();
        VertexConsumer lines = buffers.m_6299_(RenderType.m_110504_());

        pose.m_85836_();
        // Vertices are relative to the camera, so the origin goes to the block centre minus the
        // camera position; the 0.5 offsets centre the sphere in the block.
        pose.m_85837_(at.m_123341_() + 0.5 - eye.f_82479_, at.m_123342_() + 0.5 - eye.f_82480_,
                at.m_123343_() + 0.5 - eye.f_82481_);
        PoseStack.Pose last = pose.m_85850_();

        // Each circle is split into 60 segments of 6 degrees.
        int segments = 60;

        // Parallels: nine horizontal circles between the poles.
        for (int parallel = 1; parallel < 10; parallel++) {
            // The angle runs from -0.4π to 0.4π in steps of π/10, so the poles, where a circle
            // would shrink to a point, are left out. Parallel 5 gives angle 0: y = 0 and r equals
            // the full radius.
            double colatitude = Math.PI * parallel / 10.0 - Math.PI / 2.0;
            double y = radius * Math.sin(colatitude);
            double r = radius * Math.cos(colatitude);
            for (int i = 0; i < segments; i++) {
                double a = 2 * Math.PI * i / segments;
                double b = 2 * Math.PI * (i + 1) / segments;
                line(lines, last, r * Math.cos(a), y, r * Math.sin(a),
                        r * Math.cos(b), y, r * Math.sin(b));
            }
        }
        // Meridians: ten great circles through the poles.
        for (int meridian = 0; meridian < 10; meridian++) {
            // phi covers 0 to 0.9π. Each great circle is drawn in full, so ten circles give twenty
            // half-meridians spaced 18 degrees apart.
            double phi = Math.PI * meridian / 10.0;
            double cx = Math.cos(phi);
            double cz = Math.sin(phi);
            for (int i = 0; i < segments; i++) {
                double a = 2 * Math.PI * i / segments;
                double b = 2 * Math.PI * (i + 1) / segments;
                // Points lie in the vertical plane at angle phi around the y axis: sin(a) gives
                // the height, and cos(a) is spread over x and z by cx and cz.
                line(lines, last,
                        radius * Math.cos(a) * cx, radius * Math.sin(a), radius * Math.cos(a) * cz,
                        radius * Math.cos(b) * cx, radius * Math.sin(b), radius * Math.cos(b) * cz);
            }
        }

        pose.m_85849_();
        buffers.m_109912_(RenderType.m_110504_());
    }

    /** One line segment; zero-length segments are skipped. */
    private static void line(VertexConsumer lines, PoseStack.Pose pose,
                             double x0, double y0, double z0, double x1, double y1, double z1) {
        float dx = (float) (x1 - x0);
        float dy = (float) (y1 - y0);
        float dz = (float) (z1 - z0);
        float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Segments of zero length have no direction to normalise; for example, a reach of 0 makes
        // every segment zero and nothing is drawn.
        if (len <= 0.0f) {
            return;
        }
        // The direction is normalised to unit length before it is written as the normal of both
        // endpoints.
        dx /= len;
        dy /= len;
        dz /= len;
        // The lines render type takes the segment direction as the vertex normal.
        lines.m_252986_(pose.m_252922_(), (float) x0, (float) y0, (float) z0)
                .m_85950_(RED, GREEN, BLUE, 1.0f).m_252939_(pose.m_252943_(), dx, dy, dz).m_5752_();
        lines.m_252986_(pose.m_252922_(), (float) x1, (float) y1, (float) z1)
                .m_85950_(RED, GREEN, BLUE, 1.0f).m_252939_(pose.m_252943_(), dx, dy, dz).m_5752_();
    }
}
