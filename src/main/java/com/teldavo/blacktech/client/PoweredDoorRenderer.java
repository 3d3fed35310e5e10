/*
 * Draws the leaves of a powered door block entity as textured boxes, turned to the block's facing.
 * The render method gets an open fraction from the entity's last and current slide values. It
 * picks a leaf texture from the block's kind and grade. It then draws two half-height leaves for
 * the pneumatic door or one sliding leaf otherwise. Each leaf goes through leaf, which emits six
 * faces through quad, which emits four vertices through vertex.
 */
package com.teldavo.blacktech.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.teldavo.blacktech.content.PoweredDoorBlock;
import com.teldavo.blacktech.content.PoweredDoorBlockEntity;
import com.teldavo.blacktech.content.PoweredDoorRules;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/** 门页 BER。气动门上下两半页竖向对开，电动门单页沿宽度方向平移；按方块朝向转动页面。 */
public class PoweredDoorRenderer implements BlockEntityRenderer<PoweredDoorBlockEntity> {

    public PoweredDoorRenderer(BlockEntityRendererProvider.Context ctx) {
    }

    /**
     * Leaf width in sixteenths of a block, which is also the full slide distance of the
     * single-leaf door.
     */
    private static final float WIDE = 12f;   // 页宽(局部 x)
    private static final float HIGH = 30f;   // 页高(局部 y 0..30)

    @Override
    public void m_6922_(PoweredDoorBlockEntity be, float pt, PoseStack ps, MultiBufferSource buf, int light, int overlay) {
        BlockState st = be.m_58900_();
        // Returns without drawing when the state's block is not a PoweredDoorBlock, so kind() and
        // grade() are only read on a door.
        if (!(st.m_60734_() instanceof PoweredDoorBlock block)) return;
        float open = PoweredDoorRules.moved(be.slideLast(), be.slideNow(), pt);   // 0 合拢 → 1 全开
        ResourceLocation tex = new ResourceLocation("teldavo_black_tech",
                "textures/entity/powered_door/" + PoweredDoorRules.name(block.kind(), block.grade()) + "_leaf.png");
        VertexConsumer vc = buf.m_6299_(RenderType.m_110452_(tex));

        Direction d = st.m_61143_(PoweredDoorBlock.FACING);
        ps.m_85836_();
        // Turns about the vertical axis through the block centre by the facing angle plus 180,
        // then moves back, so the leaf stays inside the block cell.
        ps.m_85837_(0.5, 0, 0.5);
        ps.m_252781_(Axis.f_252436_.m_252977_(-(d.m_122435_() + 180f)));
        ps.m_85837_(-0.5, 0, -0.5);
        // The leaf spans x 2..14 and z 6..10, a 4-thick slab centred in the block.
        float x0 = 2f, x1 = x0 + WIDE, z0 = 6f, z1 = 10f;   // 页沿局部 +X(宽)/+Y(高)/+Z(厚)
        if ("pneumatic_door".equals(block.kind())) {
            // 气动门：下半页向下、上半页向上滑开，各取贴图对应的一半 V
            float half = HIGH / 2f;
            // For example, at open 0.5 the slide is 7.5: the lower leaf spans y -7.5..7.5 with V
            // 15..30, and the upper leaf spans y 22.5..37.5 with V 0..15.
            float slide = half * open;
            leaf(ps, vc, light, overlay, x0, -slide, z0, x1, half - slide, z1, half, HIGH);
            leaf(ps, vc, light, overlay, x0, half + slide, z0, x1, HIGH + slide, z1, 0f, half);
        } else {
            // 电动门：单页沿 +X 平移一个页宽
            float slide = WIDE * open;
            // At open 1 the slide is 12, so the leaf spans x 14..26 and passes the block edge at
            // 16.
            leaf(ps, vc, light, overlay, x0 + slide, 0f, z0, x1 + slide, HIGH, z1, 0f, HIGH);
        }
        ps.m_85849_();
    }

