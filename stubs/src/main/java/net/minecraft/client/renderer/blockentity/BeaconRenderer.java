// Stand-in for Minecraft's `BeaconRenderer` (host): only the members this mod calls.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;

/** The beacon beam drawing. */
public final class BeaconRenderer {
    public static final ResourceLocation f_112102_ = new ResourceLocation("minecraft", "textures/entity/beacon_beam.png"); // BEAM_LOCATION

    private BeaconRenderer() {
    }

    /** Draws a beam column (nothing is drawn). */
    public static void m_112184_(PoseStack pose, MultiBufferSource buffers, ResourceLocation texture, float partialTick,
            float textureScale, long gameTime, int yOffset, int height, float[] colour, float beamRadius,
            float glowRadius) { // renderBeaconBeam
    }
}
