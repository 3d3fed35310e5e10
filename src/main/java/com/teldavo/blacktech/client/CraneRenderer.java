/*
 * Draws a crane's arm as three textured boxes around the block centre, turned first by the crane's
 * facing and then by a swing angle from CraneRules, with the held item scaled and hung at the claw
 * end. The swing angle is projected from the last reported swing plus the time since toldAt,
 * unless the report says the swing is held. The boxes are built by box, which sends six quads
 * through quad and vertex into one buffer drawing from the atlas named by InventoryMenu.f_39692_.
 */
package com.teldavo.blacktech.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.teldavo.blacktech.content.ConveyorBeltBlock;
import com.teldavo.blacktech.content.ConveyorCraneBlockEntity;
import com.teldavo.blacktech.content.CraneRules;
import com.teldavo.blacktech.content.FacingMachineBlock;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Draws the crane's arm: a post, a boom reaching out by the crane's reach and a claw at its end,
 * turned by {@link CraneRules#armDegrees(float, int, boolean)}, with any held item hanging under
 * the claw.
 */
public class CraneRenderer implements BlockEntityRenderer<ConveyorCraneBlockEntity> {
    /**
     * Looked up each frame in the same atlas that the render type draws from.
     */
    private static final ResourceLocation ARM = new ResourceLocation("teldavo_black_tech",
            "block/conveyor_crane_arm");

    /**
     * Bottom of the post; the post rises to 1.125, the top of the boom.
     */
    private static final float POST_TOP = 0.75F;
    /**
     * Height of the boom's centre line, so the boom spans 1.0 to 1.125.
     */
    private static final float BOOM_Y = 1.0625F;
    /** Half the boom's square cross-section. */
    private static final float BOOM_HALF = 0.0625F;
    /** Half the claw's width. */
    private static final float CLAW_HALF = 0.125F;
    private static final float CLAW_DROP = 0.1875F;
    private static final float HELD_DROP = 0.38F;
    /** Scale of the held item. */
    private static final float HELD = 0.4F;

    private final ItemRenderer items;

    public CraneRenderer(BlockEntityRendererProvider.Context context) {
        this.items = context.m_234447_();
    }

    @Override
    public void m_6922_(ConveyorCraneBlockEntity crane, float partial, PoseStack pose,
            MultiBufferSource buffers, int light, int overlay) {
        Level level = crane.m_58904_();
        if (level == null) {
            return;
        }
        // A negative swing means the arm is at rest.
        int swing = crane.swing();
        ItemStack held = crane.holding();
        // Stays 0 for a resting arm, so the arm points along the facing alone.
        float degrees = 0.0F;
        // With toldHeld false, a swing of 3 reported 2.5 before now gives 5.5 eighths. armDegrees
        // turns that into an angle using toldTicks and whether an item is held.
        if (swing >= 0) {
            // While the swing is held, time since the last report does not advance it.
            float eighths = swing + (crane.toldHeld() ? 0.0F
                    : Math.max(0.0F, level.m_46467_() - crane.toldAt() + partial));
            degrees = CraneRules.armDegrees(eighths, crane.toldTicks(), !held.m_41619_());
        }

        // The reach sets the far end of the boom along local z; a reach of 2 puts the claw centre
        // two blocks out from the block centre.
        float reach = crane.reach();

        TextureAtlasSprite sprite = Minecraft.m_91087_()
                .m_91258_(InventoryMenu.f_39692_).apply(ARM);
        VertexConsumer buffer = buffers.m_6299_(
                RenderType.m_110452_(InventoryMenu.f_39692_));

        pose.m_85836_();
        // Moves the origin to the block centre so both rotations pivot there rather than at a
        // corner.
        pose.m_252880_(0.5F, 0.0F, 0.5F);
        // turn the arm to the crane's facing, then by its swing
        pose.m_252781_(Axis.f_252436_.m_252977_(
                -90.0F * ConveyorBeltBlock.quarters(FacingMachineBlock.front(crane.m_58900_()))));
        pose.m_252781_(Axis.f_252436_.m_252977_(degrees));
        // post, boom and claw
        box(pose, buffer, sprite, -BOOM_HALF, POST_TOP, -BOOM_HALF, BOOM_HALF, 1.125F, BOOM_HALF,
                light, overlay);
        // The boom is a 0.125 square bar running from z -0.0625 on the post's axis out to z reach.
        box(pose, buffer, sprite, -BOOM_HALF, BOOM_Y - 0.0625F, -BOOM_HALF, BOOM_HALF, 1.125F,
                reach, light, overlay);
        // The claw is 0.25 wide and deep, hangs from 1.0 down to 0.8125, and is centred on the
        // boom's end.
        box(pose, buffer, sprite, -CLAW_HALF, 0.8125F, reach - CLAW_HALF,
                CLAW_HALF, 1.0F, reach + CLAW_HALF, light, overlay);

        // the held item hangs under the claw
        if (!held.m_41619_()) {
            pose.m_85836_();
            // The item's centre sits 0.6825 up, below the claw bottom at 0.8125, at the same
            // reach.
            pose.m_252880_(0.0F, 0.6825F, reach);
            pose.m_85841_(HELD, HELD, HELD);
            this.items.m_269128_(held, ItemDisplayContext.FIXED, light, overlay, pose, buffers,
                    level, (int) crane.m_58899_().m_121878_());
            pose.m_85849_();
        }

        pose.m_85849_();
    }

    /** One box of the arm, textured with the sprite on all six faces. */
    private static void box(PoseStack st, VertexConsumer b, TextureAtlasSprite sprite,
            float x0, float y0, float z0, float x1, float y1, float z1, int light, int ov) {
        // Reads the pose and normal matrices once so every face of the box gets the same
        // transform. Each face carries its own explicit normal, and its corner order is written
        // for x0 < x1, y0 < y1 and z0 < z1. The whole sprite is stretched onto every face,
        // whatever the face's size.
        Matrix4f m = st.m_85850_().m_252922_();
        Matrix3f n = st.m_85850_().m_252943_();
        float u0 = sprite.m_118409_();
        float u1 = sprite.m_118410_();
        float v0 = sprite.m_118411_();
        float v1 = sprite.m_118412_();
        quad(b, m, n, light, ov, u0, u1, v0, v1, 0.0F, 1.0F, 0.0F,
                x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0);
        quad(b, m, n, light, ov, u0, u1, v0, v1, 0.0F, -1.0F, 0.0F,
                x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1);
        quad(b, m, n, light, ov, u0, u1, v0, v1, 0.0F, 0.0F, -1.0F,
                x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0);
        quad(b, m, n, light, ov, u0, u1, v0, v1, 0.0F, 0.0F, 1.0F,
                x1, y0, z1, x1, y1, z1, x0, y1, z1, x0, y0, z1);
        quad(b, m, n, light, ov, u0, u1, v0, v1, -1.0F, 0.0F, 0.0F,
                x0, y0, z1, x0, y1, z1, x0, y1, z0, x0, y0, z0);
        quad(b, m, n, light, ov, u0, u1, v0, v1, 1.0F, 0.0F, 0.0F,
                x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1);
    }

    /** One face, corners in winding order, texture corner over each. */
    private static void quad(VertexConsumer b, Matrix4f m, Matrix3f n, int light, int ov,
            float u0, float u1, float v0, float v1, float nx, float ny, float nz,
            float ax, float ay, float az, float bx, float by, float bz,
            float cx, float cy, float cz, float dx, float dy, float dz) {
        // a gets u0,v1, b gets u0,v0, c gets u1,v0 and d gets u1,v1, so the sprite's full area
        // maps onto the face.
        vertex(b, m, n, light, ov, ax, ay, az, u0, v1, nx, ny, nz);
        vertex(b, m, n, light, ov, bx, by, bz, u0, v0, nx, ny, nz);
        vertex(b, m, n, light, ov, cx, cy, cz, u1, v0, nx, ny, nz);
        vertex(b, m, n, light, ov, dx, dy, dz, u1, v1, nx, ny, nz);
    }

    private static void vertex(VertexConsumer b, Matrix4f m, Matrix3f n, int light, int ov,
            float x, float y, float z, float u, float v, float nx, float ny, float nz) {
        // Colour is fixed white with full alpha so the sprite shows unchanged; overlay and light
        // come straight from the render call.
        b.m_252986_(m, x, y, z).m_6122_(255, 255, 255, 255).m_7421_(u, v)
                .m_86008_(ov).m_85969_(light).m_252939_(n, nx, ny, nz).m_5752_();
    }

    @Override
    public boolean m_5932_(ConveyorCraneBlockEntity crane) {
        // The arm reaches beyond the block's bounds, so it is drawn even when the block is off screen.
        return true;
    }
}
