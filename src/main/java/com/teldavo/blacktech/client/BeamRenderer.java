/*
 * Draws a beacon-style beam above a block entity for as long as a per-type predicate passes, using
 * the game's BeaconRenderer with a colour fixed per renderer. The two static factories are the
 * only way to build one, and each pairs a block entity type with its predicate and colour. On
 * every frame m_6922_ checks the predicate, works out the beam height from the block's position
 * and hands everything to BeaconRenderer.
 */
package com.teldavo.blacktech.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.teldavo.blacktech.content.EnergyBeamerBlockEntity;
import com.teldavo.blacktech.content.EnergyReceiverBlockEntity;

import java.util.function.Predicate;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BeaconRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * The beam an energy block throws upward while it works.
 *
 * <p>One renderer, two beams: both are drawn with the game's own beacon beam.</p>
 */
public class BeamRenderer<T extends BlockEntity> implements BlockEntityRenderer<T> {

    /** How far away a beam is still drawn, in blocks. */
    private static final int VIEW = 256;

    /**
     * Tested on every frame, so the beam starts and stops with the block entity's own state and
     * needs no other signal.
     */
    private final Predicate<T> shining;
    /**
     * Three components; this same array is handed to BeaconRenderer on every frame this renderer
     * draws.
     */
    private final float[] colour;

    /**
     * Private, so the two factories below are the only way to get a renderer and its predicate and
     * colour always match.
     */
    private BeamRenderer(final Predicate<T> shining, final float[] colour) {
        this.shining = shining;
        this.colour = colour;
    }

    /** The beam the beamer throws while it is beaming. */
    public static BeamRenderer<EnergyBeamerBlockEntity> beamer(
            final BlockEntityRendererProvider.Context context) {
        // Pairs the beamer's beaming() test with the components 0.8, 0.6 and 1.0.
        return new BeamRenderer<>(EnergyBeamerBlockEntity::beaming, new float[] { 0.8F, 0.6F, 1.0F });
    }

    /** The beam the receiver throws while it is glowing. */
    public static BeamRenderer<EnergyReceiverBlockEntity> receiver(
            final BlockEntityRendererProvider.Context context) {
        return new BeamRenderer<>(EnergyReceiverBlockEntity::glowing, new float[] { 1.0F, 0.85F, 0.4F });
    }

    // Draws the beam only while the predicate passes, from one block above the machine up to
    // the top of the world.
    @Override
    public void m_6922_(final T end, final float partial, final PoseStack pose,
                        final MultiBufferSource buffers, final int light, final int overlay) {
        if (!(end.m_58904_() != null) || !this.shining.test(end)) {
            return;
        }
        // The level's m_151558_ less the block position's m_123342_ less one; for 320 and 64 that
        // gives 255.
        final int height = end.m_58904_().m_151558_() - end.m_58899_().m_123342_() - 1;
        // A block at the very top gives zero or less, so nothing is drawn.
        if (height <= 0) {
            return;
        }
        BeaconRenderer.m_112184_(pose, buffers, BeaconRenderer.f_112102_, partial, 1.0F,
                end.m_58904_().m_46467_(), 1, height, this.colour, 0.2F, 0.25F);
    }

    /**
     * Answers true for every block entity, whatever its state.
     */
    @Override
    public boolean m_5932_(final T end) {
        return true;
    }

    @Override
    public int m_142163_() {
        return VIEW;
    }
}
