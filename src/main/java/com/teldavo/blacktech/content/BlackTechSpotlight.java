/*
 * Builds a showcase of the mod's machines next to the player who runs the command, in two phases:
 * start calls plan, which with floor, sunFed and turbine fills one shared static queue of steps,
 * and the server tick handler then drains that queue through lay a bounded number of steps per
 * tick. The queue, the target level and the asking player's UUID are static state shared by the
 * command, the tick handler and the stopping handler. A non-empty queue means a showcase is in
 * progress, and a new command is refused until it is empty. Put steps set blocks, a Tie step links
 * the beamer's block entity to its receiver, and the Done step, always queued last, messages the
 * player with the machine count.
 */
package com.teldavo.blacktech.content;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.teldavo.blacktech.TeldavoBlackTech;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * {@code /blacktechspotlight} lays the mod's machines out in front of the
 * player who runs it, on lit floors, a spirit turbine built from its Codex
 * page and a linked beamer and receiver included.
 *
 * <p>The blocks are queued first and placed a few thousand a tick, and the
 * player is told when it is done.
 */
@Mod.EventBusSubscriber(modid = "teldavo_black_tech")
public final class BlackTechSpotlight {

    /**
     * No instances; the command, the tick and the stopping handler share only the static fields
     * below.
     */
    private BlackTechSpotlight() {
    }

    /** Laid down each tick. */
    static final int PER_TICK = 2_000;
    /** Distance from the player to the line, and between its groups. */
    static final int GAP = 10;
    /** Space between one tier's machine and the next. */
    static final int STEP = 4;
    /** Distance between the beamer and its receiver. */
    static final int BEAM_SPAN = 40;
    /** Space between one shield emitter and the next. */
    static final int SHIELD_SPAN = 30;
    /** A lamp in the floor every this many blocks. */
    static final int LAMP_EVERY = 6;

    /** The tiers, in the order they stand down the line. */
    static final List<String> GRADES =
            List.of("", "mid_", "high_", "supreme_", "immortal_");
    /** The machines that come in every tier. */
    static final List<String> GRADED = List.of(
            "water_purifier", "room_heater", "room_cooler", "gas_mixer", "radiator",
            "heat_exchanger", "gas_pump", "oxygen_liquefier", "lithography_machine",
            "cryogenic_liquefier", "vaporizer", "crucible", "rare_gas_column");
    /** Machines with a single tier. */
    static final List<String> LOGIC = List.of("logic_computer", "sun_sensor", "solar_panel");
    /** The shield emitters. */
    static final List<String> SHIELDS = List.of(
            "mundane_shield_emitter", "spiritual_shield_emitter",
            "chaos_shield_emitter", "divine_shield_emitter",
            "primordial_shield_emitter", "immortal_shield_emitter");

    /** The Codex page the turbine is read from. */
    static final String TURBINE_PAGE =
            "/assets/teldavo_black_tech/patchouli_books/codex/en_us/entries/formations/spirit_turbine.json";

    static final String FEATURE = "black_tech_spotlight";

    /** One queued action of the spotlight. */
    sealed interface Step permits Put, Tie, Done {
    }

    /**
     * A block to set; it is laid with lay, which skips any state whose m_60795_ test is true.
     */
    record Put(BlockPos at, BlockState state) implements Step {
    }

    /**
     * Queued after the Puts for both blocks, and the queue is first-in first-out, so the beamer's
     * block entity already stands when this step runs.
     */
    record Tie(BlockPos beamer, BlockPos receiver) implements Step {
    }

    /**
     * The count covers machine Puts plus one for the turbine. Floor, lamp and gatherer blocks are
     * not counted, so a full line gives 13 * 5 + 3 + 6 + 1 + 2 = 77.
     */
    record Done(int machines) implements Step {
    }

    /**
     * First-in first-out: plan appends at the tail and the tick handler polls from the head, so
     * blocks go down in planned order.
     */
    private static final Deque<Step> STEPS = new ArrayDeque<>();
    /**
     * The level of the player who asked; every step is laid here even if that player moves
     * elsewhere. While it is null the tick handler does nothing.
     */
    private static ServerLevel world;
    /**
     * Kept as a UUID so the player is looked up again when Done runs; a player who has left by
     * then gets no message.
     */
    private static UUID asker;

