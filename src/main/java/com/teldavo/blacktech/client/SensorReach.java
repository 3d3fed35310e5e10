/*
 * Draws sensor ranges on the client through static state shared by three handlers. A tick handler
 * rescans the block entities around the player on every tenth tick and fills NEAR with sensors to
 * show: pinned ones, plus nearby ones while the signal link item is held. A right-click handler
 * adds pins with an expiry in game ticks and forces a rescan on the next tick. The render handler
 * draws a wireframe for each entry in NEAR, choosing a box, a beam or a sphere by sensor class.
 */
package com.teldavo.blacktech.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.blacktech.content.BlackTechScreens;
import com.teldavo.blacktech.content.GeophoneBlockEntity;
import com.teldavo.blacktech.content.HeadCountSensorBlockEntity;
import com.teldavo.blacktech.content.LaserTripwireBlock;
import com.teldavo.blacktech.content.LaserTripwireBlockEntity;
import com.teldavo.blacktech.content.QiDensityGaugeBlockEntity;
import com.teldavo.blacktech.content.SensorRules;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 在客户端画出传感器的感应范围：手持信号连接器时显示附近的传感器，
 * 用信号连接器右键钉住的传感器在一段时间内也会显示。
 *
 * <p>线框用 {@link LevelRenderer#m_109646_} 画，颜色按传感器种类区分。
 */
@Mod.EventBusSubscriber(modid = "teldavo_black_tech", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class SensorReach {

    private SensorReach() {}

    /** 气密度仪的范围球。 */
    private static final float[] JADE = {0.20f, 0.59f, 0.42f};
    /** 人数传感器的范围框。 */
    private static final float[] AQUA = {0.31f, 0.78f, 0.90f};
    /** 激光绊线的光束。 */
    private static final float[] RED = {1.00f, 0.10f, 0.10f};
    /** 地听器的范围框。 */
    private static final float[] AMBER = {1.00f, 0.69f, 0.16f};

    /**
     * Alpha shared by every wireframe line, so all ranges draw partly transparent.
     */
    private static final float FAINT = 0.6f;
    /** 光束线框向外扩出的半宽。 */
    private static final double BEAM_HALF = 0.1D;

    /** 每 10 tick（0.5 秒）扫描一次得到的要显示的传感器。 */
    private static final List<BlockEntity> NEAR = new ArrayList<>();
    /** 被钉住的传感器位置及其到期的游戏刻。 */
    private static final Map<BlockPos, Long> PINNED = new HashMap<>();
    /**
     * Ticks since the last scan; a scan runs when it reaches 10 and then resets it to 0.
     */
    private static int clock;

    /** 该方块实体是否为有感应范围的传感器。 */
    private static boolean hasReach(BlockEntity e) {
        return e instanceof QiDensityGaugeBlockEntity || e instanceof HeadCountSensorBlockEntity
                || e instanceof LaserTripwireBlockEntity || e instanceof GeophoneBlockEntity;
    }

    /**
     * Either of the two checked stacks being the signal link item is enough.
     */
    private static boolean holdsLink(Player player) {
        return player.m_21205_().m_150930_(BlackTechScreens.SIGNAL_LINK.get())
                || player.m_21206_().m_150930_(BlackTechScreens.SIGNAL_LINK.get());
    }

    @SubscribeEvent
    public static void onScanSensorReach(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        Player player = mc.f_91074_;
        // With no level or player, both collections are emptied so nothing from a previous world
        // is drawn or stays pinned.
        if (level == null || player == null) {
            NEAR.clear();
            PINNED.clear();
            return;
        }

        // Values 1 to 9 return early; reaching 10 runs the scan and resets the clock.
        if (++clock < 10) return;
        clock = 0;

        long now = level.m_46467_();
        // Expired pins are dropped before the scan, so a pin whose time has passed no longer keeps
        // its sensor in NEAR.
        PINNED.values().removeIf(until -> !SensorRules.pinned(until, now));
        NEAR.clear();

        boolean holding = holdsLink(player);
        // With no link in hand and no pins, nothing can be shown; NEAR was just cleared, so the
        // render handler draws nothing.
        if (!holding && PINNED.isEmpty()) return;

        int range = 40;
        BlockPos at = player.m_20183_();
        // An arithmetic shift by 4 turns block coordinates into chunk coordinates and floors
        // negatives too; at x = 100 the span 60..140 covers chunks 3 to 8.
        for (int cx = (at.m_123341_() - range) >> 4; cx <= (at.m_123341_() + range) >> 4; cx++) {
            for (int cz = (at.m_123343_() - range) >> 4; cz <= (at.m_123343_() + range) >> 4; cz++) {
                LevelChunk chunk = level.m_7726_().m_7587_(cx, cz, ChunkStatus.f_62326_, false);
                if (chunk == null) continue;
                for (BlockEntity e : chunk.m_62954_().values()) {
                    // Block entities that are not range sensors, or for which m_58901_ is true,
                    // are never added.
                    if (!hasReach(e) || e.m_58901_()) continue;
                    BlockPos pos = e.m_58899_();
                    // Offsets run from the block centre (+0.5 on each axis) to the player's
                    // position.
                    boolean near = SensorRules.shownNear(
                            pos.m_123341_() + 0.5 - player.m_20185_(),
                            pos.m_123342_() + 0.5 - player.m_20186_(),
                            pos.m_123343_() + 0.5 - player.m_20189_());
                    // A pinned sensor shows whether or not the link is held, at any distance
                    // within the scanned chunks; an unpinned one needs both the link in hand and
                    // shownNear.
                    boolean shown = PINNED.containsKey(pos) || (holding && near);
                    if (shown) NEAR.add(e);
                }
            }
        }
    }

    /** 手持信号连接器右键传感器时，钉住它的范围显示。 */
    @SubscribeEvent
    public static void onPinSensorReach(PlayerInteractEvent.RightClickBlock event) {
        if (!event.getLevel().m_5776_()) return;
        if (!event.getItemStack().m_150930_(BlackTechScreens.SIGNAL_LINK.get())) return;
        // Pins only when the clicked block's entity is one of the four sensor types; any other
        // click with the link item is ignored here.
        if (!hasReach(event.getLevel().m_7702_(event.getPos()))) return;
        // Expiry is the current game tick plus 1200, i.e. 60 seconds at 20 ticks per second;
        // pinning the same position again overwrites, and so extends, its expiry.
        PINNED.put(event.getPos().m_7949_(), event.getLevel().m_46467_() + 1200L);
        // 下一 tick 立即重新扫描，不等 0.5 秒
        clock = 10;
    }

    @SubscribeEvent
    public static void onRenderSensorReach(RenderLevelStageEvent event) {
        // Only this stage draws; every other stage returns at once.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        if (NEAR.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;

        Vec3 eye = event.getCamera().m_90583_();
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        VertexConsumer lines = buffers.m_6299_(RenderType.m_110504_());

        pose.m_85836_();
        // Shifting by the negated camera position lets every shape below be given in world
        // coordinates; this push is matched by the pop after the loop.
        pose.m_85837_(-eye.f_82479_, -eye.f_82480_, -eye.f_82481_);

        for (BlockEntity e : NEAR) {
            // NEAR can be up to ten ticks old, so the m_58901_ check is repeated before drawing.
            if (e.m_58901_()) continue;
            BlockPos pos = e.m_58899_();
            if (e instanceof HeadCountSensorBlockEntity) {
                double[] bx = SensorRules.headBox(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
                box(pose, lines, bx, AQUA);
            } else if (e instanceof GeophoneBlockEntity) {
                double[] bx = SensorRules.geoBox(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
                box(pose, lines, bx, AMBER);
            } else if (e instanceof LaserTripwireBlockEntity) {
                beam(pose, lines, mc.f_91073_, pos, e.m_58900_());
            } else if (e instanceof QiDensityGaugeBlockEntity) {
                // The gauge's sphere always has a radius of 10 blocks around the block centre.
                sphere(pose, lines, pos, 10.0, JADE);
            }
        }

        pose.m_85849_();
        buffers.m_109912_(RenderType.m_110504_());
    }

    /** 按 {minX, minY, minZ, maxX, maxY, maxZ} 画一个线框。 */
    private static void box(PoseStack pose, VertexConsumer lines, double[] bx, float[] c) {
        LevelRenderer.m_109646_(pose, lines,
                new AABB(bx[0], bx[1], bx[2], bx[3], bx[4], bx[5]),
                c[0], c[1], c[2], FAINT);
    }

    /** 沿朝向画出光束，延伸到第一个有碰撞箱的方块为止。 */
    private static void beam(PoseStack pose, VertexConsumer lines, ClientLevel level,
                             BlockPos pos, BlockState state) {
        // A state without the FACING property draws no beam.
        if (!state.m_61138_(LaserTripwireBlock.FACING)) return;
        Direction facing = state.m_61143_(LaserTripwireBlock.FACING);

        // Up to 20 blocks ahead are probed; the loop stops at the first unloaded or blocked
        // position and leaves later entries false, so beamLength sees a clear prefix followed by
        // false.
        boolean[] clear = new boolean[20];
        for (int d = 0; d < clear.length; d++) {
            BlockPos at = pos.m_5484_(facing, d + 1);
            if (!level.m_46749_(at)) { break; }
            clear[d] = level.m_8055_(at).m_60812_(level, at).m_83281_();
            if (!clear[d]) break;
        }
        int length = SensorRules.beamLength(clear);
        if (length <= 0) return;

        // The end lies length + 0.5 blocks from the start along facing; with length 3 facing east,
        // x grows by 3.5 while y and z stay the same.
        Vec3 from = Vec3.m_82512_(pos);
        Vec3 to = from.m_82520_(
                facing.m_122429_() * (length + 0.5),
                facing.m_122430_() * (length + 0.5),
                facing.m_122431_() * (length + 0.5));
        // The line between from and to is widened by BEAM_HALF on every side, so the beam draws as
        // a narrow box.
        LevelRenderer.m_109646_(pose, lines, new AABB(from, to).m_82400_(BEAM_HALF),
                RED[0], RED[1], RED[2], FAINT);
    }

    /** 以纬线圈和经线圈画出气密度仪的范围球。 */
    private static void sphere(PoseStack pose, VertexConsumer lines,
                               BlockPos pos, double radius, float[] c) {
        pose.m_85836_();
        pose.m_85837_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5);
        PoseStack.Pose last = pose.m_85850_();
        int segments = 60;

        // 纬线圈
        for (int ring = 1; ring < segments / 6; ring++) {
            // With 60 segments there are 10 steps; ring runs 1 to 9, so theta goes from -72 to +72
            // degrees in 18-degree steps, leaving out the poles where the ring radius would be 0.
            double theta = Math.PI * ring / (segments / 6.0) - Math.PI / 2;
            double y = radius * Math.sin(theta);
            double r = radius * Math.cos(theta);
            for (int s = 0; s < segments; s++) {
                double a0 = 2 * Math.PI * s / segments;
                double a1 = 2 * Math.PI * (s + 1) / segments;
                line(lines, last, r * Math.cos(a0), y, r * Math.sin(a0),
                        r * Math.cos(a1), y, r * Math.sin(a1), c);
            }
        }
        // 经线圈
        for (int i = 0; i < segments / 6; i++) {
            // phi runs from 0 to 162 degrees in 18-degree steps; each full circle passes through
            // both poles, so 10 circles give 20 evenly spaced meridians.
            double phi = Math.PI * i / (segments / 6.0);
            double cp = Math.cos(phi);
            double sp = Math.sin(phi);
            for (int s = 0; s < segments; s++) {
                double a0 = 2 * Math.PI * s / segments;
                double a1 = 2 * Math.PI * (s + 1) / segments;
                line(lines, last,
                        radius * Math.cos(a0) * cp, radius * Math.sin(a0), radius * Math.cos(a0) * sp,
                        radius * Math.cos(a1) * cp, radius * Math.sin(a1), radius * Math.cos(a1) * sp, c);
            }
        }
        pose.m_85849_();
    }

    /** 画一段线，法线取线段方向。 */
    private static void line(VertexConsumer lines, PoseStack.Pose last,
                             double x0, double y0, double z0,
                             double x1, double y1, double z1, float[] c) {
        float dx = (float) (x1 - x0);
        float dy = (float) (y1 - y0);
        float dz = (float) (z1 - z0);
        float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A zero-length segment would make the normal divide by zero, so it is skipped.
        if (len <= 0) return;
        dx /= len;
        dy /= len;
        dz /= len;
        // Both vertices get the same colour and the same unit direction as their normal.
        lines.m_252986_(last.m_252922_(), (float) x0, (float) y0, (float) z0)
                .m_85950_(c[0], c[1], c[2], FAINT)
                .m_252939_(last.m_252943_(), dx, dy, dz).m_5752_();
        lines.m_252986_(last.m_252922_(), (float) x1, (float) y1, (float) z1)
                .m_85950_(c[0], c[1], c[2], FAINT)
                .m_252939_(last.m_252943_(), dx, dy, dz).m_5752_();
    }
}
