/*
 * Drives client-side hooks through a booted game: key presses, block use on the client level,
 * tooltip and renderer-layer events posted to the Forge and mod buses, and a world-render stage
 * event. Assertions read translation keys from the local player's chat, the open screen, renderer
 * layer lists and the buffer source's ended-batch counter.
 */
package com.teldavo.blacktech.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.platform.InputConstants;
import com.teldavo.blacktech.Game;
import com.teldavo.blacktech.client.BattlesuitLayer;
import com.teldavo.blacktech.client.SuitScreen;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Camera;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.culling.Frustum;
import org.joml.Matrix4f;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;
import standin.Boot;

class ClientCrossCuttingTest {
    /**
     * Keeps only lines whose contents are translatable and returns their keys in order. Plain-text
     * lines drop out, so tests compare keys rather than rendered text.
     */
    private static List<String> keys(List<Component> lines) {
        List<String> out = new ArrayList<>();
        for (Component line : lines)
            if (line.m_214077_() instanceof TranslatableContents said) out.add(said.m_237508_());
        return out;
    }

    /**
     * Sets the key down then up before a single tick, so one complete press is registered and the
     * client's key handling runs before the caller checks the result.
     */
    private static void press(Boot game, int key) {
        KeyMapping.m_90835_(InputConstants.Type.KEYSYM.m_84895_(key), true);
        KeyMapping.m_90835_(InputConstants.Type.KEYSYM.m_84895_(key), false);
        game.tick(1);
    }

    @Test
    void suitKeyTellsTheUnwornAndOpensTheWornSuitsScreen() {
        Boot game = Game.fresh();
        press(game, 59);
        assertTrue(keys(game.localPlayer().messages()).contains("message.teldavo_black_tech.suit.not_worn"));

        // The suit is put on the server player, and the loop copies each of the four armour slots
        // onto the local player. This way the client-side player wears the same pieces before the
        // second press.
        HeavenSuits.wear(game.player(), 1000);
        for (EquipmentSlot slot : new EquipmentSlot[] {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET})
            game.localPlayer().m_8061_(slot, game.player().m_6844_(slot));
        press(game, 59);
        assertInstanceOf(SuitScreen.class, game.minecraft().f_91080_);
    }

    @Test
    void controllerImageSwitchesOnAndGoesWhenThePlayerWalksAway() {
        Boot game = Game.fresh();
        BlockPos pos = new BlockPos(2, 70, 2);
        // The controller sits about two blocks from the player and is then used on the client
        // level, not the server level, by the local player.
        game.level().m_7731_(pos, BlackTechFormations.RESERVOIR_CONTROLLER.get().m_49966_(), 3);
        game.player().m_6034_(0.5, 70, 0.5);
        game.tick(1);
        game.localPlayer().m_20260_(true);
        BlockState state = game.clientLevel().m_8055_(pos);
        state.m_60734_().m_6227_(state, game.clientLevel(), pos, game.localPlayer(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
        assertTrue(keys(game.localPlayer().messages()).contains("message.teldavo_black_tech.image.switch.on"));

        // Ten ticks pass before N is pressed, and ten more after the server player moves 60 blocks
        // east, before each message is checked.
        game.tick(10);
        press(game, GLFW.GLFW_KEY_N);
        assertTrue(keys(game.localPlayer().messages()).contains("message.teldavo_black_tech.image.whole"));

        game.player().m_6034_(60.5, 70, 0.5);
        game.tick(10);
        assertTrue(keys(game.localPlayer().messages()).contains("message.teldavo_black_tech.image.switch.far"));
    }

    @Test
    void wornHelmetTooltipShowsItsAir() {
        Boot game = Game.fresh();
        // wear returns the worn pieces with the helmet at index 0. On failure the assertion prints
        // every key the tooltip gathered.
        var helm = HeavenSuits.wear(game.player(), 1000, "air_processor", 0, "air_tank", 0)[0];
        List<Component> lines = new ArrayList<>();
        MinecraftForge.EVENT_BUS.post(new ItemTooltipEvent(helm, game.player(), lines, TooltipFlag.f_256752_));
        assertTrue(keys(lines).contains("tooltip.teldavo_black_tech.battlesuit.air"), keys(lines).toString());
    }

    @Test
    void everyPlayerSkinRendererCarriesTheSuitLayer() {
        Boot game = Game.fresh();
        // Posts AddLayers to the mod's own event bus with a wide and a slim PlayerRenderer under
        // "default" and "slim". Both must come back holding a BattlesuitLayer, so a layer added to
        // one skin only fails.
        EntityRendererProvider.Context context = EntityRendererProvider.Context.of(game.minecraft());
        Map<String, EntityRenderer<?>> skins = new LinkedHashMap<>();
        PlayerRenderer wide = new PlayerRenderer(context, false), slim = new PlayerRenderer(context, true);
        skins.put("default", wide);
        skins.put("slim", slim);
        FMLJavaModLoadingContext.of("teldavo_black_tech").getModEventBus()
                .post(new EntityRenderersEvent.AddLayers(new LinkedHashMap<>(), skins, game.minecraft().m_167973_()));
        assertTrue(wide.layers().stream().anyMatch(BattlesuitLayer.class::isInstance));
        assertTrue(slim.layers().stream().anyMatch(BattlesuitLayer.class::isInstance));
    }

    @Test
    void wrenchAimedAtAQiBatteryDrawsItsFaces() {
        Boot game = Game.fresh();
        BlockPos pos = new BlockPos(2, 70, 2);
        game.level().m_7731_(pos, BlackTechBlocks.LOW_QI_BATTERY.get().m_49966_(), 3);
        // Aims the client's hit result at the battery's top face, then counts ended batches. With
        // an empty hand the render stage ends none; with the engineer's wrench in the main hand it
        // ends exactly one.
        game.minecraft().f_91077_ = new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false);
        var buffers = game.minecraft().m_91269_().m_110104_();
        int before = buffers.batchesEnded();
        MinecraftForge.EVENT_BUS.post(stage());
        assertEquals(before, buffers.batchesEnded());

        game.localPlayer().m_21008_(InteractionHand.MAIN_HAND, new net.minecraft.world.item.ItemStack(BlackTechWires.ENGINEERS_WRENCH.get()));
        MinecraftForge.EVENT_BUS.post(stage());
        assertEquals(before + 1, buffers.batchesEnded());
    }

    /**
     * Each call builds a new AFTER_TRANSLUCENT_BLOCKS stage event with fresh renderer, pose,
     * matrix, camera and frustum objects and zero tick values.
     */
    private static RenderLevelStageEvent stage() {
        return new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS, new LevelRenderer(),
                new PoseStack(), new Matrix4f(), 0, 0f, new Camera(), new Frustum());
    }
}
