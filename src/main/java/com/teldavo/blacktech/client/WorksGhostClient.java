/*
 * Keeps two client-only overlays in static fields and paints them every frame without touching the
 * world. Guide marks arrive through the hook that Setup passes to Works, and they last until a
 * game-time deadline. Every tenth client tick, read collects ghost blocks for controllers within
 * reach that are not yet formed, and records the sorted distinct layer heights they sit on. The
 * layer key steps through those heights. The boxes method turns both overlays into Box records,
 * and Ghost draws them after translucent blocks in three batches: see-through models, wash, then
 * lines.
 */
package com.teldavo.blacktech.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.teldavo.blacktech.config.SuitLookConfig;
import com.teldavo.blacktech.content.FormationGuide;
import com.teldavo.blacktech.content.HoloLookRules;
import com.teldavo.blacktech.content.ImageRules;
import com.teldavo.blacktech.content.ShapeImages;
import com.teldavo.blacktech.content.Works;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.model.data.ModelData;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import org.lwjgl.glfw.GLFW;

/**
 * The ghosts. It draws two client-side overlays that are never written to the
 * world: the formation guide's outline boxes (green laid, red on a fault) and
 * the see-through picture of the multiblock being built.
 *
 * The picture is not built while drawing: every ten client ticks a read finds
 * the controllers within reach that are not yet formed, and the drawing just
 * paints what the last read found.
 */
public final class WorksGhostClient {

    private WorksGhostClient() {}

    /**
     * The marks are drawn while the level's game time is below fadesAt, and the first boxes call
     * after that empties them.
     */
    private static List<FormationGuide.Mark> marks = List.of();
    private static long fadesAt;

    /**
     * Holds at most 2000 ghosts from the last read. The steps field counts layer-key presses, is
     * never reset here, and goes with lacking into ImageRules.shownLayer.
     */
    private static List<ShapeImages.Ghost> image = List.of();
    private static int steps;

    /**
     * Holds the distinct up values of image in ascending order, so ghosts at up 3, 1, 3 give [1,
     * 3].
     */
    private static int[] lacking = new int[0];

    /**
     * Cycles 0 to 9, one step per client tick.
     */
    private static int clock;

    /**
     * A missing level or a null list is ignored. With images turned off the marks are emptied but
     * the deadline is still set. At game time 1000 with 60 outline ticks, the marks draw through
     * tick 1059.
     */
    static void show(List<FormationGuide.Mark> shown) {
        var level = Minecraft.m_91087_().f_91073_;
        if (level == null || shown == null) return;
        marks = SuitLookConfig.showImages() ? List.copyOf(shown) : List.<FormationGuide.Mark>of();
        fadesAt = level.m_46467_() + SuitLookConfig.outlineTicks();
    }

    /**
     * The main hand wins, and the off hand is asked only when the main hand shows nothing.
     */
    static String hands(LocalPlayer player) {
        var main = ShapeImages.shownBy(player.m_21120_(InteractionHand.MAIN_HAND));
        return main != null ? main : ShapeImages.shownBy(player.m_21120_(InteractionHand.OFF_HAND));
    }

    /**
     * Sweeps the switch state first. Pinned ghosts seed the list whenever images are enabled.
     */
    static void read(ClientLevel level, LocalPlayer player) {
        ImageSwitchClient.sweep(level, player);
        var shown = SuitLookConfig.showImages() ? hands(player) : null;
        List<ShapeImages.Ghost> found = SuitLookConfig.showImages()
                ? ImageSwitchClient.pinned(level, player) : new ArrayList<>();
        if (shown != null || !found.isEmpty()) {
            var at = player.m_20183_();
            var reach = SuitLookConfig.imageReach();
            var eye = player.m_146892_();
            // The chunk span comes from the block corners at plus and minus reach. At x 20 with
            // reach 16, that is blocks 4 to 36, so chunks 0 to 2.
            var low = new ChunkPos(at.m_7918_(-reach, 0, -reach));
            var high = new ChunkPos(at.m_7918_(reach, 0, reach));
            // The shown != null test means the chunk scan runs only for a held item; with only
            // pinned ghosts the scan is skipped, but the picture and layers are still rebuilt.
            for (int cx = low.f_45578_; shown != null && cx <= high.f_45578_; cx++) {
                for (int cz = low.f_45579_; cz <= high.f_45579_; cz++) {
                    if (!level.m_7232_(cx, cz)) continue;
                    var chunk = level.m_6325_(cx, cz);
                    // Iterates over a snapshot of the chunk's block entities rather than the live
                    // map.
                    for (var block : List.copyOf(chunk.m_62954_().values())) {
                        var pos = block.m_58899_();
                        // This is a per-axis cube test, and it also bounds Y, which the chunk span
                        // ignores.
                        if (Math.abs(pos.m_123341_() - at.m_123341_()) > reach
                                || Math.abs(pos.m_123342_() - at.m_123342_()) > reach
                                || Math.abs(pos.m_123343_() - at.m_123343_()) > reach) continue;
                        var state = level.m_8055_(pos);
                        var id = ShapeImages.controllerOf(state);
                        if (ImageSwitchClient.switched(pos)) continue;
                        // Skips controllers the held item does not show, and structures that are
                        // already complete.
                        if (!ShapeImages.shows(shown, id)
                                || ShapeImages.formed(level, pos, state, id)) continue;
                        var face = ShapeImages.front(id, state, pos, eye);
                        found.addAll(ShapeImages.ghosts(level, pos, state, id, face));
                        // The break leaves only this chunk's loop, so later chunks can still add
                        // ghosts; the cut below keeps the first 2000.
                        if (found.size() >= 2000) break;
                    }
                }
            }
            image = List.copyOf(found.size() > 2000 ? found.subList(0, 2000) : found);
            // The TreeSet both sorts and removes duplicates, which layerOf's numbering depends on.
            var ups = new TreeSet<Integer>();
            for (var g : image) ups.add(g.up());
            lacking = ups.stream().mapToInt(Integer::intValue).toArray();
        } else {
            image = List.of();
            lacking = new int[0];
        }
    }

