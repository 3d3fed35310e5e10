package com.teldavo.blacktech.content;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3f;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.world.level.block.entity.BlockEntity;
import standin.Boot;

/** How the door and hatch tests see the quads a block entity renderer draws. */
final class Winding {
    private Winding() {
    }

    /**
     * Draws the entity with its registered renderer and counts the quads whose corners turn
     * clockwise seen from the side their normal points to; a culling render type drops those.
     */
    static <T extends BlockEntity> int backwards(Boot game, T entity) {
        BlockEntityRenderer<T> renderer = BlockEntityRenderers.renderer(entity.m_58903_(),
                BlockEntityRendererProvider.Context.of(game.minecraft()));
        List<Vector3f> corners = new ArrayList<>(), normals = new ArrayList<>();
        VertexConsumer recorder = new BufferBuilder(0) {
            @Override public VertexConsumer m_5483_(double x, double y, double z) {
                corners.add(new Vector3f((float) x, (float) y, (float) z));
                return this;
            }

            @Override public VertexConsumer m_5601_(float x, float y, float z) {
                normals.add(new Vector3f(x, y, z));
                return this;
            }
        };
        renderer.m_6922_(entity, 0F, new PoseStack(), type -> recorder, 0xF000F0, 0);
        int backwards = 0;
        for (int q = 0; q + 3 < corners.size(); q += 4) {
            Vector3f a = corners.get(q), b = corners.get(q + 1), c = corners.get(q + 2);
            Vector3f turn = new Vector3f(b).sub(a).cross(new Vector3f(c).sub(b));
            if (turn.dot(normals.get(q)) <= 0) backwards++;
        }
        return corners.isEmpty() ? -1 : backwards;
    }
}
