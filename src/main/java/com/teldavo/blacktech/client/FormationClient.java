/*
 * Registers the formation screens and the rotor shaft renderer during client setup, and hands
 * FormationGuide two callbacks: one opens the diagram screen, the other is show. show stores a
 * mark and a fade time in two static fields. Outline reads those fields at the after-translucent
 * render stage and clears the mark once the level's time reaches the fade time, so a newer mark
 * simply replaces the older one.
 */
package com.teldavo.blacktech.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.blacktech.TeldavoBlackTech;
import com.teldavo.blacktech.content.BlackTechBlocks;
import com.teldavo.blacktech.content.BlackTechFormations;
import com.teldavo.blacktech.content.FormationGuide;
import com.teldavo.blacktech.content.FormationMenu;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Client side of the formations: their screens, the rotor shaft renderer, and the placement outline.
 */
public final class FormationClient {
    private FormationClient() {
    }

    /** The last placement mark shown, and the game time it fades at. */
    private static FormationGuide.Mark mark;
    /**
     * Compared against the level's time value in Outline; it only matters while mark is non-null.
     */
    private static long fadesAt;
    /**
     * Grows the box by 0.002 on every side, so the outline lines sit just outside the block faces
     * instead of sharing their depth.
     */
    private static final double STAND_OFF = 0.002;

    /**
     * Ignores null marks and calls made with no level loaded, which leaves any current mark in
     * place. Otherwise the mark is replaced and its timer restarts: shown at time 1000, it fades
     * at 1000 + 10 * 20 = 1200.
     */
    static void show(FormationGuide.Mark shown) {
        Minecraft game = Minecraft.m_91087_();
        if (game.f_91073_ == null || shown == null) {
            return;
        }
        mark = shown;
        fadesAt = game.f_91073_.m_46467_() + 10 * 20;
    }

    @Mod.EventBusSubscriber(modid = TeldavoBlackTech.MOD_ID, bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Setup {
        private Setup() {
        }

        @SubscribeEvent
        public static void onClientSetup(FMLClientSetupEvent event) {
            // Each registration is skipped when its registry entry is absent, and enqueueWork runs
            // it later instead of inside the setup event itself.
            if (BlackTechFormations.QI_RESERVOIR_MENU.isPresent()) {
                event.enqueueWork(() -> MenuScreens.m_96206_(BlackTechFormations.QI_RESERVOIR_MENU.get(),
                        (menu, inventory, title) -> new FormationScreen(menu, inventory, title)));
            }
            if (BlackTechFormations.SPIRIT_TURBINE_MENU.isPresent()) {
                event.enqueueWork(() -> MenuScreens.m_96206_(BlackTechFormations.SPIRIT_TURBINE_MENU.get(),
                        (menu, inventory, title) -> new FormationScreen(menu, inventory, title)));
            }
            // Without the diagram block, the method returns before the hooks are installed, so
            // FormationGuide never receives the screen opener or show.
            if (!BlackTechBlocks.FORMATION_DIAGRAM.isPresent()) {
                return;
            }
            event.enqueueWork(() -> FormationGuide.hooks(
                    () -> Minecraft.m_91087_().m_91152_(new FormationDiagramScreen()),
                    FormationClient::show));
        }

        @SubscribeEvent
        public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
            // Skipped when the shaft's block entity type is absent; getting it would fail.
            if (!BlackTechFormations.ROTOR_SHAFT_TYPE.isPresent()) {
                return;
            }
            event.registerBlockEntityRenderer(BlackTechFormations.ROTOR_SHAFT_TYPE.get(), RotorShaftRenderer::new);
        }
    }

    /**
     * Draws the placement mark's box as an outline until it fades: red when placement failed,
     * green otherwise.
     */
    @Mod.EventBusSubscriber(modid = TeldavoBlackTech.MOD_ID, bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
    public static final class Outline {
        private Outline() {
        }

        @SubscribeEvent
        public static void onRenderLevel(RenderLevelStageEvent event) {
            // Works only at this one stage, and a null mark means nothing is waiting to be drawn.
            if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS || mark == null) {
                return;
            }
            Minecraft game = Minecraft.m_91087_();
            // Expiry happens only here and is checked with >=, so at time 1200 the mark from the
            // example above is already dropped. Unloading the level also discards the mark.
            if (game.f_91073_ == null || game.f_91073_.m_46467_() >= fadesAt) {
                mark = null;
                return;
            }
            Vec3 eye = event.getCamera().m_90583_();
            PoseStack pose = event.getPoseStack();
            MultiBufferSource.BufferSource buffers = game.m_91269_().m_110104_();
            VertexConsumer lines = buffers.m_6299_(RenderType.m_110504_());
            // The push and the matching pop keep the camera offset from reaching later rendering
            // that uses the same pose stack.
            pose.m_85836_();
            // Draw in world coordinates relative to the camera.
            pose.m_85837_(-eye.f_82479_, -eye.f_82480_, -eye.f_82481_);
            AABB box = new AABB(mark.minX(), mark.minY(), mark.minZ(),
                    mark.maxX(), mark.maxY(), mark.maxZ()).m_82400_(STAND_OFF);
            if (mark.fault()) {
                // Placement failed: red.
                LevelRenderer.m_109646_(pose, lines, box, 0.9F, 0.35F, 0.24F, 1.0F);
            } else {
                // Placement preview: green.
                LevelRenderer.m_109646_(pose, lines, box, 0.2F, 0.59F, 0.42F, 1.0F);
            }
            pose.m_85849_();
            buffers.m_109912_(RenderType.m_110504_());
        }
    }
}