    /** The reading and the layer key. */
    @Mod.EventBusSubscriber(modid = "teldavo_black_tech", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
    public static final class Clock {
        private Clock() {}

        @SubscribeEvent
        public static void onImageTick(TickEvent.ClientTickEvent event) {
            // Runs once per tick, at the END phase.
            if (event.phase != TickEvent.Phase.END) return;
            var mc = Minecraft.m_91087_();
            // Without a world the picture and layers are cleared so they cannot carry into the
            // next one. Marks are left for boxes to fade.
            if (mc.f_91073_ == null || mc.f_91074_ == null) {
                image = List.of();
                lacking = new int[0];
                return;
            }
            // the picture is read again every ten client ticks.
            clock = (clock + 1) % 10;
            // The read happens when clock wraps to 0, which is every tenth tick.
            if (clock == 0) read(mc.f_91073_, mc.f_91074_);
            // Drains every queued press, handling each one on its own.
            while (LAYER.m_90859_()) {
                // Presses made while a screen is open or with no picture are consumed and dropped.
                if (mc.f_91080_ != null || image.isEmpty()) continue;
                // In whole-picture mode a press only shows a message and does not advance steps.
                if (!SuitLookConfig.imageOneLayer()) {
                    mc.f_91074_.m_5661_(
                            Component.m_237115_("message.teldavo_black_tech.image.whole"), true);
                    continue;
                }
                // Advances first, then asks which height is shown, and reports its 1-based
                // position out of the layer count.
                steps++;
                var shownUp = ImageRules.shownLayer(lacking, steps);
                mc.f_91074_.m_5661_(Component.m_237110_(
                        "message.teldavo_black_tech.image.layer", layerOf(shownUp), lacking.length), true);
            }
        }
    }

    /**
     * Gives the 1-based index of up in lacking, or 0 when absent. With lacking [1, 3] and up 3, it
     * gives 2.
     */
    static int layerOf(int up) {
        for (int i = 0; i < lacking.length; i++) {
            if (lacking[i] == up) return i + 1;
        }
        return 0;
    }

    /**
     * One drawn box of either overlay: an outlined box, optionally washed, or
     * a see-through block when a picture is set.
     */
    record Box(AABB box, BlockPos pos, BlockState picture, float red, float green, float blue, float alpha,
            boolean wash) {}

    /**
     * Builds a fresh list on every call: guide marks first, then picture ghosts.
     */
    static List<Box> boxes(long time) {
        List<Box> out = new ArrayList<>();
        if (time < fadesAt) {
            for (var mark : marks) {
                var box = new AABB(mark.minX(), mark.minY(), mark.minZ(),
                        mark.maxX(), mark.maxY(), mark.maxZ()).m_82400_(STAND_OFF);
                // Faulty marks are drawn reddish and laid marks green, both at full alpha with no
                // wash.
                if (mark.fault()) out.add(new Box(box, null, null, 0.9f, 0.35f, 0.24f, 1f, false));
                else out.add(new Box(box, null, null, 0.20f, 0.59f, 0.42f, 1f, false));
            }
        } else if (!marks.isEmpty()) {
            // faded: drop the marks.
            marks = List.of();
        }
        // in one-layer mode the picture shows only the selected layer.
        boolean oneLayer = SuitLookConfig.imageOneLayer();
        // The layer is computed every time but only used in one-layer mode.
        int layer = ImageRules.shownLayer(lacking, steps);
        float outline = HoloLookRules.strength(0.5f, SuitLookConfig.imageStrength());
        int white = SuitLookConfig.imageOutlineColour(OWN_OUTLINE);
        int red = SuitLookConfig.imageWrongColour(OWN_WRONG);
        for (var g : image) {
            if (oneLayer && g.up() != layer) continue;
            var box = new AABB(g.pos()).m_82400_(STAND_OFF);
            // Wrong ghosts carry no block model and are washed in the wrong colour at full alpha.
            // Right ghosts carry their block state and use the outline strength as alpha.
            if (g.wrong()) {
                out.add(new Box(box, g.pos(), null, HoloLookRules.channel(red, 0),
                        HoloLookRules.channel(red, 1), HoloLookRules.channel(red, 2), 1f, true));
            } else {
                out.add(new Box(box, g.pos(), g.shows(), HoloLookRules.channel(white, 0),
                        HoloLookRules.channel(white, 1), HoloLookRules.channel(white, 2), outline, false));
            }
        }
        return out;
    }

    /**
     * Draws both the guide and the image after translucent blocks: the block
     * models see-through, then the wash on wrong blocks and the lines on top.
     */
    @Mod.EventBusSubscriber(modid = "teldavo_black_tech", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
    public static final class Ghost {
        private Ghost() {}

        @SubscribeEvent
        public static void onWorksGhostRender(RenderLevelStageEvent event) {
            if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
            var mc = Minecraft.m_91087_();
            // Marks that have already faded still pass this test once, and the boxes call then
            // clears them.
            if (mc.f_91073_ == null || (marks.isEmpty() && image.isEmpty())) return;
            List<Box> boxes = boxes(mc.f_91073_.m_46467_());
            if (boxes.isEmpty()) return;
            var camera = event.getCamera().m_90583_();
            var stack = event.getPoseStack();
            var buffers = mc.m_91269_().m_110104_();
            stack.m_85836_();
            // Moves into camera-relative space so the boxes can use world coordinates.
            stack.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
            // the picture uses the real block models, see-through and at full
            // brightness.
            var blocks = mc.m_91289_();
            // Wraps the buffers so the block models come out see-through, with a base alpha of 90
            // scaled by the configured strength.
            var ghosted = new GhostBuffers(buffers,
                    HoloLookRules.strength255(90, SuitLookConfig.imageStrength()));
            for (var b : boxes) {
                // Only boxes that carry a model and are inside the view frustum are rendered.
                if (b.picture() == null || !event.getFrustum().m_113029_(b.box())) continue;
                stack.m_85836_();
                // renderSingleBlock draws at the origin, so each model is moved to its block.
                stack.m_85837_(b.pos().m_123341_(), b.pos().m_123342_(), b.pos().m_123343_());
                blocks.renderSingleBlock(b.picture(), stack, ghosted,
                        LightTexture.f_173040_, OverlayTexture.f_118083_,
                        ModelData.EMPTY, null);
                stack.m_85849_();
            }
            // flush the see-through blocks before the wash and the lines.
            buffers.m_109912_(RenderType.m_110466_());
            // The wash alpha scales 0.4 by the same configured strength.
            float wash = HoloLookRules.strength(0.4f, SuitLookConfig.imageStrength());
            var fill = buffers.m_6299_(RenderType.m_269166_());
            for (var b : boxes) {
                // Only wrong ghosts are washed.
                if (!b.wash()) continue;
                var box = b.box();
                LevelRenderer.m_109556_(stack, fill, box.f_82288_, box.f_82289_, box.f_82290_,
                        box.f_82291_, box.f_82292_, box.f_82293_, b.red(), b.green(), b.blue(), wash);
            }
            buffers.m_109912_(RenderType.m_269166_());
            var lines = buffers.m_6299_(RenderType.m_110504_());
            // Every box gets lines, guide marks included.
            for (var b : boxes) {
                LevelRenderer.m_109646_(stack, lines, b.box(), b.red(), b.green(), b.blue(), b.alpha());
            }
            buffers.m_109912_(RenderType.m_110504_());
            // Balances the push made before the camera translation.
            stack.m_85849_();
        }
    }

    /** The client setup hook and the layer key registration. */
    @Mod.EventBusSubscriber(modid = "teldavo_black_tech", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Setup {
        private Setup() {}

        @SubscribeEvent
        public static void onWorksGhostSetup(FMLClientSetupEvent event) {
            // The hook is registered through enqueueWork so it runs on the main thread rather than
            // during parallel setup.
            event.enqueueWork(() -> Works.hooks(WorksGhostClient::show));
        }

        @SubscribeEvent
        public static void onImageLayerKey(RegisterKeyMappingsEvent event) {
            // Registers the key whose presses Clock drains.
            event.register(LAYER);
        }
    }

    /**
     * These are the default colours handed to SuitLookConfig.
     */
    private static final int OWN_OUTLINE = 0xFFFFFF;
    private static final int OWN_WRONG = 0xFF3333;
    /**
     * The gap, in blocks, by which every box is inflated.
     */
    private static final double STAND_OFF = 0.002;
    /**
     * Bound to N by default, and active only in game.
     */
    public static final KeyMapping LAYER = new KeyMapping("key.teldavo_black_tech.image_layer",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_N,
            "key.categories.teldavo_black_tech");
}