    /**
     * Only sources that pass m_6761_(2) may run the command; it takes no arguments and runs start.
     */
    @SubscribeEvent
    public static void onSpotlightCommand(RegisterCommandsEvent event) {
        LiteralArgumentBuilder<CommandSourceStack> spotlight = Commands
                .m_82127_("blacktechspotlight")
                .requires(source -> source.m_6761_(2))
                .executes(context -> start(context.getSource()));
        event.getDispatcher().register(spotlight);
    }

    /**
     * Returns 0 when a showcase is already running and 1 once a new one is queued; the throws
     * clause lets the player lookup on the source end the command.
     */
    private static int start(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        String ns = "teldavo_black_tech";
        // Checked before world and asker are set, so a running showcase is never switched to
        // another level or player halfway through.
        if (!STEPS.isEmpty()) {
            source.m_81352_(Component.m_237115_("message." + ns + ".spotlight.busy"));
            return 0;
        }
        world = player.m_284548_();
        asker = player.m_20148_();
        // The line is planned from the player's block position at the moment of the command.
        plan(player.m_20183_());

        // This counts every queued step, floors, gatherers, Tie and Done included, not just
        // machines; it is copied to a local so the message lambda can capture it.
        int steps = STEPS.size();
        source.m_288197_(() -> Component.m_237110_(
                "message." + ns + ".spotlight.started", new Object[]{steps}), true);
        return 1;
    }

    /** A block by its id, or air if it is not registered. */
    static BlockState block(String id) {
        // Example: block("mid_radiator") looks up teldavo_black_tech:mid_radiator. A null result
        // is treated as an unknown id and gives the default state of Blocks.f_50016_.
        Block block = ForgeRegistries.BLOCKS.getValue(new ResourceLocation("teldavo_black_tech", id));
        return block == null ? Blocks.f_50016_.m_49966_() : block.m_49966_();
    }

    /** Plans the whole line — it is laid down afterwards, {@link #PER_TICK} blocks a tick. */
    static void plan(BlockPos from) {
        // plan can be called without start's busy check, so the queue is emptied first to hold one
        // plan only.
        STEPS.clear();
        // Example: a player at (0, 64, 0) gets a line starting at x 10, z 10, with machines at y
        // 64 and floors at y 63.
        int x = from.m_123341_() + GAP;
        int y = from.m_123342_();
        int z = from.m_123343_() + GAP;

        int shown = 0;
        // Tiers along x, one machine a line down z.
        for (String machine : GRADED) {
            // The floor spans x - 2 to x + 5 * STEP = x + 20 and five rows of z. With x 10 that is
            // x 8 to 30, which covers the five tiers at x 10, 14, 18, 22 and 26.
            floor(x - 2, x + GRADES.size() * STEP, y - 1, z - 2, z + 2);
            for (int g = 0; g < GRADES.size(); g++) {
                // A tier is a name prefix: g 0 gives "radiator" and g 1 gives "mid_radiator", with
                // each tier STEP blocks further along x.
                STEPS.add(new Put(new BlockPos(x + g * STEP, y, z), block(GRADES.get(g) + machine)));
                shown++;
            }
            // Moving z by 5 makes each five-row floor (z - 2 to z + 2) meet the next without
            // overlapping, so the 13 machine rows use 65 blocks of z.
            z += STEP + 1;
        }

        // The single-tier machines, in a line of their own.
        z += GAP;
        // Three machines at x, x + 4 and x + 8, on a floor out to x + 12.
        floor(x - 2, x + LOGIC.size() * STEP, y - 1, z - 2, z + 2);
        for (int i = 0; i < LOGIC.size(); i++) {
            STEPS.add(new Put(new BlockPos(x + i * STEP, y, z), block(LOGIC.get(i))));
            shown++;
        }

        // The shield emitters, spaced apart.
        z += GAP;
        // Emitters stand at x, x + 30, up to x + 150; the floor runs on to x + 180.
        floor(x - 2, x + SHIELDS.size() * SHIELD_SPAN, y - 1, z - 2, z + 2);
        for (int i = 0; i < SHIELDS.size(); i++) {
            STEPS.add(new Put(new BlockPos(x + i * SHIELD_SPAN, y, z), block(SHIELDS.get(i))));
            shown++;
        }
        // Sun gatherers around the first emitter.
        sunFed(new BlockPos(x, y, z));

        // The spirit turbine, built from its Codex page.
        z += SHIELD_SPAN;
        // turbine gives 1 or 0, so an unreadable page lowers the count by one and leaves that spot
        // without blocks or floor.
        shown += turbine(x, y, z);

        // The beamer and the receiver it is linked to.
        z += 20;
        // The floor reaches x + 42, two blocks past the receiver at x + 40.
        floor(x - 2, x + BEAM_SPAN + 2, y - 1, z - 2, z + 2);
        BlockPos beamer = new BlockPos(x, y, z);
        BlockPos receiver = new BlockPos(x + BEAM_SPAN, y, z);
        STEPS.add(new Put(beamer, block("energy_beamer")));
        STEPS.add(new Put(receiver, block("energy_receiver")));
        // Sun gatherers around the beamer.
        sunFed(beamer);
        // Queued after both machine Puts and the gatherers, so by the time it runs both blocks
        // have been set, unless a failure has already emptied the queue.
        STEPS.add(new Tie(beamer, receiver));
        shown += 2;

        // Always the last step, so the player is told only after every block has been laid.
        STEPS.add(new Done(shown));
    }

