// Stand-in for Minecraft's `BlockEntityRenderer` (host): only the members this mod calls.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

/** Draws a block entity each frame. */
public interface BlockEntityRenderer<T extends BlockEntity> {
    void m_6922_(T blockEntity, float partialTick, PoseStack pose, MultiBufferSource buffers, int light, int overlay); // render

    default boolean m_5932_(T blockEntity) { // shouldRenderOffScreen
        return false;
    }

    default int m_142163_() { // getViewDistance
        return 64;
    }

    /** Whether the block entity is near enough to the camera to draw. */
    default boolean m_142756_(T blockEntity, Vec3 camera) { // shouldRender
        net.minecraft.core.BlockPos pos = blockEntity.m_58899_();
        double dx = pos.m_123341_() + 0.5 - camera.f_82479_;
        double dy = pos.m_123342_() + 0.5 - camera.f_82480_;
        double dz = pos.m_123343_() + 0.5 - camera.f_82481_;
        double reach = m_142163_();
        return dx * dx + dy * dy + dz * dz < reach * reach;
    }
}
