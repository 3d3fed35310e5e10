/*
 * Runs sky traffic on the client: each tick moves ships in a straight line, drops the ones
 * TrafficRules says are done, and may spawn one aimed to pass near the player. The render handler
 * then draws each ship at a position interpolated between its last two ticks, facing along its
 * velocity. SHIPS is the shared state between the two handlers; it is emptied whenever the world
 * changes, the player is absent, or traffic is off for this world. Ship models are located through
 * LOOKS and must be registered on the mod bus by Looks before getModel can find them.
 */
package com.teldavo.blacktech.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.teldavo.blacktech.config.TrafficConfig;
import com.teldavo.blacktech.content.TrafficRules;

import java.io.Reader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.model.data.ModelData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side sky traffic: purely visual ships that fly past the player in
 * configured worlds.
 */
@Mod.EventBusSubscriber(modid = "teldavo_black_tech", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class TrafficClient {

    private TrafficClient() {}

    /** One model per ship design, in the order of the designs. */
    static final ResourceLocation[] LOOKS = new ResourceLocation[TrafficRules.DESIGNS.length];
    static {
        // Each design name becomes a model location under traffic/, so a ship's design index is
        // also its index here.
        for (int i = 0; i < LOOKS.length; ++i) {
            LOOKS[i] = new ResourceLocation("teldavo_black_tech",
                    "traffic/" + TrafficRules.DESIGNS[i]);
        }
    }

    /** A ship in the sky, travelling in a straight line. */
    static final class Ship {
        /**
         * Current world position, advanced by the velocity once per tick.
         */
        double x, y, z;
        /**
         * Position at the previous tick, the start point for render interpolation.
         */
        double px, py, pz;
        /**
         * Movement per tick, fixed at spawn.
         */
        final double vx, vy, vz;
        /**
         * Index into both LOOKS and TrafficRules.LENGTHS.
         */
        final int design;
        /**
         * Ticks lived, judged against the configured life.
         */
        int age;

        /**
         * Previous and current position start equal, so the first frame draws exactly at the start
         * point.
         */
        Ship(double[] at, double[] v, int design) {
            this.x = this.px = at[0];
            this.y = this.py = at[1];
            this.z = this.pz = at[2];
            this.vx = v[0]; this.vy = v[1]; this.vz = v[2];
            this.design = design;
        }
    }

    /**
     * Live ships, written by the tick handler and read by the render handler.
     */
    private static final List<Ship> SHIPS = new ArrayList<>();
    private static final RandomSource RANDOM = RandomSource.m_216327_();
    /**
     * Id of the world the current ships belong to; a different id clears them.
     */
    private static String world = "";
    /**
     * Ticks counted while traffic runs, passed to setsOut for spawn timing.
     */
    private static int clock;
    /**
     * Worlds listed in traffic_worlds.json, loaded on first use and then kept.
     */
    private static Set<String> busy;

    @SubscribeEvent
    public static void onTrafficTick(TickEvent.ClientTickEvent event) {
        // Works once per tick at its end: move, drop finished ships, then perhaps spawn one.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft game = Minecraft.m_91087_();
        if (game.f_91073_ == null || game.f_91074_ == null) {
            SHIPS.clear();
            return;
        }
        // While paused, ships neither move nor spawn, and clock stands still.
        if (game.m_91104_()) return;

        String here = game.f_91073_.m_46472_().m_135782_().toString();
        if (!here.equals(world)) {
            SHIPS.clear(); //a ship that was in one world has no business in another
            world = here;
        }

        // Turning traffic off, or a world that is not busy, empties the sky at once instead of
        // letting ships fly out.
        if (!TrafficConfig.shown() || !TrafficConfig.busy(here, busyWorlds(game))) {
            SHIPS.clear();
            return;
        }

        int reach = TrafficConfig.get(TrafficConfig.REACH, 300);
        int passNear = TrafficConfig.get(TrafficConfig.PASS_NEAR, 100);
        int life = TrafficConfig.get(TrafficConfig.LIFE, 60);
        // The player's position, with m_20188_ as its height, is what ships are steered past and
        // judged against.
        double[] me = {game.f_91074_.m_20185_(), game.f_91074_.m_20188_(), game.f_91074_.m_20189_()};

        for (Iterator<Ship> it = SHIPS.iterator(); it.hasNext();) {
            Ship s = it.next();
            // The old position is saved before moving; it is what the renderer interpolates from.
            s.px = s.x; s.py = s.y; s.pz = s.z;
            s.x += s.vx; s.y += s.vy; s.z += s.vz;
            s.age++;
            // A ship removed here has already vanished by this tick's render.
            if (TrafficRules.gone(
                    new double[]{s.x, s.y, s.z},
                    new double[]{s.vx, s.vy, s.vz},
                    me, reach, passNear, s.age, life)) {
                it.remove();
            }
        }

        // clock grows every running tick in a busy world, even when nothing spawns.
        clock++;
        // At most one ship per tick; setsOut weighs the ship count against SHIPS_NEAR and clock
        // against SPAWN_TICKS.
        if (TrafficRules.setsOut(SHIPS.size(),
                TrafficConfig.get(TrafficConfig.SHIPS_NEAR, 20), clock,
                TrafficConfig.get(TrafficConfig.SPAWN_TICKS, 20))) {
            // The heading comes from one of 27 choices, a random flag and the tilt setting.
            double[] heading = TrafficRules.heading(RANDOM.m_188503_(27),
                    RANDOM.m_188499_(), TrafficConfig.get(TrafficConfig.TILT, 10));
            double[] ball = ball();
            //a point near the player that the ship will pass through
            double[] passing = TrafficRules.passing(me, ball, passNear);
            double[] start = TrafficRules.start(passing, heading, reach);
            // Dividing by 20 turns the rate into a per-tick step: a pace of 20 gives 1.0, and the
            // velocity is the heading scaled by it.
            double pace = TrafficRules.pace(TrafficConfig.get(TrafficConfig.PACE, 20),
                    TrafficConfig.get(TrafficConfig.SPREAD, 50),
                    RANDOM.m_188500_()) / 20.0; //per tick
            SHIPS.add(new Ship(start,
                    new double[] {heading[0] * pace, heading[1] * pace, heading[2] * pace},
                    TrafficRules.design(RANDOM.m_188500_())));
        }
    }

    /**
     * Reads the list only once; a missing file gives an empty set, and the result, even when
     * empty, is kept in busy for every later call.
     */
    private static Set<String> busyWorlds(Minecraft game) {
        if (busy != null) return busy;
        Set<String> found = new HashSet<>();
        game.m_91098_()
                .m_213713_(new ResourceLocation("teldavo_black_tech", "traffic_worlds.json"))
                .ifPresent(resource -> {
                    try (Reader in = resource.m_215508_()) {
                        // Expects an object holding a worlds array of id strings; a parse error or
                        // wrong shape stops reading but keeps the entries added before it.
                        JsonObject root = JsonParser.parseReader(in).getAsJsonObject();
                        for (JsonElement e : root.getAsJsonArray("worlds")) {
                            found.add(e.getAsString());
                        }
                    } catch (Exception ignored) {
                        //an unreadable list leaves the worlds read so far
                    }
                });
        busy = found;
        return busy;
    }

    /** A random point inside the unit ball. */
    private static double[] ball() {
        // Draws from the cube from -1 to 1 and retries any point outside the unit ball; about 52
        // percent of tries are kept, and the result is uniform in the ball.
        double x, y, z;
        do {
            x = RANDOM.m_188500_() * 2.0 - 1.0;
            y = RANDOM.m_188500_() * 2.0 - 1.0;
            z = RANDOM.m_188500_() * 2.0 - 1.0;
        } while (x * x + y * y + z * z > 1.0);
        return new double[]{x, y, z};
    }

    @SubscribeEvent
    public static void onTrafficRender(RenderLevelStageEvent event) {
        // Drawing only in this stage puts each ship on screen once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        if (SHIPS.isEmpty()) return;

        Minecraft game = Minecraft.m_91087_();
        // The missing-model instance, used to recognise designs whose model was not found.
        BakedModel missing = game.m_91304_().m_119409_();
        Vec3 camera = event.getCamera().m_90583_();
        float partial = event.getPartialTick();
        PoseStack pose = event.getPoseStack();
        // Ships share the game's buffer source under one block-atlas render type, and that type's
        // batch is ended after the loop.
        MultiBufferSource.BufferSource buffers = game.m_91269_().m_110104_();
        RenderType type = RenderType.m_110452_(InventoryMenu.f_39692_);
        VertexConsumer out = buffers.m_6299_(type);

        for (Ship s : SHIPS) {
            BakedModel look = game.m_91304_().getModel(LOOKS[s.design]);
            //a design whose model did not load is not drawn
            if (look == null || look == missing) continue;

            // Interpolation between ticks: px 10, x 11 and partial 0.25 give 10.25.
            double x = s.px + (s.x - s.px) * partial;
            double y = s.py + (s.y - s.py) * partial;
            double z = s.pz + (s.z - s.pz) * partial;
            double speed = Math.sqrt(s.vx * s.vx + s.vy * s.vy + s.vz * s.vz);
            // A still ship has no direction to face, and the pitch below would divide by zero.
            if (speed <= 0) continue;

            pose.m_85836_();
            // Positions are made relative to the camera, the frame the event's pose stack draws
            // in.
            pose.m_85837_(x - camera.f_82479_, y - camera.f_82480_, z - camera.f_82481_);
            //face along the velocity: yaw, then pitch
            pose.m_252781_(Axis.f_252436_.m_252961_((float) Math.atan2(s.vx, s.vz)));
            // Pitch is minus the arcsine of the climb fraction, clamped into the range -1 to 1 so
            // rounding cannot give asin a value it rejects.
            pose.m_252781_(Axis.f_252529_.m_252961_((float) -Math.asin(
                    Math.max(-1.0, Math.min(1.0, s.vy / speed)))));
            //scale the model to the design's length
            float scale = TrafficRules.LENGTHS[s.design] / 3.0F;
            // A design of length 6 is drawn at twice model size; the -0.5 shift comes after the
            // scale, so it centres the model's unit block on the ship at any size.
            pose.m_85841_(scale, scale, scale);
            pose.m_85837_(-0.5, -0.5, -0.5);

            // A white tint and a constant light value keep ships the same brightness wherever they
            // fly.
            game.m_91289_().m_110937_().renderModel(
                    pose.m_85850_(), out, null, look,
                    1.0F, 1.0F, 1.0F, 15728880,
                    OverlayTexture.f_118083_, ModelData.EMPTY, null);
            // Matches the push above, so each ship's transforms leave the stack unchanged.
            pose.m_85849_();
        }
        // Ends this type's batch so the queued ship quads are drawn during this stage.
        buffers.m_109912_(type);
    }

    /**
     * On the mod bus, asks model loading to also bake every LOOKS location, without which getModel
     * above would give no usable model and no ship would draw.
     */
    @Mod.EventBusSubscriber(modid = "teldavo_black_tech", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Looks {
        private Looks() {}

        @SubscribeEvent
        public static void onRegisterTrafficLooks(ModelEvent.RegisterAdditional event) {
            for (ResourceLocation look : LOOKS) {
                event.register(look);
            }
        }
    }
}