    /** Sun gatherers on the four sides of one machine. */
    private static void sunFed(BlockPos at) {
        // Taken from the registered SUN_GATHERER object rather than by id through block(), so
        // there is no fallback state here.
        BlockState gatherer = BlackTechBlocks.SUN_GATHERER.get().m_49966_();
        STEPS.add(new Put(at.m_122012_(), gatherer));
        STEPS.add(new Put(at.m_122019_(), gatherer));
        STEPS.add(new Put(at.m_122024_(), gatherer));
        STEPS.add(new Put(at.m_122029_(), gatherer));
    }

    /**
     * Queues the spirit turbine from the multiblock on its Codex page, with a
     * floor under it.
     *
     * @return 1 if the turbine was queued, 0 if the page could not be read
     */
    static int turbine(int x, int y, int z) {
        // A null page means nothing is queued for the turbine, not even its floor.
        JsonObject multiblock = turbinePage();
        if (multiblock == null) {
            return 0;
        }
        Map<Character, BlockState> mapping = new HashMap<>();
        // Each mapping entry pairs a pattern character with a block id.
        for (var entry : multiblock.getAsJsonObject("mapping").entrySet()) {
            Block block = ForgeRegistries.BLOCKS.getValue(
                    ResourceLocation.m_135820_(entry.getValue().getAsString()));
            // Ids the registry does not resolve are skipped, so their characters leave gaps in the
            // turbine. Empty keys are skipped because charAt(0) needs one character, and longer
            // keys are keyed by their first character only.
            if (block == null || entry.getKey().isEmpty()) {
                continue;
            }
            BlockState state = block.m_49966_();
            // Rotor shafts are placed with their blades set.
            if (block instanceof RotorShaftBlock) {
                // The BLADES property is set to 2 on every rotor shaft the mapping names.
                state = state.m_61124_(RotorShaftBlock.BLADES, 2);
            }
            mapping.put(entry.getKey().charAt(0), state);
        }

        JsonArray layers = multiblock.getAsJsonArray("pattern");
        int height = layers.size();
        int depth = 0;
        for (int layer = 0; layer < height; layer++) {
            // The page lists the top layer first.
            JsonArray rows = layers.get(layer).getAsJsonArray();
            // The deepest layer's row count sets the floor's size along both x and z below.
            depth = Math.max(depth, rows.size());
            for (int row = 0; row < rows.size(); row++) {
                String line = rows.get(row).getAsString();
                for (int column = 0; column < line.length(); column++) {
                    BlockState state = mapping.get(line.charAt(column));
                    // Characters with no mapping, such as unmapped placeholders in the pattern,
                    // place nothing.
                    if (state == null) {
                        continue;
                    }
                    // Columns run along x, rows along z, and layers stack downward from the top.
                    // With height 3, layer 0 goes to y + 2 and layer 2 to y.
                    STEPS.add(new Put(
                            new BlockPos(x + column, y + height - 1 - layer, z + row), state));
                }
            }
        }
        // Queued after the turbine's own blocks, one level below its bottom layer, two blocks
        // wider than depth on each side.
        floor(x - 2, x + depth + 2, y - 1, z - 2, z + depth + 2);
        return 1;
    }

