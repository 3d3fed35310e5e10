/*
 * Draws a vent hatch's door as a textured plate of six quads, with the hatch grade choosing the
 * texture. The block entity's own block must be a VentHatchBlock, since both its grade and its
 * facing are read from it. The pose is first turned about the block centre so the door's front
 * faces the block's facing, then swung about a hinge line at the door's top edge by the angle
 * VentRules gives for the current swing. door builds the faces through quad and vertex under that
 * final pose.
 */
package com.teldavo.blacktech.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.teldavo.blacktech.content.BlackTechVents;
import com.teldavo.blacktech.content.VentHatchBlock;
import com.teldavo.blacktech.content.VentHatchBlockEntity;
import com.teldavo.blacktech.content.VentRules;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * The door of a vent hatch: a 2/16 thick plate on the block's face, swung
 * about a hinge near its top. The texture is chosen by the hatch's grade.
 */
public class VentHatchRenderer implements BlockEntityRenderer<VentHatchBlockEntity> {

    /** Door thickness, in pixels. */
    private static final float DEEP = 2.0F;
    /** Door edges across the face, in pixels. */
    private static final float LO = 2.0F;
    /**
     * With LO this gives a 12-pixel square centred on the face.
     */
    private static final float HI = 14.0F;

    public VentHatchRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void m_6922_(VentHatchBlockEntity hatch, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light, int overlay) {
        BlockState state = hatch.m_58900_();
        // Any other block under this entity draws nothing.
        if (!(state.m_60734_() instanceof VentHatchBlock block)) return;

        // The grade picks a texture path such as textures/entity/vent_hatch/ followed by the block
        // name.
        String name = BlackTechVents.blockName("vent_hatch", block.grade());
        ResourceLocation picture = new ResourceLocation("teldavo_black_tech",
                "textures/entity/vent_hatch/" + name + ".png");
        VertexConsumer buffer = buffers.m_6299_(RenderType.m_110452_(picture));

        //turn the door to the block's facing
        Direction facing = state.m_61143_(VentHatchBlock.FACING);
        pose.m_85836_();
        // Turning about the block centre keeps the door in its own block: EAST rotates -90 degrees
        // about Y, carrying the front normal from -Z to +X.
        pose.m_85837_(0.5, 0.5, 0.5);
        pose.m_252781_(Axis.f_252436_.m_252977_(-turnY(facing)));
        pose.m_252781_(Axis.f_252529_.m_252977_(-turnX(facing)));
        pose.m_85837_(-0.5, -0.5, -0.5);

        //swing about the hinge at the door's top edge
        pose.m_85837_(0.0, 0.875, 0.0);
        pose.m_252781_(Axis.f_252529_.m_252977_(VentRules.swingDegrees(hatch.swung(partialTick))));
        pose.m_85837_(0.0, -0.875, 0.0);

        door(pose, buffer, light, overlay);
        pose.m_85849_();
    }

    /** Turn about Y to put a horizontal face where its facing is. */
    static float turnY(Direction facing) {
        return switch (facing) {
            case EAST -> 90.0F;
            case SOUTH -> 180.0F;
            case WEST -> 270.0F;
            default -> 0.0F;
        };
    }

    /** And about X, for up and down. */
    static float turnX(Direction facing) {
        return switch (facing) {
            case UP -> 270.0F;
            case DOWN -> 90.0F;
            default -> 0.0F;
        };
    }

    /** The six faces of the door plate. */
    private static void door(PoseStack pose, VertexConsumer buffer, int light, int overlay) {
        Matrix4f m = pose.m_85850_().m_252922_();
        Matrix3f n = pose.m_85850_().m_252943_();

        // The plate spans 2/16 to 14/16 across the face and sits flush against it, 2/16 deep.
        float x0 = LO / 16.0F, x1 = HI / 16.0F, y0 = LO / 16.0F, y1 = HI / 16.0F;
        float zFront = 0.0F;            //facing the player
        float zBack = DEEP / 16.0F;     //against the hole

        float u0 = 0.125F, u1 = 0.875F;
        // This 0.125 to 0.875 window is the same 2 to 14 range of the texture as the plate takes
        // on the face. The front gives x0 u1 and the back x0 u0, so each side shows the panel
        // unmirrored from where it is seen.
        float v0 = 0.125F, v1 = 0.875F;

        //front - what the player is looking at
        quad(buffer, m, n, light, overlay,
                x0, y0, zFront,  x1, y0, zFront,  x1, y1, zFront,  x0, y1, zFront,
                u1, v1, u0, v0, 0, 0, -1);
        //back
        quad(buffer, m, n, light, overlay,
                x1, y0, zBack,  x0, y0, zBack,  x0, y1, zBack,  x1, y1, zBack,
                u1, v1, u0, v0, 0, 0, 1);
        //the edges of the door, textured from a thin strip of the panel
        float eu = 0.125F;
        // The left and right edges take the narrow 0 to 0.125 margin of the texture, running the
        // full panel height.
        quad(buffer, m, n, light, overlay,
                x0, y0, zBack,  x0, y0, zFront,  x0, y1, zFront,  x0, y1, zBack,
                eu, v1, 0.0F, 0.125F, -1, 0, 0);
        quad(buffer, m, n, light, overlay,
                x1, y0, zFront,  x1, y0, zBack,  x1, y1, zBack,  x1, y1, zFront,
                eu, v1, 0.0F, 0.125F, 1, 0, 0);
        // The top and bottom edges take the 0 to 0.125 margin across the panel's width.
        quad(buffer, m, n, light, overlay,
                x0, y1, zFront,  x1, y1, zFront,  x1, y1, zBack,  x0, y1, zBack,
                u1, eu, u0, 0.0F, 0, 1, 0);
        quad(buffer, m, n, light, overlay,
                x0, y0, zBack,  x1, y0, zBack,  x1, y0, zFront,  x0, y0, zFront,
                u1, eu, u0, 0.0F, 0, -1, 0);
    }

    /**
     * Spreads two UV corners over the four corners as A A, B A, B B, A B, so vertices must be
     * passed going round the face; all four share one normal. They go out in the order 0, 3, 2, 1,
     * which turns counter-clockwise seen from the side the normal points to, so the cutout keeps
     * that side.
     */
    private static void quad(VertexConsumer buffer, Matrix4f m, Matrix3f n, int light, int overlay,
                             float x0, float y0, float z0, float x1, float y1, float z1,
                             float x2, float y2, float z2, float x3, float y3, float z3,
                             float uA, float vA, float uB, float vB, float nx, float ny, float nz) {
        vertex(buffer, m, n, light, overlay, x0, y0, z0, uA, vA, nx, ny, nz);
        vertex(buffer, m, n, light, overlay, x3, y3, z3, uA, vB, nx, ny, nz);
        vertex(buffer, m, n, light, overlay, x2, y2, z2, uB, vB, nx, ny, nz);
        vertex(buffer, m, n, light, overlay, x1, y1, z1, uB, vA, nx, ny, nz);
    }

    /**
     * Colour is always opaque white, so the texture shows as is; position goes through the pose
     * matrix and the normal through its normal matrix, in the order the buffer expects before the
     * vertex is ended.
     */
    private static void vertex(VertexConsumer buffer, Matrix4f m, Matrix3f n, int light, int overlay,
                               float x, float y, float z, float u, float v,
                               float nx, float ny, float nz) {
        buffer.m_252986_(m, x, y, z)
                .m_6122_(255, 255, 255, 255)
                .m_7421_(u, v)
                .m_86008_(overlay)
                .m_85969_(light)
                .m_252939_(n, nx, ny, nz)
                .m_5752_();
    }
}