    /** 一页：长方体六个面；vTop/vBottom 决定竖面贴图取的 V 范围(像素，贴图高 32)。 */
    private static void leaf(PoseStack ps, VertexConsumer vc, int light, int overlay,
                             float x0, float y0, float z0, float x1, float y1, float z1, float vTop, float vBottom) {
        Matrix4f m = ps.m_85850_().m_252922_();
        Matrix3f n = ps.m_85850_().m_252943_();
        // Sixteenths become block units, so x1 of 14 gives 0.875.
        float x0n = x0 / 16f, y0n = y0 / 16f, z0n = z0 / 16f;
        float x1n = x1 / 16f, y1n = y1 / 16f, z1n = z1 / 16f;
        // For a full-height leaf, vTop 0 and vBottom 30 give v1 0 and v0 0.9375.
        float uL = 0.125f, uR = 0.875f, v1 = vTop / 32f, v0 = vBottom / 32f;   // v0=底端 v、v1=顶端 v
        // The front face at z0 faces -Z and the back face at z1 faces +Z, and both take the same
        // U/V rectangle.
        quad(vc, m, n, light, overlay, x0n, y0n, z0n, x1n, y0n, z0n, x1n, y1n, z0n, x0n, y1n, z0n, uR, v0, uL, v1, 0, 0, -1);
        quad(vc, m, n, light, overlay, x1n, y0n, z1n, x0n, y0n, z1n, x0n, y1n, z1n, x1n, y1n, z1n, uR, v0, uL, v1, 0, 0, 1);
        float edge = 0.125f;   // 侧面与顶底面取贴图边缘一条
        // The side faces take U 0..edge, and the top and bottom faces take V 0..edge.
        quad(vc, m, n, light, overlay, x0n, y0n, z1n, x0n, y0n, z0n, x0n, y1n, z0n, x0n, y1n, z1n, edge, v0, 0f, v1, -1, 0, 0);
        quad(vc, m, n, light, overlay, x1n, y0n, z0n, x1n, y0n, z1n, x1n, y1n, z1n, x1n, y1n, z0n, edge, v0, 0f, v1, 1, 0, 0);
        quad(vc, m, n, light, overlay, x0n, y1n, z0n, x1n, y1n, z0n, x1n, y1n, z1n, x0n, y1n, z1n, uR, edge, uL, 0f, 0, 1, 0);
        quad(vc, m, n, light, overlay, x0n, y0n, z1n, x1n, y0n, z1n, x1n, y0n, z0n, x0n, y0n, z0n, uR, edge, uL, 0f, 0, -1, 0);
    }

    /** 一个面四顶点 (U 取 uA/uB、V 取 vA/vB)。 */
    private static void quad(VertexConsumer vc, Matrix4f m, Matrix3f n, int light, int overlay,
                             float ax, float ay, float az, float bx, float by, float bz,
                             float cx, float cy, float cz, float dx, float dy, float dz,
                             float uA, float vA, float uB, float vB, float nx, float ny, float nz) {
        // Corner a gets (uA,vA), b gets (uB,vA), c gets (uB,vB) and d gets (uA,vB), so callers
        // list a to b along the face's bottom edge. The corners go out a, d, c, b, which turns
        // counter-clockwise seen from the side the normal points to, so the cutout keeps that side.
        vertex(vc, m, n, light, overlay, ax, ay, az, uA, vA, nx, ny, nz);
        vertex(vc, m, n, light, overlay, dx, dy, dz, uA, vB, nx, ny, nz);
        vertex(vc, m, n, light, overlay, cx, cy, cz, uB, vB, nx, ny, nz);
        vertex(vc, m, n, light, overlay, bx, by, bz, uB, vA, nx, ny, nz);
    }

    private static void vertex(VertexConsumer vc, Matrix4f m, Matrix3f n, int light, int overlay,
                               float x, float y, float z, float u, float v, float nx, float ny, float nz) {
        // Every vertex is opaque white. Its position is transformed by m and its normal by n.
        vc.m_252986_(m, x, y, z).m_6122_(255, 255, 255, 255).m_7421_(u, v).m_86008_(overlay)
                .m_85969_(light).m_252939_(n, nx, ny, nz).m_5752_();
    }
}