    /** The first multiblock in the turbine's page, if it can be read. */
    static JsonObject turbinePage() {
        // The leading slash makes the path absolute on the classpath; try-with-resources closes
        // the stream on every exit.
        try (InputStream in = BlackTechSpotlight.class.getResourceAsStream(TURBINE_PAGE)) {
            if (in == null) {
                return null;
            }
            JsonObject page = JsonParser.parseReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            // The first page with a multiblock is used. If no page has one, the method returns
            // null without a warning.
            for (JsonElement one : page.getAsJsonArray("pages")) {
                JsonObject entry = one.getAsJsonObject();
                if (entry.has("multiblock")) {
                    return entry.getAsJsonObject("multiblock");
                }
            }
        } catch (Exception unreadable) {
            // Any failure is caught here, bad JSON or a missing key alike, and leads to the null
            // return below.
            TeldavoBlackTech.LOGGER.warn(
                    "Spotlight: the Codex's turbine could not be read, and is left out");
        }
        return null;
    }

    /** The floor under one of the line's paths, with a lamp every {@link #LAMP_EVERY} blocks. */
    private static void floor(int fromX, int toX, int y, int fromZ, int toZ) {
        for (int x = fromX; x <= toX; x++) {
            for (int z = fromZ; z <= toZ; z++) {
                // Lamps are counted from the floor's own corner. Example: a floor over x 8 to 30
                // and z 8 to 12 gets lamps at x 8, 14, 20 and 26, all at z 8, because z 14 lies
                // outside it.
                boolean lamp = Math.floorMod(x - fromX, LAMP_EVERY) == 0
                        && Math.floorMod(z - fromZ, LAMP_EVERY) == 0;
                STEPS.add(new Put(new BlockPos(x, y, z),
                        lamp ? Blocks.f_50386_.m_49966_()
                                : Blocks.f_152555_.m_49966_()));
            }
        }
    }

    @SubscribeEvent
    public static void onSpotlightTick(TickEvent.ServerTickEvent event) {
        // Only the END phase of a tick is used, and nothing runs while idle or before a level is
        // known.
        if (event.phase != TickEvent.Phase.END || STEPS.isEmpty() || world == null) {
            return;
        }
        try {
            // The empty check in the loop condition keeps poll from returning null, and each tick
            // lays at most PER_TICK steps.
            for (int done = 0; done < PER_TICK && !STEPS.isEmpty(); done++) {
                lay(STEPS.poll());
            }
        } catch (RuntimeException failed) {
            // On a failure the rest of the queue is dropped.
            TeldavoBlackTech.LOGGER.warn(
                    "Spotlight: laying it failed and the rest is dropped", failed);
            // Done is dropped too, so the player gets no done message, but the empty queue lets a
            // new command start.
            STEPS.clear();
        }
    }

    private static void lay(Step step) {
        if (step instanceof Put put) {
            if (!put.state().m_60795_()) {
                world.m_7731_(put.at(), put.state(), 3);
            }
        } else if (step instanceof Tie tie) {
            // Linked only if a beamer's block entity stands there.
            if (world.m_7702_(tie.beamer()) instanceof EnergyBeamerBlockEntity beamer) {
                beamer.link(world.m_46472_().m_135782_().toString(), tie.receiver());
            }
        } else if (step instanceof Done done) {
            // The player is found by UUID through the server's player list; a null asker or a
            // player who has left means no message.
            ServerPlayer who = asker == null ? null
                    : world.m_7654_().m_6846_().m_11259_(asker);
            if (who != null) {
                who.m_213846_(Component.m_237110_(
                        "message.teldavo_black_tech.spotlight.done", new Object[]{done.machines()}));
            }
        }
    }

    @SubscribeEvent
    public static void onSpotlightStopping(ServerStoppingEvent event) {
        // Nothing is left queued or held once the server stops.
        STEPS.clear();
        // With world null the tick handler returns early until the next command sets it again.
        world = null;
        asker = null;
    }
}
