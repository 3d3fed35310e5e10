// Stand-in for Minecraft's `LevelRenderer` (host): only the members this mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.AABB;

/** The world drawing helpers the mod uses (nothing is drawn). */
public class LevelRenderer {
    /** Outlines a box with lines (nothing is drawn). */
    public static void m_109646_(PoseStack pose, VertexConsumer out, AABB box, float red, float green, float blue,
            float alpha) { // renderLineBox
    }

    /** Fills a box with quads (nothing is drawn). */
    public static void m_109556_(PoseStack pose, VertexConsumer out, double minX, double minY, double minZ,
            double maxX, double maxY, double maxZ, float red, float green, float blue, float alpha) { // addChainedFilledBoxVertices
    }

    /** The packed light at a position: the level's sky and block light there. */
    public static int m_109541_(BlockAndTintGetter level, BlockPos pos) { // getLightColor
        int sky = level.m_45517_(LightLayer.SKY, pos);
        int block = level.m_45517_(LightLayer.BLOCK, pos);
        return LightTexture.m_109885_(block, sky);
    }
}
